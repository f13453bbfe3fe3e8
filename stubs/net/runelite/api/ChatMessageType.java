// Stand-in for the host game client's API (no registry serves it): plain in-memory behaviour.
package net.runelite.api;

public enum ChatMessageType
{
	GAMEMESSAGE(0),
	PUBLICCHAT(2);

	private final int type;

	ChatMessageType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}
}
