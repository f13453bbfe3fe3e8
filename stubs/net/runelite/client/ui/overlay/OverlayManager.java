// Stand-in for the host game client's services (no registry serves them): plain working behaviour.
package net.runelite.client.ui.overlay;

import java.awt.Graphics2D;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The overlays the canvas paints each frame, layer by layer. */
@Singleton
public class OverlayManager
{
	private static final Logger log = LoggerFactory.getLogger(OverlayManager.class);

	private final List<Overlay> overlays = new CopyOnWriteArrayList<>();

	public boolean add(Overlay overlay)
	{
		return overlays.add(overlay);
	}

	public boolean remove(Overlay overlay)
	{
		return overlays.remove(overlay);
	}

	public List<Overlay> getOverlays()
	{
		return overlays;
	}

	/** Paints every overlay of a layer, each on its own copy of the graphics. */
	public void render(Graphics2D g, OverlayLayer layer)
	{
		for (Overlay o : overlays)
		{
			if (o.getLayer() != layer)
			{
				continue;
			}
			Graphics2D og = (Graphics2D) g.create();
			try
			{
				o.render(og);
			}
			catch (Exception e)
			{
				log.warn("Overlay {} failed", o.getClass().getSimpleName(), e);
			}
			finally
			{
				og.dispose();
			}
		}
	}
}
