package obhd.hd.particles;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Polygon;

import net.runelite.api.Client;
import net.runelite.api.Perspective;
import net.runelite.api.Tile;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

/**
 * In-world editor visual for the snow weather zones: outlines every tile configured in a
 * weather zone on the current plane, plus the brush area around the currently hovered tile.
 * Each zone's tiles are outlined individually.
 */
public class SnowTileOverlay extends Overlay {
	private static final Color FILL = new Color(120, 200, 255, 45);
	private static final Color EDGE = new Color(120, 200, 255, 180);
	private static final Color BRUSH_FILL = new Color(255, 235, 120, 55);
	private static final Color BRUSH_EDGE = new Color(255, 235, 120, 210);

	private final Client client;

	public SnowTileOverlay(Client client) {
		this.client = client;
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ABOVE_SCENE);
	}

	@Override
	public Dimension render(Graphics2D g) {
		if (!ParticleTuning.paintSnowTiles) return null;
		ParticleConfigs cfg = ParticleFx.getConfigs();
		// With no config or no zones there is nothing to draw, so even the brush is not shown.
		if (cfg == null || cfg.weather.isEmpty()) return null;
		WorldView wv = client.getTopLevelWorldView();
		if (wv == null) return null;

		for (ParticleConfigs.WeatherZone z : cfg.weather) {
			if (z.tiles == null) continue;
			for (int i = 0; i < z.tiles.size(); i++) {
				int[] t;
				// The tile list may be modified concurrently; stop on a racing read.
				try { t = z.tiles.get(i); } catch (RuntimeException race) { break; }
				if (t == null || t.length < 2) continue;
				// A third element is the plane; two-element entries carry no plane and are drawn
				// on whichever plane is current.
				if (t.length >= 3 && t[2] != wv.getPlane()) continue;
				LocalPoint lp = LocalPoint.fromWorld(wv, t[0], t[1]);
				// Null when the world tile lies outside the loaded scene, so off-scene tiles are
				// skipped.
				if (lp == null) continue;
				Polygon poly = Perspective.getCanvasTilePoly(client, lp);
				if (poly == null) continue;
				g.setColor(FILL);
				g.fillPolygon(poly);
				g.setColor(EDGE);
				g.drawPolygon(poly);
			}
		}

		// Brush target: highlight a brush-radius circle around the tile the mouse is over.
		Tile hovered = client.getSelectedSceneTile();
		if (hovered != null) {
			WorldPoint wp = hovered.getWorldLocation();
			// A negative radius is clamped to 0, so only the hovered tile itself is highlighted.
			int br = Math.max(0, ParticleTuning.snowBrushRadius);
			for (int dx = -br; dx <= br; dx++) {
				for (int dy = -br; dy <= br; dy++) {
					// Keeps only offsets inside the circle: with radius 2, (2,1) gives 5 > 4 and
					// is skipped, (2,0) gives 4 and is drawn.
					if (dx * dx + dy * dy > br * br) continue;
					LocalPoint lp = LocalPoint.fromWorld(wv, wp.getX() + dx, wp.getY() + dy);
					if (lp == null) continue;
					Polygon poly = Perspective.getCanvasTilePoly(client, lp);
					if (poly == null) continue;
					g.setColor(BRUSH_FILL);
					g.fillPolygon(poly);
					g.setColor(BRUSH_EDGE);
					g.drawPolygon(poly);
				}
			}
		}
		// DYNAMIC overlays draw straight onto the scene and need no reserved size, so null is
		// returned.
		return null;
	}
}
