// Stand-in for the host game client's API (no registry serves it): plain in-memory behaviour.
package net.runelite.api.events;

import net.runelite.api.MenuEntry;

public class MenuEntryAdded
{
	private final MenuEntry menuEntry;

	public MenuEntryAdded(MenuEntry menuEntry)
	{
		this.menuEntry = menuEntry;
	}

	public MenuEntry getMenuEntry() { return menuEntry; }
}
