// Stand-in for the host game client's UI types (no registry serves them): plain Swing.
package net.runelite.client.ui.components.materialtabs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import net.runelite.client.ui.ColorScheme;

/** A row of tabs; the selected tab's content fills the display panel. */
public class MaterialTabGroup extends JPanel
{
	private final JPanel display;
	private final List<MaterialTab> tabs = new ArrayList<>();

	public MaterialTabGroup(JPanel display)
	{
		super(new GridLayout(1, 0, 4, 0));
		this.display = display;
	}

	public void addTab(MaterialTab tab)
	{
		tabs.add(tab);
		add(tab);
	}

	public boolean select(MaterialTab tab)
	{
		if (!tab.runOnSelect())
		{
			return false;
		}
		for (MaterialTab t : tabs)
		{
			t.setForeground(t == tab ? Color.WHITE : ColorScheme.LIGHT_GRAY_COLOR);
			t.setBorder(t == tab ? BorderFactory.createMatteBorder(0, 0, 1, 0, ColorScheme.BRAND_ORANGE) : null);
		}
		display.removeAll();
		display.setLayout(new BorderLayout());
		display.add(tab.getContent(), BorderLayout.CENTER);
		display.revalidate();
		display.repaint();
		return true;
	}
}
