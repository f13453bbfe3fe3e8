// Stand-in for the host game client's services (no registry serves them): plain working behaviour.
package net.runelite.client.ui.overlay;

public enum OverlayPosition
{
	/**
	 * RuneLite's OverlayPosition has many more positions; this stub keeps only DYNAMIC.
	 */
	DYNAMIC
}
