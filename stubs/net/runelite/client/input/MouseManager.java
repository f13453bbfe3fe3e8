// Stand-in for the host game client's services (no registry serves them): plain working behaviour.
package net.runelite.client.input;

import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

/** Passes canvas mouse events through the listeners in order; a consumed event goes no further. */
@Singleton
public class MouseManager
{
	private final List<MouseListener> listeners = new CopyOnWriteArrayList<>();

	public void registerMouseListener(MouseListener listener)
	{
		listeners.add(listener);
	}

	public void unregisterMouseListener(MouseListener listener)
	{
		listeners.remove(listener);
	}

	/** Returns the event, consumed when a listener took it. */
	public MouseEvent dispatch(MouseEvent e)
	{
		for (MouseListener l : listeners)
		{
			if (e.isConsumed())
			{
				break;
			}
			switch (e.getID())
			{
				case MouseEvent.MOUSE_PRESSED: e = l.mousePressed(e); break;
				case MouseEvent.MOUSE_RELEASED: e = l.mouseReleased(e); break;
				case MouseEvent.MOUSE_CLICKED: e = l.mouseClicked(e); break;
				case MouseEvent.MOUSE_ENTERED: e = l.mouseEntered(e); break;
				case MouseEvent.MOUSE_EXITED: e = l.mouseExited(e); break;
				case MouseEvent.MOUSE_DRAGGED: e = l.mouseDragged(e); break;
				case MouseEvent.MOUSE_MOVED: e = l.mouseMoved(e); break;
				default: break;
			}
		}
		return e;
	}
}
