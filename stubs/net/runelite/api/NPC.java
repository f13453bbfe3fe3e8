// Stand-in for the host game client's API (no registry serves it): plain in-memory behaviour.
package net.runelite.api;

public class NPC extends Actor
{
	private final int index;

	public NPC(WorldView worldView, int index, String name, Model model)
	{
		super(worldView, name, model);
		this.index = index;
	}

	public int getIndex()
	{
		return index;
	}
}
