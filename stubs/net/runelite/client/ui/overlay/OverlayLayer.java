// Stand-in for the host game client's services (no registry serves them): plain working behaviour.
package net.runelite.client.ui.overlay;

/** Paint order: scene overlays first, then those above the widgets. */
public enum OverlayLayer
{
	/**
	 * RuneLite's OverlayLayer also has UNDER_WIDGETS, ALWAYS_ON_TOP and MANUAL; this stub keeps
	 * two.
	 */
	ABOVE_SCENE,
	ABOVE_WIDGETS
}
