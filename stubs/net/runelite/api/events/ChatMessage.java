// Stand-in for the host game client's API (no registry serves it): plain in-memory behaviour.
package net.runelite.api.events;

import net.runelite.api.ChatMessageType;
import net.runelite.api.MessageNode;

/** A chat line has arrived; its node is already in the chat buffer. */
public class ChatMessage
{
	private final MessageNode messageNode;

	public ChatMessage(MessageNode messageNode)
	{
		this.messageNode = messageNode;
	}

	public MessageNode getMessageNode() { return messageNode; }
	public ChatMessageType getType() { return messageNode.getType(); }
	/**
	 * Read live from the node in this stub, unlike the client's event, which holds its own copy of
	 * the message.
	 */
	public String getMessage() { return messageNode.getValue(); }
}
