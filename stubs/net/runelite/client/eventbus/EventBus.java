// Stand-in for the host game client's services (no registry serves them): plain working behaviour.
package net.runelite.client.eventbus;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Calls every registered {@link Subscribe} method whose parameter type takes the posted event. */
@Singleton
public class EventBus
{
	private static final Logger log = LoggerFactory.getLogger(EventBus.class);

	private static final class Handler
	{
		final Object target;
		final Method method;

		Handler(Object target, Method method)
		{
			this.target = target;
			this.method = method;
		}
	}

	private final List<Handler> handlers = new CopyOnWriteArrayList<>();

	public void register(Object target)
	{
		// Only public handlers are found here; RuneLite also registers private ones.
		for (Method m : target.getClass().getMethods())
		{
			if (m.isAnnotationPresent(Subscribe.class) && m.getParameterCount() == 1)
			{
				handlers.add(new Handler(target, m));
			}
		}
	}

	public void unregister(Object target)
	{
		handlers.removeIf(h -> h.target == target);
	}

	public void post(Object event)
	{
		for (Handler h : handlers)
		{
			if (h.method.getParameterTypes()[0].isInstance(event))
			{
				try
				{
					h.method.invoke(h.target, event);
				}
				catch (Exception e)
				{
					log.warn("Event handler {} failed", h.method, e);
				}
			}
		}
	}
}
