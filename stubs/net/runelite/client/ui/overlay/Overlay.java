// Stand-in for the host game client's services (no registry serves them): plain working behaviour.
package net.runelite.client.ui.overlay;

import java.awt.Dimension;
import java.awt.Graphics2D;

/** Something painted over the game canvas each frame. */
public abstract class Overlay
{
	/**
	 * RuneLite's own Overlay starts at TOP_LEFT on UNDER_WIDGETS; these stub defaults differ.
	 */
	private OverlayPosition position = OverlayPosition.DYNAMIC;
	private OverlayLayer layer = OverlayLayer.ABOVE_SCENE;

	public abstract Dimension render(Graphics2D graphics);

	public void setPosition(OverlayPosition position) { this.position = position; }
	public OverlayLayer getLayer() { return layer; }
	public void setLayer(OverlayLayer layer) { this.layer = layer; }
}
