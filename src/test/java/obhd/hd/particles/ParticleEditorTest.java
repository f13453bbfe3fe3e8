/*
 * Drives the particle editor inside a running client world, with RendererPlugin loaded into a
 * Launcher over a SmallWorld client. Tests reach the sidebar's Swing panels by walking the
 * component tree, send mouse presses through MouseManager and advance the world one host frame at
 * a time. Edits made on the Swing thread are checked against the live emitter types,
 * ParticleTuning statics, the engine's preview attachments and the files saved under
 * ParticleConfigs.DIR. Because ParticleTuning is static, its flags are reset after each test.
 */
package obhd.hd.particles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.google.gson.Gson;
import com.google.inject.Injector;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Perspective;
import net.runelite.api.Point;
import net.runelite.api.RuneLiteObject;
import net.runelite.api.Tile;
import net.runelite.client.Launcher;
import net.runelite.client.SmallWorld;
import net.runelite.client.callback.Hooks;
import net.runelite.client.input.KeyManager;
import net.runelite.client.input.MouseManager;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.ui.ClientToolbar;
import net.runelite.client.ui.components.materialtabs.MaterialTab;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import renderer.RendererPlugin;

class ParticleEditorTest
{
	private Client client;
	private Launcher host;
	private Injector injector;
	private PluginManager plugins;

	@BeforeEach
	void start() throws Exception
	{
		// With the dev marker on, the emitter 403 written to the file is the one loaded and
		// edited.
		ParticleFiles.dev(true);
		ParticleFiles.write("emitters.json", "[" + ParticleFiles.CAPE_SPARKLE + "]");
		ParticleFiles.write("weather.json", "[]");
		client = SmallWorld.create();
		host = new Launcher(client);
		injector = host.getInjector();
		plugins = injector.getInstance(PluginManager.class);
		plugins.load(RendererPlugin.class);
		// LOADING makes the next client cycle rebuild the scene and move to LOGGED_IN; the two
		// frames bring the scene and plugin up before any test acts.
		client.setGameState(GameState.LOADING);
		host.frame(false);
		host.frame(false);
		// An empty invokeAndWait returns only after every task already queued on the Swing thread
		// has run, so panels built there exist before the tests look for them.
		SwingUtilities.invokeAndWait(() -> { });
	}

	@AfterEach
	void stop()
	{
		plugins.shutDownAll();
		// These ParticleTuning fields are static and outlive the plugin, so they are cleared here
		// or they would carry into the next test.
		ParticleTuning.placeTestOnClick = false;
		ParticleTuning.paintSnowTiles = false;
		ParticleTuning.tileSpawns.clear();
		ParticleFiles.dev(false);
	}

	private MouseEvent press(Tile tile, int modifiers)
	{
		LocalPointCanvas p = new LocalPointCanvas(tile);
		// The mouse position is set first because the client's selected tile comes from the tile
		// polygon that contains this point; the event alone does not move it.
		client.setMouseCanvasPosition(new java.awt.Point(p.x, p.y));
		// The caller's modifiers, such as SHIFT_DOWN_MASK for erasing, are combined with the
		// left-button mask.
		return new MouseEvent(client.getCanvas(), MouseEvent.MOUSE_PRESSED, 0, modifiers | InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1);
	}

	/** The canvas point of a tile's centre. */
	private final class LocalPointCanvas
	{
		final int x, y;

		LocalPointCanvas(Tile tile)
		{
			// Projects the tile's local centre on plane 0 at zero height.
			Point p = Perspective.localToCanvas(client, tile.getLocalLocation(), 0, 0);
			x = p.getX();
			y = p.getY();
		}
	}

	private Tile tile(int dx, int dy)
	{
		// Offsets are taken from scene tile (52, 52) on plane 0. For example, tile(2, 1) is scene
		// (54, 53), which the first test expects at world BASE_X + 54, BASE_Y + 53.
		return client.getTopLevelWorldView().getScene().getTile(0, 52 + dx, 52 + dy);
	}

