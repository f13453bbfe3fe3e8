// Stand-in for the host game client's services (no registry serves them): plain working behaviour.
package net.runelite.client.plugins;

import com.google.inject.Injector;

/** A plugin the host loads: injected, started, registered on the event bus, shut down on close. */
public abstract class Plugin
{
	Injector injector;

	protected void startUp() throws Exception
	{
	}

	protected void shutDown() throws Exception
	{
	}

	public Injector getInjector()
	{
		return injector;
	}
}
