// Stand-in for the host game client's API (no registry serves it): plain in-memory behaviour.
package net.runelite.api;

import net.runelite.api.coords.LocalPoint;

/**
 * A moving piece of world (a boat) carrying its own sub-world. Its sub-world's local points map to
 * the main world by a rotation about the sub-world's origin and a move to the entity's location.
 */
public class WorldEntity
{
	private final WorldView worldView;
	private final LocalPoint location;
	private final int orientation;

	public WorldEntity(WorldView worldView, LocalPoint location, int orientation)
	{
		this.worldView = worldView;
		this.location = location;
		this.orientation = orientation & 2047;
		worldView.setMainWorldProjection((x, y, z) ->
		{
			double a = this.orientation * Math.PI / 1024;
			float s = (float) Math.sin(a), c = (float) Math.cos(a);
			return new float[]{location.getX() + x * c + z * s, y, location.getY() + z * c - x * s};
		});
	}

	public WorldView getWorldView() { return worldView; }
	public int getOrientation() { return orientation; }

	public LocalPoint transformToMainWorld(LocalPoint lp)
	{
		if (lp == null)
		{
			return null;
		}
		float[] m = worldView.getMainWorldProjection().project(lp.getX(), 0, lp.getY());
		return new LocalPoint((int) m[0], (int) m[2]);
	}
}
