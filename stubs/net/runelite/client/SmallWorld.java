// Stand-in for the host game client: builds the small in-memory world the launcher shows.
package net.runelite.client;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import net.runelite.api.Client;
import net.runelite.api.IndexedSprite;
import net.runelite.api.ItemComposition;
import net.runelite.api.ModelData;
import net.runelite.api.NPC;
import net.runelite.api.Player;
import net.runelite.api.Scene;
import net.runelite.api.WorldEntity;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.kit.KitType;
import net.runelite.api.widgets.Widget;

/**
 * A world at the login screen (the launcher logs it in): the local player wearing cape item 60000, whose model carries the cape's
 * sentinel marker faces, an NPC with particle marker faces, a boat (a world entity) with a boatman
 * aboard whose lantern carries marker faces, the cape customiser's preview widget (970:57), the
 * chat input line, a crown mod icon and a few items with models.
 */
public final class SmallWorld
{
	public static final int BASE_X = 3200, BASE_Y = 3200;
	public static final int CAPE_ITEM = 60000, CAPE_MODEL = 65110;
	private static final int PLAYER_MODEL = 1, NPC_MODEL = 2, BOATMAN_MODEL = 3;
	public static final int CHAT_INPUT = 10616889;
	private static final String PLAYER_NAME = "Traveller";
	/** Sentinel marker faces: transparency -1, priority -2, texture = emitter id. */
	private static final byte MARKER_TRANSPARENCY = -1, MARKER_PRIORITY = -2;

	private SmallWorld()
	{
	}

	public static Client create()
	{
		Client client = new Client();
		client.loadScene(BASE_X, BASE_Y);

		client.addModel(CAPE_MODEL, new Mesh().cape().build());
		client.addModel(PLAYER_MODEL, new Mesh().box(-30, -150, -15, 30, -70, 15, 0x1E54).box(-16, -190, -12, 16, -150, 12, 0x0A50)
			.box(-24, -70, -12, 24, 0, 12, 0x8A30).cape().build());
		client.addModel(NPC_MODEL, new Mesh().box(-40, -60, -40, 40, 0, 40, 0x0830)
			.marker(-36, -62, -36, 36, -62, -36, 0, -62, 36, 404).marker(-36, -62, 36, 36, -62, 36, 0, -62, -36, 404).build());
		client.addModel(BOATMAN_MODEL, new Mesh().box(-110, -24, -50, 110, 0, 50, 0x1C28).box(-14, -100, -10, 14, -24, 10, 0x2A50)
			.marker(40, -90, 0, 52, -90, 0, 46, -80, 8, 405).marker(40, -90, 0, 52, -90, 0, 46, -80, -8, 405).build());
		client.addItem(CAPE_ITEM, new ItemComposition("Customisable cape", CAPE_MODEL));
		client.addItem(1, new ItemComposition("Stone pillar", NPC_MODEL));
		client.addItem(2, new ItemComposition("Traveller's outfit", PLAYER_MODEL));

		Player local = new Player(client.getTopLevelWorldView(), 0, PLAYER_NAME, client.loadModel(PLAYER_MODEL));
		local.getPlayerComposition().setEquipmentId(KitType.CAPE, CAPE_ITEM);
		local.setWorldLocation(BASE_X + 52, BASE_Y + 52);
		client.getTopLevelWorldView().players().add(local);
		client.setLocalPlayer(local);

		NPC npc = new NPC(client.getTopLevelWorldView(), 1, "Brazier", client.loadModel(NPC_MODEL));
		npc.setWorldLocation(BASE_X + 55, BASE_Y + 53);
		client.getTopLevelWorldView().npcs().add(npc);

		// The boat's own sub-world, with its rider at the boat's origin tile, moored north-west of the player.
		WorldView deck = new WorldView(1);
		deck.setScene(new Scene(0, 0, 0, true));
		NPC boatman = new NPC(deck, 2, "Boatman", client.loadModel(BOATMAN_MODEL));
		boatman.setWorldLocation(0, 0);
		deck.npcs().add(boatman);
		client.getTopLevelWorldView().worldEntities().add(
			new WorldEntity(deck, LocalPoint.fromWorld(client.getTopLevelWorldView(), BASE_X + 48, BASE_Y + 56), 256));

		Widget preview = new Widget(970 << 16 | 57, new Rectangle(560, 40, 180, 220));
		preview.setHidden(true);
		client.addWidget(preview);
		client.addWidget(new Widget(CHAT_INPUT, new Rectangle(8, 478, 500, 18)));
		client.setModIcons(new IndexedSprite[]{crown()});
		return client;
	}

