// Stand-in for the host game client's API (no registry serves it): plain in-memory behaviour.
package net.runelite.api.events;

import net.runelite.api.Actor;

public class OverheadTextChanged
{
	private final Actor actor;
	private final String overheadText;

	public OverheadTextChanged(Actor actor, String overheadText)
	{
		this.actor = actor;
		this.overheadText = overheadText;
	}

	public Actor getActor() { return actor; }
	public String getOverheadText() { return overheadText; }
}
