// Stand-in for the host game client's services (no registry serves them): plain working behaviour.
package net.runelite.client.input;

import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

/** Passes canvas key events through the listeners in order; a consumed event goes no further. */
@Singleton
public class KeyManager
{
	private final List<KeyListener> listeners = new CopyOnWriteArrayList<>();

	public void registerKeyListener(KeyListener listener)
	{
		listeners.add(listener);
	}

	public void unregisterKeyListener(KeyListener listener)
	{
		listeners.remove(listener);
	}

	public KeyEvent dispatch(KeyEvent e)
	{
		for (KeyListener l : listeners)
		{
			if (e.isConsumed())
			{
				break;
			}
			switch (e.getID())
			{
				case KeyEvent.KEY_PRESSED: l.keyPressed(e); break;
				case KeyEvent.KEY_RELEASED: l.keyReleased(e); break;
				case KeyEvent.KEY_TYPED: l.keyTyped(e); break;
				default: break;
			}
		}
		return e;
	}
}
