// Stand-in for the host game client's API (no registry serves it): plain in-memory behaviour.
package net.runelite.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The chat lines of one message type, oldest first. */
public class ChatLineBuffer
{
	private final List<MessageNode> lines = new CopyOnWriteArrayList<>();

	public List<MessageNode> getLines()
	{
		return lines;
	}

	public void addMessageNode(MessageNode node)
	{
		lines.add(node);
	}

	public void removeMessageNode(MessageNode node)
	{
		lines.remove(node);
	}
}
