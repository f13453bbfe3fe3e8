// Stand-in for the host game client's API (no registry serves it): plain in-memory behaviour.
package net.runelite.api;

/** A shaped ground tile's triangle colours. */
public class SceneTileModel
{
	private final int[] triangleColorA;

	public SceneTileModel(int[] triangleColorA)
	{
		this.triangleColorA = triangleColorA;
	}

	public int[] getTriangleColorA()
	{
		return triangleColorA;
	}
}
