// Stand-in for the host game client's API (no registry serves it): plain in-memory behaviour.
package net.runelite.api;

/** Anything the scene draws: players and NPCs. */
public interface Renderable
{
}
