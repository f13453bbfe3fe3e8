// Stand-in for the host game client's UI types (no registry serves them): plain Swing.
package net.runelite.client.ui;

import java.awt.Font;

/** The client's fonts, here the JDK's logical sans-serif face. */
public final class FontManager
{
	private static final Font BOLD = new Font(Font.SANS_SERIF, Font.BOLD, 12);
	private static final Font SMALL = new Font(Font.SANS_SERIF, Font.PLAIN, 11);

	private FontManager()
	{
	}

	public static Font getRunescapeBoldFont() { return BOLD; }
	public static Font getRunescapeSmallFont() { return SMALL; }
}
