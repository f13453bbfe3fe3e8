// Stand-in for the host game client's API (no registry serves it): plain in-memory behaviour.
package net.runelite.api;

import java.awt.Canvas;
import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.runelite.api.widgets.Widget;

/**
 * The game world in memory: the top-level world view with its scene and actors, game state,
 * varps, widgets, chat, item and model tables, and the objects and hovered tile the canvas shows.
 */
public class Client
{
	private volatile GameState gameState = GameState.LOGIN_SCREEN;
	private int expandedMapLoading;
	private final WorldView topLevelWorldView = new WorldView(-1);
	private Player localPlayer;
	private final int[] varps = new int[8192];
	private final Map<Integer, Widget> widgets = new ConcurrentHashMap<>();
	private IndexedSprite[] modIcons = new IndexedSprite[0];
	private final Map<Integer, ChatLineBuffer> chatLineMap = new HashMap<>();
	private final Map<Integer, ModelData> models = new HashMap<>();
	private final Map<Integer, ItemComposition> items = new HashMap<>();
	private final List<RuneLiteObject> runeLiteObjects = new CopyOnWriteArrayList<>();
	private final Component canvas = new Canvas();
	private volatile java.awt.Point mouseCanvasPosition;

	public Client()
	{
		for (ChatMessageType type : ChatMessageType.values())
		{
			chatLineMap.put(type.getType(), new ChatLineBuffer());
		}
	}

	public GameState getGameState() { return gameState; }

	/** LOADING makes the next {@link #cycle()} rebuild the scene and log back in. */
	public void setGameState(GameState gameState) { this.gameState = gameState; }

	public int getExpandedMapLoading() { return expandedMapLoading; }
	public void setExpandedMapLoading(int chunks) { this.expandedMapLoading = chunks; }

	/** Loads a new scene at the given base with the current expanded-map-loading value. */
	public void loadScene(int baseX, int baseY)
	{
		topLevelWorldView.setScene(new Scene(baseX, baseY, expandedMapLoading, false));
	}

	/** One client cycle: a LOADING client rebuilds its scene in place and logs back in. */
	public void cycle()
	{
		if (gameState == GameState.LOADING)
		{
			Scene old = topLevelWorldView.getScene();
			loadScene(old.getBaseX(), old.getBaseY());
			gameState = GameState.LOGGED_IN;
		}
	}

	public WorldView getTopLevelWorldView() { return topLevelWorldView; }
	public Player getLocalPlayer() { return localPlayer; }
	public void setLocalPlayer(Player localPlayer) { this.localPlayer = localPlayer; }
	/**
	 * This stub always returns false, unlike RuneLite, where it is true while a GPU renderer draws
	 * the scene.
	 */
	public boolean isGpu() { return false; }

	public int getVarpValue(int varp) { return varps[varp]; }
	public void setVarpValue(int varp, int value) { varps[varp] = value; }

	public Widget getWidget(int group, int child) { return widgets.get(group << 16 | child); }
	public Widget getWidget(int packedId) { return widgets.get(packedId); }
	public void addWidget(Widget widget) { widgets.put(widget.getId(), widget); }

	public IndexedSprite[] getModIcons() { return modIcons; }
	public void setModIcons(IndexedSprite[] modIcons) { this.modIcons = modIcons; }
	public IndexedSprite createIndexedSprite() { return new IndexedSprite(); }

	public Map<Integer, ChatLineBuffer> getChatLineMap() { return chatLineMap; }

	/** The chat box is redrawn from its buffers every frame, so there is nothing to mark. */
	public void refreshChat() { }

	public void addModel(int id, ModelData model) { models.put(id, model); }
	public ModelData loadModelData(int id) { return models.get(id); }

	/** A model lit the default way, or null when the id is unknown. */
	public Model loadModel(int id)
	{
		ModelData md = models.get(id);
		return md == null ? null : md.light(64, 768, -50, -10, -50);
	}

	public void addItem(int id, ItemComposition item) { items.put(id, item); }
	public ItemComposition getItem(int id) { return items.get(id); }
	public int getItemCount() { return items.keySet().stream().mapToInt(i -> i + 1).max().orElse(0); }

	public RuneLiteObject createRuneLiteObject()
	{
		RuneLiteObject o = new RuneLiteObject();
		runeLiteObjects.add(o);
		return o;
	}

	public List<RuneLiteObject> getRuneLiteObjects() { return runeLiteObjects; }

	public Component getCanvas() { return canvas; }

	public void setMouseCanvasPosition(java.awt.Point p) { mouseCanvasPosition = p; }

	/** The loaded tile under the mouse, or null. */
	public Tile getSelectedSceneTile()
	{
		java.awt.Point m = mouseCanvasPosition;
		Scene scene = topLevelWorldView.getScene();
		if (m == null || scene == null)
		{
			return null;
		}
		int plane = topLevelWorldView.getPlane();
		for (int x = 0; x < Scene.SIZE; x++)
		{
			for (int y = 0; y < Scene.SIZE; y++)
			{
				Tile t = scene.getTile(plane, x, y);
				java.awt.Polygon poly = t == null ? null : Perspective.getCanvasTilePoly(this, t.getLocalLocation());
				if (poly != null && poly.contains(m))
				{
					return t;
				}
			}
		}
		return null;
	}
}
