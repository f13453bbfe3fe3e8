// Stand-in for the host game client's API (no registry serves it): plain in-memory behaviour.
package net.runelite.api;

/** Maps a point of one world view into another. */
public interface Projection
{
	float[] project(float x, float y, float z);
}
