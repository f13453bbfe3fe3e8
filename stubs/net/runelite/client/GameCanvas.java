// Stand-in for the host game client: the game canvas. Each frame, on the client thread, it draws
// the ground, the objects and the actors the draw hooks let through, the particles the renderer
// took, the overlays by layer, the chat box and the shown widgets; the Swing thread then shows
// that frame and passes mouse and key input through the input managers.
package net.runelite.client;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import com.google.inject.Injector;

import net.runelite.api.Actor;
import net.runelite.api.ChatLineBuffer;
import net.runelite.api.Client;
import net.runelite.api.IndexedSprite;
import net.runelite.api.MenuEntry;
import net.runelite.api.MessageNode;
import net.runelite.api.Model;
import net.runelite.api.Perspective;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.api.RuneLiteObject;
import net.runelite.api.Scene;
import net.runelite.api.SceneTilePaint;
import net.runelite.api.Tile;
import net.runelite.api.WorldEntity;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.events.MenuEntryAdded;
import net.runelite.api.widgets.Widget;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.callback.Hooks;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.input.KeyManager;
import net.runelite.client.input.MouseManager;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayManager;

import obhd.hd.particles.CapeRecolour;
import obhd.hd.particles.ParticleRenderer;

public class GameCanvas extends JPanel
{
	private static final Pattern TAG = Pattern.compile("<([a-z]+)=?([^>]*)>");

	private final Client client;
	private final Hooks hooks;
	private final OverlayManager overlayManager;
	private final ClientThread clientThread;
	private final EventBus eventBus;
	private volatile BufferedImage shown;
	private Actor overheadActor;
	private long overheadUntil;
	private final java.util.function.Consumer<String> send;

	/** @param send takes each chat line typed and entered, on the client thread */
	public GameCanvas(Injector injector, java.util.function.Consumer<String> send)
	{
		this.send = send;
		this.client = injector.getInstance(Client.class);
		this.hooks = injector.getInstance(Hooks.class);
		this.overlayManager = injector.getInstance(OverlayManager.class);
		this.clientThread = injector.getInstance(ClientThread.class);
		this.eventBus = injector.getInstance(EventBus.class);
		setPreferredSize(new Dimension(Perspective.VIEW_WIDTH, Perspective.VIEW_HEIGHT));
		setFocusable(true);
		client.getCanvas().setSize(Perspective.VIEW_WIDTH, Perspective.VIEW_HEIGHT);
		MouseManager mouse = injector.getInstance(MouseManager.class);
		KeyManager keys = injector.getInstance(KeyManager.class);
		MouseAdapter input = new MouseAdapter()
		{
			@Override public void mousePressed(MouseEvent e)
			{
				requestFocusInWindow();
				if (!mouse.dispatch(e).isConsumed() && SwingUtilities.isRightMouseButton(e))
				{
					openMenu(e.getX(), e.getY());
				}
			}
			@Override public void mouseReleased(MouseEvent e) { mouse.dispatch(e); }
			@Override public void mouseClicked(MouseEvent e) { mouse.dispatch(e); }
			@Override public void mouseEntered(MouseEvent e) { mouse.dispatch(e); }
			@Override public void mouseExited(MouseEvent e) { mouse.dispatch(e); }
			@Override public void mouseMoved(MouseEvent e)
			{
				client.setMouseCanvasPosition(e.getPoint());
				mouse.dispatch(e);
			}
			@Override public void mouseDragged(MouseEvent e)
			{
				client.setMouseCanvasPosition(e.getPoint());
				mouse.dispatch(e);
			}
		};
		addMouseListener(input);
		addMouseMotionListener(input);
		addKeyListener(new KeyAdapter()
		{
			@Override public void keyPressed(KeyEvent e) { keys.dispatch(e); }
			@Override public void keyReleased(KeyEvent e) { keys.dispatch(e); }
			@Override public void keyTyped(KeyEvent e)
			{
				if (!keys.dispatch(e).isConsumed())
				{
					type(e.getKeyChar());
				}
			}
		});
	}

