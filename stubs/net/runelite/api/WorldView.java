// Stand-in for the host game client's API (no registry serves it): plain in-memory behaviour.
package net.runelite.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** One world: its scene, plane, actors and the world entities (with their own sub-worlds) in it. */
public class WorldView
{
	private final int id;
	private int plane;
	private Scene scene;
	private final List<Player> players = new CopyOnWriteArrayList<>();
	private final List<NPC> npcs = new CopyOnWriteArrayList<>();
	private final List<WorldEntity> worldEntities = new CopyOnWriteArrayList<>();
	private Projection mainWorldProjection;

	public WorldView(int id)
	{
		this.id = id;
	}

	public int getId() { return id; }
	public int getPlane() { return plane; }
	public Scene getScene() { return scene; }
	public void setScene(Scene scene) { this.scene = scene; }
	public List<Player> players() { return players; }
	public List<NPC> npcs() { return npcs; }
	public List<WorldEntity> worldEntities() { return worldEntities; }
	public Projection getMainWorldProjection() { return mainWorldProjection; }
	public void setMainWorldProjection(Projection projection) { this.mainWorldProjection = projection; }
}
