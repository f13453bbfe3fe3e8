// Stand-in for the host game client's API (no registry serves it): plain in-memory behaviour.
package net.runelite.api;

import java.awt.Polygon;

import net.runelite.api.coords.LocalPoint;

/**
 * Tile heights from the scene's corner heights, and one plain projection onto the canvas: an
 * oblique top-down view centred on the local player, about 51 pixels a tile, heights drawn upwards.
 */
public final class Perspective
{
	/** Canvas pixels per local unit. */
	public static final double SCALE = 0.4;
	public static final int VIEW_WIDTH = 765, VIEW_HEIGHT = 503;

	private Perspective()
	{
	}

	/** Ground height at a local point (bilinear between the tile's corners); 0 outside the scene. */
	public static int getTileHeight(Client client, LocalPoint lp, int plane)
	{
		Scene scene = client.getTopLevelWorldView().getScene();
		int sx = lp.getX() >> 7, sy = lp.getY() >> 7;
		if (scene == null || sx < 0 || sy < 0 || sx >= Scene.SIZE || sy >= Scene.SIZE)
		{
			return 0;
		}
		int fx = lp.getX() & 127, fy = lp.getY() & 127;
		int south = scene.cornerHeight(plane, sx, sy) * (128 - fx) + scene.cornerHeight(plane, sx + 1, sy) * fx >> 7;
		int north = scene.cornerHeight(plane, sx, sy + 1) * (128 - fx) + scene.cornerHeight(plane, sx + 1, sy + 1) * fx >> 7;
		return south * (128 - fy) + north * fy >> 7;
	}

	/** Projects a local 3D point (x, height, z with +height down) to the canvas. */
	public static Point localToCanvas(Client client, float x, float height, float z)
	{
		Player p = client.getLocalPlayer();
		LocalPoint c = p != null && p.getLocalLocation() != null ? p.getLocalLocation() : new LocalPoint(Scene.SIZE * 64, Scene.SIZE * 64);
		int ch = getTileHeight(client, c, client.getTopLevelWorldView().getPlane());
		int w = client.getCanvas().getWidth() > 0 ? client.getCanvas().getWidth() : VIEW_WIDTH;
		int h = client.getCanvas().getHeight() > 0 ? client.getCanvas().getHeight() : VIEW_HEIGHT;
		double sx = w / 2.0 + (x - c.getX()) * SCALE;
		double sy = h / 2.0 - (z - c.getY()) * SCALE * 0.5 + (height - ch) * SCALE;
		// This stub always returns a point, unlike the client's projection, which gives null for
		// points it cannot place, so callers keep their null checks.
		return new Point((int) Math.round(sx), (int) Math.round(sy));
	}

	public static Point localToCanvas(Client client, LocalPoint lp, int plane, int zOffset)
	{
		return localToCanvas(client, lp.getX(), getTileHeight(client, lp, plane) - zOffset, lp.getY());
	}

	/** The outline of the tile whose centre is lp, or null outside the scene. */
	public static Polygon getCanvasTilePoly(Client client, LocalPoint lp)
	{
		Scene scene = client.getTopLevelWorldView().getScene();
		int sx = lp.getX() >> 7, sy = lp.getY() >> 7;
		if (scene == null || sx < 0 || sy < 0 || sx >= Scene.SIZE || sy >= Scene.SIZE)
		{
			return null;
		}
		int plane = client.getTopLevelWorldView().getPlane();
		Polygon poly = new Polygon();
		int[][] corners = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
		for (int[] k : corners)
		{
			Point p = localToCanvas(client, (sx + k[0]) << 7, scene.cornerHeight(plane, sx + k[0], sy + k[1]), (sy + k[1]) << 7);
			poly.addPoint(p.getX(), p.getY());
		}
		return poly;
	}
}