	@Test
	void editorOpensInTheSidebarPlacesAndPaintsTilesAndCloses() throws Exception
	{
		ClientToolbar toolbar = injector.getInstance(ClientToolbar.class);
		// The editor's toolbar button is selected as soon as the plugin starts, and exactly these
		// two overlays are registered, in this order.
		assertEquals("Particle Editor", toolbar.getSelected().getTooltip());
		List<Class<?>> overlays = new ArrayList<>();
		for (Overlay o : injector.getInstance(OverlayManager.class).getOverlays()) overlays.add(o.getClass());
		assertEquals(List.of(ParticlePlacementOverlay.class, SnowTileOverlay.class), overlays);

		MouseManager mouse = injector.getInstance(MouseManager.class);
		ParticleTuning.placeTestOnClick = true;
		ParticleTuning.testEmitterId = 403;
		// A consumed press means the editor took the click. The spawn shows up only after the next
		// frame; its first two values are the world tile and its fourth is the emitter id.
		assertTrue(mouse.dispatch(press(tile(2, 1), 0)).isConsumed());
		host.frame(false);
		assertEquals(1, ParticleTuning.tileSpawns.size());
		int[] spawn = ParticleTuning.tileSpawns.get(0);
		assertEquals(SmallWorld.BASE_X + 54, spawn[0]);
		assertEquals(SmallWorld.BASE_Y + 53, spawn[1]);
		assertEquals(403, spawn[3]);

		ParticleTuning.placeTestOnClick = false;
		ParticleTuning.paintSnowTiles = true;
		// Painting records tiles in the zone from ParticleTunerPanel.tileZone(), and the same zone
		// object is read again after the shift press.
		mouse.dispatch(press(tile(0, 0), 0));
		host.frame(false);
		ParticleConfigs.WeatherZone zone = ParticleTunerPanel.tileZone();
		assertEquals(5, zone.tiles.size(), "a brush of radius 1 paints the centre and its four sides");
		mouse.dispatch(press(tile(0, 0), InputEvent.SHIFT_DOWN_MASK));
		host.frame(false);
		assertEquals(0, zone.tiles.size(), "shift erases");

		// After shutdown the sidebar has nothing selected and no overlays remain.
		plugins.shutDownAll();
		SwingUtilities.invokeAndWait(() -> { });
		assertNull(toolbar.getSelected());
		assertTrue(injector.getInstance(OverlayManager.class).getOverlays().isEmpty());
		ParticleTuning.paintSnowTiles = false;
		assertFalse(mouse.dispatch(press(tile(0, 0), 0)).isConsumed());
	}

