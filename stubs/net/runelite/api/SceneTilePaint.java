// Stand-in for the host game client's API (no registry serves it): plain in-memory behaviour.
package net.runelite.api;

/** A flat ground tile's corner colours (packed HSL; 12345678 = not drawn). */
public class SceneTilePaint
{
	private final int swColor, neColor;

	public SceneTilePaint(int swColor, int neColor)
	{
		this.swColor = swColor;
		this.neColor = neColor;
	}

	public int getSwColor()
	{
		return swColor;
	}

	public int getNeColor()
	{
		return neColor;
	}
}
