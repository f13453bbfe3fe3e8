// Stand-in for the host game client's API (no registry serves it): plain in-memory behaviour.
package net.runelite.api;

/** A right-click menu entry: option, target text, and the player it is about (or null). */
public class MenuEntry
{
	private final String option;
	private String target;
	private final Player player;

	public MenuEntry(String option, String target, Player player)
	{
		this.option = option;
		this.target = target;
		this.player = player;
	}

	public String getOption() { return option; }
	public String getTarget() { return target; }
	public void setTarget(String target) { this.target = target; }
	public Player getPlayer() { return player; }
}
