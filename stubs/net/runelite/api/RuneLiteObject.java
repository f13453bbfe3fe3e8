// Stand-in for the host game client's API (no registry serves it): plain in-memory behaviour.
package net.runelite.api;

import net.runelite.api.coords.LocalPoint;

/** A model the client draws at a location while active. */
public class RuneLiteObject
{
	private Model model;
	private boolean active;
	private LocalPoint location;
	private int z, orientation;

	public Model getModel() { return model; }
	public void setModel(Model model) { this.model = model; }
	public boolean isActive() { return active; }
	public void setActive(boolean active) { this.active = active; }
	public LocalPoint getLocation() { return location; }
	/**
	 * The plane is ignored in this stub; the client keeps it with the location.
	 */
	public void setLocation(LocalPoint location, int plane)
	{
		this.location = location;
	}
	public int getZ() { return z; }
	public void setZ(int z) { this.z = z; }
	public int getOrientation() { return orientation; }
	public void setOrientation(int orientation) { this.orientation = orientation; }
}
