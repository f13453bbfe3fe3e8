// Stand-in for the host game client's API (no registry serves it): plain in-memory behaviour.
package net.runelite.api.coords;

/** An absolute tile position. */
public final class WorldPoint
{
	private final int x, y, plane;

	public WorldPoint(int x, int y, int plane)
	{
		this.x = x;
		this.y = y;
		this.plane = plane;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getPlane()
	{
		return plane;
	}

	/** Regions are 64x64 tiles: (x / 64) << 8 | (y / 64). */
	public int getRegionID()
	{
		return (x >> 6) << 8 | (y >> 6);
	}
}