	/** Every component of a type under root, the contents of unselected tabs included. */
	private static <T extends Component> List<T> all(Component root, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		// Walks pre-order, root before children, so get(0) is the first match from the top. A
		// MaterialTab's content is walked as well as its children, which is how panels of tabs not
		// on screen are reached.
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof MaterialTab) found.addAll(all(((MaterialTab) root).getContent(), type));
		if (root instanceof Container) for (Component c : ((Container) root).getComponents()) found.addAll(all(c, type));
		return found;
	}

	private static void click(Component root, String text)
	{
		// orElseThrow fails the test when no button carries exactly this text.
		all(root, JButton.class).stream().filter(b -> b.getText().equals(text)).findFirst().orElseThrow().doClick();
	}

	@Test
	void emitterTabWritesEveryMoveAndTheGizmoKeepsAWrappedConeWidth() throws Exception
	{
		Component shell = injector.getInstance(ClientToolbar.class).getSelected().getPanel();
		ParticleEmitterEditorPanel panel = all(shell, ParticleEmitterEditorPanel.class).get(0);
		ParticleEmitterType wrapped = new Gson().fromJson(ParticleFiles.CAPE_SPARKLE.replace("403", "404"), ParticleEmitterType.class);
		// A base of 16000 above a range of 384 gives emitter 404 a cone that wraps around the end
		// of the yaw scale.
		wrapped.coneYawBase = 16000;
		wrapped.coneYawRange = 384;
		// Putting the copy into the live configs means selecting id 404 in the panel edits this
		// very object.
		ParticleFx.getConfigs().emitters.put(404, wrapped);
		ParticleEmitterType sparkle = ParticleFx.getEmitterType(403);
		SwingUtilities.invokeAndWait(() ->
		{
			JSpinner id = all(panel, JSpinner.class).get(0);
			// Each control change is written straight into the live type; the slider goes to 10
			// and back to 0 so the last move lands on the value that was loaded.
			id.setValue(403);
			JSlider aim = all(panel, JSlider.class).get(0);
			aim.setValue(10);
			aim.setValue(0);
			click(panel, "Reverse direction");
			click(panel, "Reverse direction");
			// Switching to 404 last leaves the gizmo editing the wrapped cone.
			id.setValue(404);
		});
		assertEquals(0, sparkle.coneYawBase, "moving back to the loaded value is written");
		assertEquals(0, sparkle.flipDir, "a second toggle turns reverse off");

		DirectionGizmoWidget gizmo = all(panel, DirectionGizmoWidget.class).get(0);
		SwingUtilities.invokeAndWait(() ->
		{
			gizmo.setSize(185, 150);
			// The widget is 185 × 150, so the ring centre is (92, 75); the press lands 72 px right
			// and 8 px below it.
			gizmo.dispatchEvent(new MouseEvent(gizmo, MouseEvent.MOUSE_PRESSED, 0, 0, 92 + 72, 75 + 8, 1, false, MouseEvent.BUTTON1));
		});
		assertEquals(15608, wrapped.coneYawBase, "the east point of the ring centres the cone at yaw 0");
		// The new range works out as 15608 + 768 = 16376, which is the coneYawRange the saved file
		// must hold.
		assertEquals(768, wrapped.coneYawRange - wrapped.coneYawBase, "the cone keeps its width through the wrap");
		// The file is read only after a 600 ms pause, so the write is expected to land shortly
		// after the edit rather than at once.
		Thread.sleep(600);
		assertTrue(Files.readString(ParticleConfigs.DIR.resolve("emitters.json")).contains("\"coneYawRange\":16376"), "saved");
	}

	@Test
	void modelTabShowsAnItemMovesItToAClickedTileAttachesFacesAndSaves() throws Exception
	{
		Component shell = injector.getInstance(ClientToolbar.class).getSelected().getPanel();
		ParticleModelPanel tab = all(shell, ParticleModelPanel.class).get(0);
		SwingUtilities.invokeAndWait(() ->
		{
			// The emitter tab's id spinner picks 403, and the model tab attaches that id to faces,
			// as the saved "0":403 shows.
			all(all(shell, ParticleEmitterEditorPanel.class).get(0), JSpinner.class).get(0).setValue(403);
			all(tab, JTextField.class).get(0).setText("cape");
			click(tab, "Search items");
		});
		// Search and show are each followed by a host frame before their results are read.
		host.frame(false);
		SwingUtilities.invokeAndWait(() ->
		{
			all(tab, JList.class).get(0).setSelectedIndex(0);
			click(tab, "Show selected item");
		});
		host.frame(false);
		RuneLiteObject preview = client.getRuneLiteObjects().get(0);
		assertTrue(preview.isActive());
		assertEquals(849, preview.getModel().getFaceCount(), "the cape item's model");
		// Hooks.draw returning false for the local player is how the test sees the player hidden.
		assertFalse(injector.getInstance(Hooks.class).draw(client.getLocalPlayer(), false), "the preview hides the player");

		SwingUtilities.invokeAndWait(() -> click(tab, "Place on clicked tile"));
		// With placement armed, the next press is consumed, and after a frame the preview stands
		// on the pressed tile's local x and y.
		assertTrue(injector.getInstance(MouseManager.class).dispatch(press(tile(-3, 2), 0)).isConsumed());
		host.frame(false);
		assertEquals(tile(-3, 2).getLocalLocation().getX(), preview.getLocation().getX());
		assertEquals(tile(-3, 2).getLocalLocation().getY(), preview.getLocation().getY());

		SwingUtilities.invokeAndWait(() ->
		{
			// The second spinner is the step n. With 849 faces, a step of 100 attaches faces 0,
			// 100, …, 800, which is 9 faces.
			all(tab, JSpinner.class).get(1).setValue(100);
			click(tab, "Fill every n-th face");
		});
		host.frame(false);
		ParticleEngine engine = ParticleFx.getEngine();
		assertEquals(9, engine.getPreviewAttachments().size(), "every 100th of 849 faces");
		SwingUtilities.invokeAndWait(() -> click(tab, "Save placements"));
		String status = all(tab, JLabel.class).stream().map(JLabel::getText).filter(t -> t.startsWith("Saved ")).findFirst().orElseThrow();
		// The status reads "Saved " followed by the file path, and substring(6) drops those six
		// characters.
		String saved = Files.readString(java.nio.file.Paths.get(status.substring(6)));
		assertTrue(status.endsWith("attachments/65110.json"), status);
		assertTrue(saved.startsWith("{\"modelId\":65110,\"faces\":{") && saved.contains("\"0\":403"), saved);

		// Ctrl+Z reaches the editor through KeyManager, not through Swing, and takes back the
		// whole fill at once.
		injector.getInstance(KeyManager.class).dispatch(new KeyEvent(client.getCanvas(), KeyEvent.KEY_PRESSED, 0,
			InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_Z, 'z'));
		assertTrue(engine.getPreviewAttachments().isEmpty(), "ctrl-Z undoes the fill");
		SwingUtilities.invokeAndWait(() -> click(tab, "Remove preview"));
		host.frame(false);
		assertFalse(preview.isActive());
	}
}
