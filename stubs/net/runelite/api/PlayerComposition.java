// Stand-in for the host game client's API (no registry serves it): plain in-memory behaviour.
package net.runelite.api;

import java.util.EnumMap;
import java.util.Map;

import net.runelite.api.kit.KitType;

/** What a player wears, item id per slot (-1 = nothing). */
public class PlayerComposition
{
	private final Map<KitType, Integer> equipment = new EnumMap<>(KitType.class);

	public int getEquipmentId(KitType slot)
	{
		return equipment.getOrDefault(slot, -1);
	}

	public void setEquipmentId(KitType slot, int itemId)
	{
		equipment.put(slot, itemId);
	}
}
