/*
 * Builds the Particles sidebar panel: a checkbox at the top that sets ParticleTuning.testEnabled,
 * and a tab bar that switches the area below between the Emitter tab, which stacks the emitter and
 * tuning panels, and the Model tab. The chosen tab is stored under "tab" through ParticleUi and
 * restored when the panel is built. Each tab's content sits in a scroller that only scrolls
 * vertically and keeps the content at the sidebar's width.
 */
package obhd.hd.particles;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;

import net.runelite.client.ui.ColorScheme;
import net.runelite.client.ui.PluginPanel;
import net.runelite.client.ui.components.materialtabs.MaterialTab;
import net.runelite.client.ui.components.materialtabs.MaterialTabGroup;

/**
 * The Particles panel: live test switches and a tabbed workspace over the
 * emitter and model editors.
 */
public class ParticleEditorShell extends PluginPanel
{
	public ParticleEditorShell(JPanel emitterPanel, JPanel modelPanel, JPanel tuningPanel)
	{
		// Passing false stops PluginPanel from adding its own scroll wrapper, since each tab
		// brings one from wrap().
		super(false);
		setLayout(new BorderLayout());
		setBackground(ColorScheme.DARK_GRAY_COLOR);

		// the tuning panel sits below the emitter panel on the Emitter tab
		JPanel emitterCombined = new JPanel();
		emitterCombined.setLayout(new BoxLayout(emitterCombined, BoxLayout.Y_AXIS));
		emitterCombined.setBackground(ColorScheme.DARK_GRAY_COLOR);
		// Giving both children the same alignment keeps BoxLayout from shifting either one
		// sideways.
		emitterPanel.setAlignmentX(LEFT_ALIGNMENT);
		tuningPanel.setAlignmentX(LEFT_ALIGNMENT);
		emitterCombined.add(emitterPanel);
		emitterCombined.add(tuningPanel);

		// tabbed workspace for the emitter and model editors
		JPanel display = new JPanel(new BorderLayout());
		// The group shows the selected tab's content inside display.
		MaterialTabGroup tabGroup = new MaterialTabGroup(display);
		tabGroup.setBorder(BorderFactory.createEmptyBorder(6, 6, 4, 6));
		MaterialTab emitterTab = new MaterialTab("Emitter", tabGroup, wrap(emitterCombined));
		MaterialTab modelTab = new MaterialTab("Model", tabGroup, wrap(modelPanel));
		// Returning true lets the selection go ahead after the choice is stored.
		emitterTab.setOnSelectEvent(() -> { ParticleUi.putState("tab", "emitter"); return true; });
		modelTab.setOnSelectEvent(() -> { ParticleUi.putState("tab", "model"); return true; });
		tabGroup.addTab(emitterTab);
		tabGroup.addTab(modelTab);
		// Any stored value other than "model", including the default, opens the Emitter tab.
		tabGroup.select("model".equals(ParticleUi.getState("tab", "emitter")) ? modelTab : emitterTab);

		// live test: spawn the selected emitter on the player
		JPanel top = new JPanel(new BorderLayout());
		top.setBackground(ColorScheme.DARKER_GRAY_COLOR);
		top.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
		JCheckBox test = new JCheckBox("Test emitter at my feet", ParticleTuning.testEnabled);
		test.setBackground(ColorScheme.DARKER_GRAY_COLOR);
		test.setForeground(Color.WHITE);
		test.setToolTipText("Spawns the currently selected emitter on your tile so you can watch it live");
		// The box starts from the current flag and only writes it back; a change to the flag made
		// elsewhere later is not reflected here.
		test.addActionListener(e -> ParticleTuning.testEnabled = test.isSelected());
		top.add(test, BorderLayout.CENTER);

		JPanel north = new JPanel(new BorderLayout());
		north.setBackground(ColorScheme.DARK_GRAY_COLOR);
		north.add(top, BorderLayout.NORTH);
		north.add(tabGroup, BorderLayout.CENTER);
		// The checkbox and tab bar sit at the top, and display fills the remaining centre space.
		add(north, BorderLayout.NORTH);

		add(display, BorderLayout.CENTER);
	}

	/**
	 * Wraps a panel in a vertically scrolling viewport that tracks the panel's width, so
	 * the editors never overflow the sidebar horizontally.
	 */
	private static JScrollPane wrap(JPanel content)
	{
		ScrollHolder holder = new ScrollHolder(content);
		JScrollPane scroll = new JScrollPane(holder);
		// With no horizontal bar and the holder tracking width, content is laid out at the
		// viewport's width.
		scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.getVerticalScrollBar().setUnitIncrement(16);
		scroll.setBorder(BorderFactory.createEmptyBorder());
		return scroll;
	}

	/** Panel that reports Scrollable behaviour: full viewport width, natural height. */
	private static class ScrollHolder extends JPanel
		implements Scrollable
	{
		ScrollHolder(JPanel content)
		{
			super(new BorderLayout());
			setBackground(ColorScheme.DARK_GRAY_COLOR);
			add(content, BorderLayout.NORTH);
		}

		@Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
		/**
		 * Tracking width but not height gives content the viewport's width and its natural height,
		 * so longer editors scroll vertically.
		 */
		@Override public boolean getScrollableTracksViewportWidth() { return true; }
		@Override public boolean getScrollableTracksViewportHeight() { return false; }
		@Override public int getScrollableUnitIncrement(Rectangle r, int o, int d) { return 16; }
		@Override public int getScrollableBlockIncrement(Rectangle r, int o, int d) { return 64; }
	}
}
