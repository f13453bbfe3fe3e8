// Stand-in for the host game client's services (no registry serves them): plain working behaviour.
package net.runelite.client.input;

/** A canvas key listener; consuming the event stops it reaching later listeners. */
public interface KeyListener extends java.awt.event.KeyListener
{
}
