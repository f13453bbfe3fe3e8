// Stand-in for the host game client's UI types (no registry serves them): plain Swing.
package net.runelite.client.ui.components.materialtabs;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.BooleanSupplier;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/** A clickable tab title; selecting it shows its content in the group's display. */
public class MaterialTab extends JLabel
{
	private final JComponent content;
	private BooleanSupplier onSelectEvent;

	public MaterialTab(String text, MaterialTabGroup group, JComponent content)
	{
		super(text, SwingConstants.CENTER);
		this.content = content;
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				group.select(MaterialTab.this);
			}
		});
	}

	public JComponent getContent()
	{
		return content;
	}

	/** Run before the switch; returning false cancels it. */
	public void setOnSelectEvent(BooleanSupplier onSelectEvent)
	{
		this.onSelectEvent = onSelectEvent;
	}

	boolean runOnSelect()
	{
		return onSelectEvent == null || onSelectEvent.getAsBoolean();
	}
}
