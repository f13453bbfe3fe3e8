// Stand-in for the host game client's API (no registry serves it): plain in-memory behaviour.
package net.runelite.api;

import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;

/** One ground tile of a scene, at scene coordinates (which may lie outside 0..103 in the extension). */
public class Tile
{
	private final Scene scene;
	private final int plane, sceneX, sceneY;
	private final SceneTilePaint paint;
	private final SceneTileModel model;
	private Tile bridge;

	public Tile(Scene scene, int plane, int sceneX, int sceneY, SceneTilePaint paint, SceneTileModel model)
	{
		this.scene = scene;
		this.plane = plane;
		this.sceneX = sceneX;
		this.sceneY = sceneY;
		this.paint = paint;
		this.model = model;
	}

	public int getPlane() { return plane; }
	public SceneTilePaint getSceneTilePaint() { return paint; }
	public SceneTileModel getSceneTileModel() { return model; }
	public Tile getBridge() { return bridge; }
	public void setBridge(Tile bridge) { this.bridge = bridge; }

	public WorldPoint getWorldLocation()
	{
		return new WorldPoint(scene.getBaseX() + sceneX, scene.getBaseY() + sceneY, plane);
	}

	public LocalPoint getLocalLocation()
	{
		return new LocalPoint((sceneX << 7) + 64, (sceneY << 7) + 64);
	}
}
