// Stand-in for the host game client's API (no registry serves it): plain in-memory behaviour.
package net.runelite.api;

public class Player extends Actor
{
	private final int id;
	private final PlayerComposition composition = new PlayerComposition();

	public Player(WorldView worldView, int id, String name, Model model)
	{
		super(worldView, name, model);
		this.id = id;
	}

	public int getId()
	{
		return id;
	}

	public PlayerComposition getPlayerComposition()
	{
		return composition;
	}
}
