// Stand-in for the host game client's UI types (no registry serves them): plain Swing.
package net.runelite.client.ui;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.inject.Singleton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * The sidebar: a column of navigation buttons, ordered by priority, and the panel of the selected
 * one. Call on the Swing thread.
 */
@Singleton
public class ClientToolbar
{
	private final JPanel sidebar = new JPanel(new BorderLayout());
	private final JPanel buttons = new JPanel();
	private final List<NavigationButton> navigation = new ArrayList<>();
	private NavigationButton selected;

	public ClientToolbar()
	{
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
		sidebar.add(buttons, BorderLayout.EAST);
	}

	public JPanel getSidebar()
	{
		return sidebar;
	}

	public NavigationButton getSelected()
	{
		return selected;
	}

	public void addNavigation(NavigationButton button)
	{
		// Unlike RuneLite's toolbar, which ignores a button it already holds and posts an event
		// for the client UI to show it, this stub adds a duplicate again, builds the sidebar
		// itself and selects the new button when none is selected.
		navigation.add(button);
		navigation.sort(Comparator.comparingInt(NavigationButton::getPriority));
		rebuild();
		if (selected == null)
		{
			select(button);
		}
	}

	public void removeNavigation(NavigationButton button)
	{
		navigation.remove(button);
		if (selected == button)
		{
			select(null);
		}
		rebuild();
	}

	private void rebuild()
	{
		buttons.removeAll();
		for (NavigationButton nav : navigation)
		{
			JToggleButton b = new JToggleButton(nav.getIcon() != null ? new ImageIcon(nav.getIcon()) : null);
			b.setToolTipText(nav.getTooltip());
			b.setSelected(nav == selected);
			b.addActionListener(e -> select(nav == selected ? null : nav));
			buttons.add(b);
		}
		sidebar.revalidate();
		sidebar.repaint();
	}

	private void select(NavigationButton nav)
	{
		BorderLayout layout = (BorderLayout) sidebar.getLayout();
		if (layout.getLayoutComponent(BorderLayout.CENTER) != null)
		{
			sidebar.remove(layout.getLayoutComponent(BorderLayout.CENTER));
		}
		selected = nav;
		if (nav != null && nav.getPanel() != null)
		{
			sidebar.add(nav.getPanel().getWrappedPanel(), BorderLayout.CENTER);
		}
		rebuild();
	}
}
