// Stand-in for the host game client's services (no registry serves them): plain working behaviour.
package net.runelite.client.plugins;

import java.util.ArrayList;
import java.util.List;

import com.google.inject.Injector;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.client.eventbus.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Loads plugins: creates and injects each, starts it and registers its handlers; stops them in reverse. */
@Singleton
public class PluginManager
{
	private static final Logger log = LoggerFactory.getLogger(PluginManager.class);

	private final Injector injector;
	private final EventBus eventBus;
	private final List<Plugin> plugins = new ArrayList<>();

	@Inject
	public PluginManager(Injector injector, EventBus eventBus)
	{
		this.injector = injector;
		this.eventBus = eventBus;
	}

	public <T extends Plugin> T load(Class<T> type) throws Exception
	{
		T plugin = injector.getInstance(type);
		plugin.injector = injector;
		PluginDescriptor d = type.getAnnotation(PluginDescriptor.class);
		plugin.startUp();
		eventBus.register(plugin);
		plugins.add(plugin);
		log.info("Started plugin {}", d != null ? d.name() : type.getSimpleName());
		return plugin;
	}

	public void shutDownAll()
	{
		for (int i = plugins.size() - 1; i >= 0; i--)
		{
			Plugin p = plugins.get(i);
			eventBus.unregister(p);
			try
			{
				p.shutDown();
			}
			catch (Exception e)
			{
				log.warn("Plugin {} failed to shut down", p.getClass().getSimpleName(), e);
			}
		}
		plugins.clear();
	}
}
