// Stand-in for the host game client's UI types (no registry serves them): plain Swing.
package net.runelite.client.ui;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/** A sidebar panel; a wrapped one is shown inside a vertical scroll pane. */
public class PluginPanel extends JPanel
{
	public static final int PANEL_WIDTH = 225;

	private final boolean wrap;

	public PluginPanel()
	{
		this(true);
	}

	public PluginPanel(boolean wrap)
	{
		this.wrap = wrap;
		setBackground(ColorScheme.DARK_GRAY_COLOR);
	}

	/** What the sidebar shows: the panel itself, or the scroll pane around it. */
	public JComponent getWrappedPanel()
	{
		if (!wrap)
		{
			setPreferredSize(new Dimension(PANEL_WIDTH + 15, 0));
			return this;
		}
		JScrollPane scroll = new JScrollPane(this, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setPreferredSize(new Dimension(PANEL_WIDTH + 15, 0));
		return scroll;
	}
}
