// Stand-in for the host game client's API (no registry serves it): plain in-memory behaviour.
package net.runelite.api;

public class ItemComposition
{
	private final String name;
	private final int inventoryModel;

	public ItemComposition(String name, int inventoryModel)
	{
		this.name = name;
		this.inventoryModel = inventoryModel;
	}

	public String getName() { return name; }
	public int getInventoryModel() { return inventoryModel; }
}
