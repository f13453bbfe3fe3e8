// Stand-in for the host game client's API (no registry serves it): plain in-memory behaviour.
package net.runelite.api.widgets;

import java.awt.Rectangle;

/** An interface component: packed id (group << 16 | child), text, bounds, hidden flag. */
public class Widget
{
	private final int id;
	private String text = "";
	private final Rectangle bounds;
	private boolean hidden;

	public Widget(int id, Rectangle bounds)
	{
		this.id = id;
		this.bounds = bounds;
	}

	public int getId() { return id; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	public Rectangle getBounds() { return new Rectangle(bounds); }
	/**
	 * Only its own flag in this stub; the client also counts a hidden parent as hidden.
	 */
	public boolean isHidden() { return hidden; }
	public void setHidden(boolean hidden) { this.hidden = hidden; }
}
