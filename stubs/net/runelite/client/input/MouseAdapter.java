// Stand-in for the host game client's services (no registry serves them): plain working behaviour.
package net.runelite.client.input;

import java.awt.event.MouseEvent;

/** A mouse listener that passes every event on unchanged. */
public abstract class MouseAdapter implements MouseListener
{
	@Override public MouseEvent mouseClicked(MouseEvent e) { return e; }
	@Override public MouseEvent mousePressed(MouseEvent e) { return e; }
	@Override public MouseEvent mouseReleased(MouseEvent e) { return e; }
	@Override public MouseEvent mouseEntered(MouseEvent e) { return e; }
	@Override public MouseEvent mouseExited(MouseEvent e) { return e; }
	@Override public MouseEvent mouseDragged(MouseEvent e) { return e; }
	@Override public MouseEvent mouseMoved(MouseEvent e) { return e; }
}
