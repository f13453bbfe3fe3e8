// Stand-in for the host game client's API (no registry serves it): plain in-memory behaviour.
package net.runelite.api;

import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;

/** A player or NPC standing in a world view. */
public abstract class Actor implements Renderable
{
	private final WorldView worldView;
	private LocalPoint localLocation;
	private final Model model;
	private final String name;
	private String overheadText;

	protected Actor(WorldView worldView, String name, Model model)
	{
		this.worldView = worldView;
		this.name = name;
		this.model = model;
	}

	public LocalPoint getLocalLocation()
	{
		return localLocation;
	}

	/** Places the actor on the centre of a world tile of the current scene. */
	public void setWorldLocation(int worldX, int worldY)
	{
		localLocation = LocalPoint.fromWorld(worldView, worldX, worldY);
	}

	public WorldPoint getWorldLocation()
	{
		Scene scene = worldView.getScene();
		return new WorldPoint(scene.getBaseX() + localLocation.getSceneX(),
			scene.getBaseY() + localLocation.getSceneY(), worldView.getPlane());
	}

	/** Nothing in this world turns an actor: every one faces the default way (0). */
	public int getCurrentOrientation()
	{
		return 0;
	}

	public Model getModel()
	{
		return model;
	}

	public String getName()
	{
		return name;
	}

	public String getOverheadText()
	{
		return overheadText;
	}

	public void setOverheadText(String overheadText)
	{
		this.overheadText = overheadText;
	}
}
