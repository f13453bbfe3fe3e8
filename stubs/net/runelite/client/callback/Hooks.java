// Stand-in for the host game client's services (no registry serves them): plain working behaviour.
package net.runelite.client.callback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

import net.runelite.api.Renderable;

/** Lets plugins decide, per renderable and frame, whether it is drawn. */
@Singleton
public class Hooks
{
	@FunctionalInterface
	public interface RenderableDrawListener
	{
		boolean draw(Renderable renderable, boolean drawingUI);
	}

	private final List<RenderableDrawListener> listeners = new CopyOnWriteArrayList<>();

	public void registerRenderableDrawListener(RenderableDrawListener listener)
	{
		listeners.add(listener);
	}

	public void unregisterRenderableDrawListener(RenderableDrawListener listener)
	{
		listeners.remove(listener);
	}

	/** False as soon as one listener hides the renderable. */
	public boolean draw(Renderable renderable, boolean drawingUI)
	{
		for (RenderableDrawListener l : listeners)
		{
			if (!l.draw(renderable, drawingUI))
			{
				return false;
			}
		}
		return true;
	}
}
