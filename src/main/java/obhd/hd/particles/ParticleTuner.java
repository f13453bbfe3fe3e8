package obhd.hd.particles;

import java.nio.file.Files;

import net.runelite.client.ui.ClientToolbar;
import net.runelite.client.ui.NavigationButton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dev-only particle editor. Only started when a ".dev" marker file exists in the
 * particle config directory; otherwise inert. Adds a "Particle Editor" sidebar panel,
 * a placement overlay, a snow tile overlay and the mouse/key listeners used for
 * placing test emitters, painting snow tiles and undoing placements.
 */
public class ParticleTuner
{
	private static final Logger log = LoggerFactory.getLogger(ParticleTuner.class);

	private static ClientToolbar toolbar;
	private static NavigationButton navButton;
	private static ParticleTunerPanel panel;
	private static ParticleEmitterEditorPanel editorPanel;
	private static ParticleModelPanel modelPanel;
	private static ParticleItemEditor itemEditor;
	private static net.runelite.client.ui.overlay.OverlayManager overlayManager;
	private static ParticlePlacementOverlay placementOverlay;
	private static SnowTileOverlay snowTileOverlay;
	private static net.runelite.client.input.MouseManager mouseManager;
	private static net.runelite.client.input.MouseListener tileClickListener;
	private static net.runelite.client.input.KeyManager keyManager;
	private static net.runelite.client.input.KeyListener undoKeyListener;
	/** Bumped on every start/stop. start()'s queued EDT task re-checks it first, so a
	 * task left over from an earlier start does nothing once stop() or a newer start()
	 * has run. */
	private static int generation;

	/** True when the local dev marker file exists; otherwise start() does nothing. */
	public static boolean devMode()
	{
		try
		{
			return Files.exists(ParticleConfigs.DIR.resolve(".dev"));
		}
		catch (RuntimeException ex)
		{
			// A failure resolving or probing the path is treated as no dev marker, so start()
			// stays inert instead of throwing.
			return false;
		}
	}