	/** Typing edits the chat input widget on the client thread; Enter sends its line. */
	private void type(char c)
	{
		clientThread.invoke(() ->
		{
			Widget input = client.getWidget(SmallWorld.CHAT_INPUT);
			String text = input.getText();
			if (c == '\n' || c == '\r')
			{
				input.setText("");
				send.accept(text);
			}
			else if (c == '\b')
			{
				input.setText(text.isEmpty() ? text : text.substring(0, text.length() - 1));
			}
			else if (c >= ' ' && c != KeyEvent.CHAR_UNDEFINED && c != 127)
			{
				input.setText(text + c);
			}
		});
	}

	void noteOverhead(Actor actor)
	{
		overheadActor = actor;
		overheadUntil = System.currentTimeMillis() + 3000;
	}

	/** The player menu: entries for the actor under the click, passed through MenuEntryAdded first. */
	private void openMenu(int x, int y)
	{
		clientThread.invoke(() ->
		{
			List<MenuEntry> entries = new ArrayList<>();
			for (Player p : client.getTopLevelWorldView().players())
			{
				Point sp = Perspective.localToCanvas(client, p.getLocalLocation(), client.getTopLevelWorldView().getPlane(), 100);
				if (sp != null && Math.abs(sp.getX() - x) < 30 && Math.abs(sp.getY() - y) < 60)
				{
					// Only these two options are offered here; the client's player menu has more
					// entries.
					for (String option : new String[]{"Trade with", "Follow"})
					{
						MenuEntry entry = new MenuEntry(option, "<col=ffffff>" + p.getName(), p);
						eventBus.post(new MenuEntryAdded(entry));
						entries.add(entry);
					}
				}
			}
			if (entries.isEmpty())
			{
				return;
			}
			SwingUtilities.invokeLater(() ->
			{
				JPopupMenu menu = new JPopupMenu();
				for (MenuEntry e : entries)
				{
					menu.add(new JMenuItem(e.getOption() + " " + e.getTarget().replaceAll("<[^>]*>", "")));
				}
				menu.show(this, x, y);
			});
		});
	}

