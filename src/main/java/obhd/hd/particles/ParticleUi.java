/*
 * Provides shared Swing building blocks for the particle editor panels. box builds a collapsible
 * titled section and returns its inner content panel for the caller to fill, and label, row and
 * cap set alignment and height limits for BoxLayout columns. Each section's open or closed state
 * lives in a Properties object that is loaded from ui.properties in ParticleConfigs.DIR on the
 * first getState call and rewritten in full on every putState.
 */
package obhd.hd.particles;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.runelite.client.ui.ColorScheme;
import net.runelite.client.ui.FontManager;

/**
 * Panel chrome shared by the particle editor tabs: collapsible section boxes
 * (state persists to ui.properties) and labelled rows.
 */
final class ParticleUi {
	static final int W = 185;

	private ParticleUi() {
	}

	/**
	 * Stays null until the first getState call. Both synchronized methods share it through the
	 * class lock.
	 */
	private static Properties uiState;

	static synchronized String getState(String key, String def) {
		if (uiState == null) {
			uiState = new Properties();
			// Any failure to read, such as a missing file, is ignored, leaving empty Properties so
			// every caller gets its default.
			try (InputStream in = Files.newInputStream(ParticleConfigs.DIR.resolve("ui.properties"))) {
				uiState.load(in);
			} catch (Exception ignored) {
			}
		}
		return uiState.getProperty(key, def);
	}

	static synchronized void putState(String key, String value) {
		// Forces the lazy load first, so keys saved earlier survive when the whole file is
		// rewritten below.
		getState("", "");
		uiState.setProperty(key, value);
		// Write failures are ignored; the new value still holds in memory for later getState
		// calls.
		try (OutputStream out = Files.newOutputStream(ParticleConfigs.DIR.resolve("ui.properties"))) {
			uiState.store(out, "particle editor ui state");
		} catch (Exception ignored) {
		}
	}

	/** Adds a collapsible section; returns its content panel (default open). */
	static JPanel box(JPanel parent, String title) {
		return box(parent, title, true);
	}

	/**
	 * Collapsible section defaulting to `startOpen` unless overridden by saved
	 * UI state. Content inset so widgets clear the left border.
	 */
	static JPanel box(JPanel parent, String title, boolean startOpen) {
		// Non-alphanumerics are stripped, so "Performance & Sources" becomes
		// "box.PerformanceSources". Titles that differ only in punctuation or spacing share one
		// saved state.
		String key = "box." + title.replaceAll("[^A-Za-z0-9]", "");
		// A saved value overrides the caller's default. parseBoolean treats anything other than
		// "true" (any case) as closed.
		startOpen = Boolean.parseBoolean(getState(key, String.valueOf(startOpen)));
		JPanel container = new JPanel(new BorderLayout());
		container.setBackground(ColorScheme.DARKER_GRAY_COLOR);
		container.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
		container.setAlignmentX(Component.LEFT_ALIGNMENT);

		JPanel inner = new JPanel(new BorderLayout());
		inner.setBackground(ColorScheme.DARKER_GRAY_COLOR);

		JLabel header = new JLabel((startOpen ? "▾ " : "▸ ") + title);
		header.setFont(FontManager.getRunescapeBoldFont());
		header.setForeground(Color.WHITE);
		header.setBackground(ColorScheme.DARKER_GRAY_HOVER_COLOR);
		header.setOpaque(true);
		header.setBorder(BorderFactory.createEmptyBorder(5, 8, 5, 8));
		header.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		inner.add(header, BorderLayout.NORTH);

		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.setBackground(ColorScheme.DARKER_GRAY_COLOR);
		content.setBorder(BorderFactory.createEmptyBorder(6, 8, 8, 8));
		content.setVisible(startOpen);
		inner.add(content, BorderLayout.CENTER);

		header.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				boolean open = !content.isVisible();
				content.setVisible(open);
				header.setText((open ? "▾ " : "▸ ") + title);
				// Each toggle is saved at once, so the section reopens in the same state the next
				// time the panel is built.
				putState(key, String.valueOf(open));
				container.revalidate();
				container.repaint();
			}
		});

		container.add(inner, BorderLayout.CENTER);
		container.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
		parent.add(container);
		parent.add(Box.createVerticalStrut(2));
		return content;
	}

	static JLabel label(String text) {
		JLabel l = new JLabel(text);
		l.setForeground(ColorScheme.LIGHT_GRAY_COLOR);
		l.setFont(FontManager.getRunescapeSmallFont());
		l.setAlignmentX(Component.LEFT_ALIGNMENT);
		return l;
	}

	/**
	 * Caps the component at the given height so BoxLayout cannot stretch it, then adds a 3-pixel
	 * gap below.
	 */
	static void row(JPanel parent, JComponent c, int height) {
		c.setAlignmentX(Component.LEFT_ALIGNMENT);
		c.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
		parent.add(c);
		parent.add(Box.createVerticalStrut(3));
	}

	static void cap(JComponent c) {
		// Limits the height to the preferred height at the time of the call, so call it after the
		// component's contents are set.
		c.setMaximumSize(new Dimension(Integer.MAX_VALUE, c.getPreferredSize().height));
	}
}
