// Stand-in for the host game client's services (no registry serves them): plain working behaviour.
package net.runelite.client.input;

import java.awt.event.MouseEvent;

/** A canvas mouse listener; consuming the event stops it reaching later listeners. */
public interface MouseListener
{
	MouseEvent mouseClicked(MouseEvent e);
	MouseEvent mousePressed(MouseEvent e);
	MouseEvent mouseReleased(MouseEvent e);
	MouseEvent mouseEntered(MouseEvent e);
	MouseEvent mouseExited(MouseEvent e);
	MouseEvent mouseDragged(MouseEvent e);
	MouseEvent mouseMoved(MouseEvent e);
}