	/** Draws one frame; called on the client thread. */
	public void paintFrame()
	{
		int w = Perspective.VIEW_WIDTH, h = Perspective.VIEW_HEIGHT;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, w, h);
		drawGround(g);
		for (RuneLiteObject o : client.getRuneLiteObjects())
		{
			if (o.isActive() && o.getModel() != null && o.getLocation() != null)
			{
				drawModel(g, o.getModel(), o.getLocation().getX(), o.getZ(), o.getLocation().getY(), o.getOrientation());
			}
		}
		WorldView wv = client.getTopLevelWorldView();
		// Riders of world entities (the boat), mapped through the entity's transform to the main world.
		for (WorldEntity we : wv.worldEntities())
		{
			// Only the sub-world's NPCs are drawn here; the client draws the players on it too.
			for (Actor a : we.getWorldView().npcs())
			{
				LocalPoint lp = we.transformToMainWorld(a.getLocalLocation());
				if (lp != null && a.getModel() != null && hooks.draw(a, false))
				{
					drawModel(g, a.getModel(), lp.getX(), Perspective.getTileHeight(client, lp, wv.getPlane()), lp.getY(),
						(a.getCurrentOrientation() + we.getOrientation()) & 2047);
				}
			}
		}
		List<Actor> actors = new ArrayList<>(wv.players());
		actors.addAll(wv.npcs());
		actors.sort(Comparator.comparingInt((Actor a) -> -a.getLocalLocation().getY()));
		for (Actor a : actors)
		{
			LocalPoint lp = a.getLocalLocation();
			if (lp != null && a.getModel() != null && hooks.draw(a, false))
			{
				drawModel(g, a.getModel(), lp.getX(), Perspective.getTileHeight(client, lp, wv.getPlane()), lp.getY(), a.getCurrentOrientation());
			}
		}
		drawParticles(g);
		overlayManager.render(g, OverlayLayer.ABOVE_SCENE);
		drawOverhead(g);
		drawChat(g);
		Widget preview = client.getWidget(970, 57);
		if (preview != null && !preview.isHidden())
		{
			Rectangle b = preview.getBounds();
			g.setColor(new Color(62, 53, 41));
			g.fill(b);
			g.setColor(new Color(120, 100, 70));
			g.draw(b);
		}
		// Only two overlay layers are drawn here; the client also draws its under-widgets and
		// always-on-top layers.
		overlayManager.render(g, OverlayLayer.ABOVE_WIDGETS);
		g.dispose();
		shown = img;
		repaint();
	}

	private void drawGround(Graphics2D g)
	{
		Scene scene = client.getTopLevelWorldView().getScene();
		Player p = client.getLocalPlayer();
		int px = p.getLocalLocation().getSceneX(), py = p.getLocalLocation().getSceneY();
		for (int x = Math.max(0, px - 9); x < Math.min(Scene.SIZE, px + 9); x++)
		{
			for (int y = Math.max(0, py - 11); y < Math.min(Scene.SIZE, py + 11); y++)
			{
				Tile t = scene.getTile(client.getTopLevelWorldView().getPlane(), x, y);
				int hsl = groundHsl(t);
				Polygon poly = t == null ? null : Perspective.getCanvasTilePoly(client, t.getLocalLocation());
				if (hsl >= 0 && poly != null)
				{
					g.setColor(new Color(CapeRecolour.hsl16ToRgb(hsl)));
					g.fillPolygon(poly);
				}
			}
		}
	}

	/** A tile's ground colour: its paint, a shaped tile's first triangle, or for an undrawn paint its bridge's; -1 for none. */
	private static int groundHsl(Tile t)
	{
		SceneTilePaint paint = t == null ? null : t.getSceneTilePaint();
		if (paint != null)
		{
			return paint.getNeColor() == 12345678 ? groundHsl(t.getBridge()) : paint.getSwColor();
		}
		return t == null || t.getSceneTileModel() == null ? -1 : t.getSceneTileModel().getTriangleColorA()[0];
	}

	/** Flat-shaded faces, far ones first; faces whose third colour is -2 are not drawn. */
	private void drawModel(Graphics2D g, Model m, int x, int height, int z, int orientation)
	{
		double a = orientation * Math.PI / 1024;
		float s = (float) Math.sin(a), c = (float) Math.cos(a);
		float[] vx = m.getVerticesX(), vy = m.getVerticesY(), vz = m.getVerticesZ();
		int[] sx = new int[vx.length], sy = new int[vx.length];
		float[] depth = new float[vx.length];
		for (int i = 0; i < vx.length; i++)
		{
			float rx = vx[i] * c + vz[i] * s, rz = vz[i] * c - vx[i] * s;
			Point p = Perspective.localToCanvas(client, x + rx, height + vy[i], z + rz);
			sx[i] = p.getX();
			sy[i] = p.getY();
			depth[i] = rz;
		}
		int[] f1 = m.getFaceIndices1(), f2 = m.getFaceIndices2(), f3 = m.getFaceIndices3();
		Integer[] order = new Integer[m.getFaceCount()];
		for (int f = 0; f < order.length; f++)
		{
			order[f] = f;
		}
		java.util.Arrays.sort(order, Comparator.comparingDouble(f -> -(depth[f1[f]] + depth[f2[f]] + depth[f3[f]])));
		for (int f : order)
		{
			if (m.getFaceColors3()[f] == -2)
			{
				continue;
			}
			g.setColor(new Color(CapeRecolour.hsl16ToRgb(m.getFaceColors1()[f])));
			g.fillPolygon(new int[]{sx[f1[f]], sx[f2[f]], sx[f3[f]]}, new int[]{sy[f1[f]], sy[f2[f]], sy[f3[f]]}, 3);
		}
	}

	private void drawParticles(Graphics2D g)
	{
		ParticleRenderer r = ParticleRenderer.active();
		if (r == null)
		{
			return;
		}
		float[] d = r.getInstances();
		Graphics2D pg = (Graphics2D) g.create();
		for (int i = 0, n = r.getInstanceCount(); i < n; i++)
		{
			int o = i * 9;
			Point p = Perspective.localToCanvas(client, d[o], d[o + 1], d[o + 2]);
			int size = Math.max(3, (int) (d[o + 3] * Perspective.SCALE));
			pg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0, Math.min(1, d[o + 7]))));
			pg.setColor(new Color(Math.min(1, d[o + 4]), Math.min(1, d[o + 5]), Math.min(1, d[o + 6])));
			pg.fillOval(p.getX() - size / 2, p.getY() - size / 2, size, size);
		}
		pg.dispose();
	}

	private void drawOverhead(Graphics2D g)
	{
		Actor a = overheadActor;
		if (a == null || a.getOverheadText() == null || System.currentTimeMillis() > overheadUntil)
		{
			return;
		}
		Point p = Perspective.localToCanvas(client, a.getLocalLocation(), client.getTopLevelWorldView().getPlane(), 220);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
		String text = a.getOverheadText();
		drawTagged(g, text, p.getX() - g.getFontMetrics().stringWidth(text.replaceAll("<[^>]*>", "")) / 2, p.getY(), Color.YELLOW);
	}

	private void drawChat(Graphics2D g)
	{
		List<MessageNode> lines = new ArrayList<>();
		for (ChatLineBuffer b : client.getChatLineMap().values())
		{
			lines.addAll(b.getLines());
		}
		lines.sort(Comparator.comparingInt(MessageNode::getSequence));
		g.setColor(new Color(0, 0, 0, 120));
		g.fillRect(4, 360, 510, 140);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
		int y = 380;
		for (MessageNode n : lines.subList(Math.max(0, lines.size() - 7), lines.size()))
		{
			String line = n.getName() == null ? n.getValue() : n.getName() + ": <col=9090ff>" + n.getValue();
			drawTagged(g, line, 10, y, Color.WHITE);
			y += 16;
		}
		Widget input = client.getWidget(SmallWorld.CHAT_INPUT);
		if (input != null)
		{
			drawTagged(g, client.getLocalPlayer().getName() + ": <col=9090ff>" + input.getText() + "*", 10, y + 4, Color.WHITE);
		}
	}

	/** Draws text with its <img=N> icons, <col=rrggbb> colours and <lt>/<gt> escapes; other tags are skipped. */
	private void drawTagged(Graphics2D g, String text, int x, int y, Color colour)
	{
		g.setColor(colour);
		Matcher m = TAG.matcher(text);
		int last = 0;
		while (true)
		{
			boolean found = m.find();
			String plain = text.substring(last, found ? m.start() : text.length());
			g.drawString(plain, x, y);
			x += g.getFontMetrics().stringWidth(plain);
			if (!found)
			{
				return;
			}
			last = m.end();
			if (m.group(1).equals("img"))
			{
				x += drawIcon(g, Integer.parseInt(m.group(2)), x, y - 11);
			}
			else if (m.group(1).equals("col"))
			{
				g.setColor(new Color(Integer.parseInt(m.group(2), 16)));
			}
			else if (m.group(1).equals("lt") || m.group(1).equals("gt"))
			{
				String sign = m.group(1).equals("lt") ? "<" : ">";
				g.drawString(sign, x, y);
				x += g.getFontMetrics().stringWidth(sign);
			}
		}
	}

	private int drawIcon(Graphics2D g, int index, int x, int y)
	{
		IndexedSprite[] icons = client.getModIcons();
		if (index < 0 || index >= icons.length || icons[index] == null)
		{
			return 0;
		}
		IndexedSprite s = icons[index];
		Color text = g.getColor();
		for (int py = 0; py < s.getHeight(); py++)
		{
			for (int px = 0; px < s.getWidth(); px++)
			{
				int c = s.getPixels()[py * s.getWidth() + px] & 0xFF;
				if (c != 0)
				{
					g.setColor(new Color(s.getPalette()[c]));
					g.fillRect(x + s.getOffsetX() + px, y + s.getOffsetY() + py, 1, 1);
				}
			}
		}
		g.setColor(text);
		return s.getOriginalWidth() + 1;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		BufferedImage img = shown;
		if (img != null)
		{
			g.drawImage(img, 0, 0, null);
		}
	}
}