	/** Looks up the client services and builds the editor panel, overlays and
	 * listeners on the EDT (addNavigation has to run there). */
	public static void start(net.runelite.client.plugins.Plugin plugin)
	{
		if (!devMode()) return;
		try
		{
			toolbar = plugin.getInjector().getInstance(ClientToolbar.class);
			// Captured so the EDT task keeps the toolbar it was started with even if stop() clears
			// the static field first.
			final ClientToolbar tb = toolbar;
			// Taken on the calling thread before the EDT task is queued; the task compares its
			// copy against the live counter, so a stop() or second start() in between makes it
			// return without building anything.
			final int mine = ++generation;
			javax.swing.SwingUtilities.invokeLater(() -> {
				if (tb == null || mine != generation) return; // stopped/restarted meanwhile
				panel = new ParticleTunerPanel();
				net.runelite.api.Client client = plugin.getInjector()
					.getInstance(net.runelite.api.Client.class);
				net.runelite.client.callback.ClientThread ct = plugin.getInjector()
					.getInstance(net.runelite.client.callback.ClientThread.class);
				net.runelite.client.game.ItemManager im = plugin.getInjector()
					.getInstance(net.runelite.client.game.ItemManager.class);
				net.runelite.client.callback.Hooks hooks = plugin.getInjector()
					.getInstance(net.runelite.client.callback.Hooks.class);
				net.runelite.client.input.MouseManager mouse = plugin.getInjector()
					.getInstance(net.runelite.client.input.MouseManager.class);
				itemEditor = new ParticleItemEditor(client, ct, im, hooks, mouse);
				mouseManager = mouse;
				tileClickListener = new net.runelite.client.input.MouseAdapter()
				{
					/** Paint/erase snow tiles under the cursor — the shared edit used by
					 * both click and drag, so dragging paints a snow patch. */
					private void paintSnowAt(boolean erase)
					{
						// Scene lookup and the zone edit run on the client thread, so the hovered
						// tile is read there and the tile list is only touched from that thread.
						ct.invoke(() -> {
							net.runelite.api.Tile tile = client.getSelectedSceneTile();
							if (tile == null) return;
							net.runelite.api.coords.WorldPoint wp = tile.getWorldLocation();
							ParticleConfigs.WeatherZone z = ParticleTunerPanel.tileZone();
							if (z == null) return;
							// Created lazily so a zone loaded without a tile list can still be
							// painted.
							if (z.tiles == null) z.tiles = new java.util.ArrayList<>();
							// Circular brush: every tile within the radius (0 = just the center).
							int br = Math.max(0, ParticleTuning.snowBrushRadius);
							int plane = wp.getPlane();
							for (int dx = -br; dx <= br; dx++)
							{
								for (int dy = -br; dy <= br; dy++)
								{
									// Keeps the brush round: with radius 2 the corner offsets (±2,
									// ±2) give 8 > 4 and are skipped, leaving 13 tiles instead of
									// the 25 in the square.
									if (dx * dx + dy * dy > br * br) continue; // outside circle
									int wx = wp.getX() + dx, wy = wp.getY() + dy;
									boolean exists = false;
									// A stored tile matches on x and y; its plane is only compared
									// when the entry holds a third value, so a two-value entry
									// matches on every plane.
									for (int[] tl : z.tiles)
										if (tl != null && tl.length >= 2 && tl[0] == wx && tl[1] == wy
											&& (tl.length < 3 || tl[2] == plane)) { exists = true; break; }
									if (erase)
									{
										// Removes every matching entry, not just the first, so
										// duplicates of the same tile are all erased.
										if (exists) z.tiles.removeIf(entry -> entry != null
											&& entry.length >= 2 && entry[0] == wx && entry[1] == wy
											&& (entry.length < 3 || entry[2] == plane));
									}
									else if (!exists) z.tiles.add(new int[]{ wx, wy, plane });
								}
							}
						});
					}

					@Override
					public java.awt.event.MouseEvent mousePressed(
						java.awt.event.MouseEvent e)
					{
						// "Place test emitter" mode: a left-click drops a test spawn at the hovered
						// tile. Consumed so it doesn't also paint a snow tile.
						if (ParticleTuning.placeTestOnClick
							&& javax.swing.SwingUtilities.isLeftMouseButton(e))
						{
							ct.invoke(() -> {
								net.runelite.api.Tile tile = client.getSelectedSceneTile();
								if (tile == null) return;
								net.runelite.api.coords.WorldPoint twp = tile.getWorldLocation();
								// Entries are laid out as x, y, plane, emitter id, height offset;
								// the id and offset are read when the client-thread task runs, not
								// at click time.
								ParticleTuning.tileSpawns.add(new int[]{
									twp.getX(), twp.getY(), twp.getPlane(),
									ParticleTuning.testEmitterId, ParticleTuning.testHeightOffset });
							});
							// Consumed on the input thread right away, even if the task later
							// finds no hovered tile.
							e.consume();
							return e; // skip the paint-mode handling below
						}
						// Paint mode: a left click (or drag, handled in mouseDragged) paints tiles
						// under the cursor — shift held = erase.
						if (ParticleTuning.paintSnowTiles && javax.swing.SwingUtilities.isLeftMouseButton(e))
						{
							paintSnowAt(e.isShiftDown());
							e.consume();
						}
						return e;
					}

					@Override
					public java.awt.event.MouseEvent mouseDragged(
						java.awt.event.MouseEvent e)
					{
						if (ParticleTuning.paintSnowTiles && javax.swing.SwingUtilities.isLeftMouseButton(e))
						{
							paintSnowAt(e.isShiftDown());
							// Drag events repeat the press logic so a held button keeps painting
							// as the cursor moves.
							e.consume();
						}
						return e;
					}
				};
				mouse.registerMouseListener(tileClickListener);
				keyManager = plugin.getInjector().getInstance(net.runelite.client.input.KeyManager.class);
				undoKeyListener = new net.runelite.client.input.KeyListener()
				{
					@Override public void keyTyped(java.awt.event.KeyEvent e) {}
					@Override public void keyReleased(java.awt.event.KeyEvent e) {}
					@Override public void keyPressed(java.awt.event.KeyEvent e)
					{
						// ctrl-Z undoes the last placement while the item editor has an object
						if (e.isControlDown() && e.getKeyCode() == java.awt.event.KeyEvent.VK_Z
							&& itemEditor != null && itemEditor.getObject() != null)
						{
							itemEditor.undoPlacement();
							e.consume();
						}
					}
				};
				keyManager.registerKeyListener(undoKeyListener);
				overlayManager = plugin.getInjector()
					.getInstance(net.runelite.client.ui.overlay.OverlayManager.class);
				placementOverlay = new ParticlePlacementOverlay(itemEditor);
				overlayManager.add(placementOverlay);
				snowTileOverlay = new SnowTileOverlay(client);
				overlayManager.add(snowTileOverlay);
				editorPanel = new ParticleEmitterEditorPanel(itemEditor);
				modelPanel = new ParticleModelPanel(itemEditor);
				// The Particle Editor shell holds the emitter editor, model panel and tuner panel.
				ParticleEditorShell shell = new ParticleEditorShell(editorPanel, modelPanel, panel);
				navButton = NavigationButton.builder()
					.tooltip("Particle Editor")
					.icon(createIcon(0x33CCFF))
					.priority(3)
					.panel(shell)
					.build();
				tb.addNavigation(navButton);
			});
		}
		catch (Throwable ex)
		{
			log.error("Failed to start particle tuner panel", ex);
		}
	}

