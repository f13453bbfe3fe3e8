// Stand-in for the host game client's API (no registry serves it): plain in-memory behaviour.
package net.runelite.api;

/** One chat line: sender name and text. */
public class MessageNode
{
	private static int created;

	private final ChatMessageType type;
	/** Arrival order across every buffer. */
	private final int sequence = created++;
	private String name;
	private String value;

	public MessageNode(ChatMessageType type, String name, String value)
	{
		this.type = type;
		this.name = name;
		this.value = value;
	}

	public ChatMessageType getType() { return type; }
	public int getSequence() { return sequence; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
}
