// Stand-in for the host game client's services (no registry serves them): plain working behaviour.
package net.runelite.client.game;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.Client;
import net.runelite.api.ItemComposition;

/** Item definitions, read from the client's item table. */
@Singleton
public class ItemManager
{
	private final Client client;

	@Inject
	public ItemManager(Client client)
	{
		this.client = client;
	}

	public ItemComposition getItemComposition(int itemId)
	{
		return client.getItem(itemId);
	}
}
