// Stand-in for the host game client's API (no registry serves it): plain in-memory behaviour.
package net.runelite.api.events;

public class BeforeRender
{
}