	/** A 13x11 gold crown, palette-indexed (0 = transparent). */
	private static IndexedSprite crown()
	{
		String[] rows = {
			"1....1....1..", ".1..121..1...", ".11.121.11...", ".1212121211..", ".122222221...",
			".122222221...", ".111111111...", "............."};
		IndexedSprite s = new IndexedSprite();
		byte[] px = new byte[13 * rows.length];
		for (int y = 0; y < rows.length; y++)
		{
			for (int x = 0; x < 13; x++)
			{
				char c = rows[y].charAt(x);
				px[y * 13 + x] = (byte) (c == '.' ? 0 : c - '0');
			}
		}
		s.setPixels(px);
		s.setPalette(new int[]{0, 0xB08010, 0xFFD040});
		s.setWidth(13);
		s.setHeight(rows.length);
		s.setOriginalWidth(13);
		s.setOriginalHeight(rows.length + 2);
		return s;
	}

	/** Collects triangles for a model: local units, y negative upwards. */
	static final class Mesh
	{
		private final List<float[]> verts = new ArrayList<>();
		private final List<int[]> faces = new ArrayList<>();

		/** A closed box of twelve triangles in one colour. */
		Mesh box(int x0, int y0, int z0, int x1, int y1, int z1, int hsl)
		{
			int b = verts.size();
			for (int i = 0; i < 8; i++)
			{
				verts.add(new float[]{(i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? z0 : z1});
			}
			int[][] quads = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};
			for (int[] q : quads)
			{
				faces.add(new int[]{b + q[0], b + q[1], b + q[2], hsl, 0, 0, 0});
				faces.add(new int[]{b + q[0], b + q[2], b + q[3], hsl, 0, 0, 0});
			}
			return this;
		}

		/**
		 * A cape hanging behind the body: 9 x 47 quads (846 faces) striped in the customiser's
		 * four unlit area colours, then three sentinel marker faces (emitter 403) along its hem.
		 */
		Mesh cape()
		{
			int[] areas = {5436, 545, 112, 402};
			int b = verts.size();
			for (int row = 0; row <= 47; row++)
			{
				for (int col = 0; col <= 9; col++)
				{
					verts.add(new float[]{-45 + col * 10, -175 + row * 3.4f, -20 - row * 0.4f});
				}
			}
			for (int row = 0; row < 47; row++)
			{
				int hsl = areas[row / 3 % 4];
				for (int col = 0; col < 9; col++)
				{
					int v = b + row * 10 + col;
					faces.add(new int[]{v, v + 1, v + 10, hsl, 0, 0, 0});
					faces.add(new int[]{v + 1, v + 11, v + 10, hsl, 0, 0, 0});
				}
			}
			for (int i = 0; i < 3; i++)
			{
				marker(-45 + i * 30, -14, -40, -15 + i * 30, -14, -40, -30 + i * 30, -4, -40, 403);
			}
			return this;
		}

		/** An invisible particle marker face whose texture is the emitter id. */
		Mesh marker(int ax, int ay, int az, int bx, int by, int bz, int cx, int cy, int cz, int emitter)
		{
			int b = verts.size();
			verts.add(new float[]{ax, ay, az});
			verts.add(new float[]{bx, by, bz});
			verts.add(new float[]{cx, cy, cz});
			faces.add(new int[]{b, b + 1, b + 2, 0, MARKER_TRANSPARENCY, MARKER_PRIORITY, emitter});
			return this;
		}

		ModelData build()
		{
			int nv = verts.size(), nf = faces.size();
			float[] x = new float[nv], y = new float[nv], z = new float[nv];
			for (int i = 0; i < nv; i++)
			{
				x[i] = verts.get(i)[0];
				y[i] = verts.get(i)[1];
				z[i] = verts.get(i)[2];
			}
			int[] a = new int[nf], b = new int[nf], c = new int[nf];
			short[] colours = new short[nf], textures = new short[nf];
			byte[] trans = new byte[nf], prio = new byte[nf];
			for (int f = 0; f < nf; f++)
			{
				int[] d = faces.get(f);
				a[f] = d[0];
				b[f] = d[1];
				c[f] = d[2];
				colours[f] = (short) d[3];
				trans[f] = (byte) d[4];
				prio[f] = (byte) d[5];
				textures[f] = (short) (d[6] == 0 ? -1 : d[6]);
			}
			return new ModelData(x, y, z, a, b, c, colours, trans, prio, textures);
		}
	}
}