	/** Tears down every piece in isolation so one failing step doesn't skip the rest;
	 * the statics are then cleared so the next start() builds fresh. */
	public static void stop()
	{
		// Bumped before anything is released so a queued start() task that has not run yet is
		// dropped rather than rebuilding after teardown.
		generation++; // invalidate any start() continuation still queued
		// Each step guards its own nulls, so stop() is harmless when start() never ran or its EDT
		// task was skipped.
		release("sidebar button", () -> { if (toolbar != null && navButton != null) toolbar.removeNavigation(navButton); });
		release("tuner panel", () -> { if (panel != null) panel.shutdown(); });
		release("model panel", () -> { if (modelPanel != null) modelPanel.shutdown(); });
		release("mouse listener", () -> { if (mouseManager != null && tileClickListener != null) mouseManager.unregisterMouseListener(tileClickListener); });
		release("key listener", () -> { if (keyManager != null && undoKeyListener != null) keyManager.unregisterKeyListener(undoKeyListener); });
		release("snow tile overlay", () -> { if (overlayManager != null && snowTileOverlay != null) overlayManager.remove(snowTileOverlay); });
		release("placement overlay", () -> { if (overlayManager != null && placementOverlay != null) overlayManager.remove(placementOverlay); });
		// The editor is hidden before it is disposed, and only after the overlay and key listener
		// that read it are gone.
		release("item editor", () -> { if (itemEditor != null) { itemEditor.hide(); itemEditor.dispose(); } });
		// Cleared after every release so the next start() builds fresh objects and the null checks
		// above see nothing left.
		navButton = null; panel = null; editorPanel = null; modelPanel = null; itemEditor = null;
		placementOverlay = null; snowTileOverlay = null; overlayManager = null; toolbar = null;
		mouseManager = null; tileClickListener = null; keyManager = null; undoKeyListener = null;
	}

	private static void release(String what, Runnable step)
	{
		// Throwable is caught so one failing step is logged and the remaining steps still run.
		try { step.run(); }
		catch (Throwable ex) { log.warn("Failed to release the particle tuner's {}", what, ex); }
	}
	private static java.awt.image.BufferedImage createIcon(int rgb)
	{
		int s = 16;
		java.awt.image.BufferedImage img =
			new java.awt.image.BufferedImage(s, s, java.awt.image.BufferedImage.TYPE_INT_ARGB);
		// Centre of the 16-pixel icon is 7.5, so dx and dy run from -1 to 1 across the image.
		float c = (s - 1) / 2f;
		for (int py = 0; py < s; py++)
			for (int px = 0; px < s; px++)
			{
				float dx = (px - c) / c, dy = (py - c) / c;
				float d = (float) Math.sqrt(dx * dx + dy * dy);
				// Distance 0 at the centre gives full alpha, and anything at or past distance 1
				// (the corners) is fully transparent.
				float fade = Math.max(0f, 1f - d);
				fade = fade * fade * (3f - 2f * fade); // smoothstep radial falloff
				int a = (int) (fade * 255);
				// Only the low 24 bits of rgb are kept; the computed alpha replaces any alpha it
				// carried.
				img.setRGB(px, py, (a << 24) | (rgb & 0xFFFFFF));
			}
		return img;
	}
}
