// Stand-in for the host game client's API (no registry serves it): plain in-memory behaviour.
package net.runelite.api.coords;

import net.runelite.api.Scene;
import net.runelite.api.WorldView;

/** A position inside the loaded scene, 128 units a tile. */
public final class LocalPoint
{
	private final int x, y;

	public LocalPoint(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	/** The world view id is not kept: nothing here reads it. */
	public LocalPoint(int x, int y, int worldView)
	{
		this(x, y);
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getSceneX()
	{
		return x >> 7;
	}

	public int getSceneY()
	{
		return y >> 7;
	}

	/** The centre of a world tile, or null when it lies outside the view's loaded scene. */
	public static LocalPoint fromWorld(WorldView wv, int worldX, int worldY)
	{
		Scene scene = wv == null ? null : wv.getScene();
		if (scene == null)
		{
			return null;
		}
		int sx = worldX - scene.getBaseX(), sy = worldY - scene.getBaseY();
		if (sx < 0 || sy < 0 || sx >= Scene.SIZE || sy >= Scene.SIZE)
		{
			return null;
		}
		return new LocalPoint((sx << 7) + 64, (sy << 7) + 64);
	}
}
