package obhd.hd.particles;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.runelite.client.ui.ColorScheme;

/**
 * The Model tab: find an item or model, show it in the world at the player's tile, adjust how it
 * is shown, and attach the selected emitter to its faces or points. Also holds the emitter
 * library helpers the editors share (667 stock 0-9999, Custom 10000-99999, RS3 100000 and up).
 */
public class ParticleModelPanel extends JPanel
{
	/**
	 * These names are what categoryOf returns and what catRange matches, so a renamed one makes
	 * catRange treat it as "All".
	 */
	static final String STOCK = "667 stock", CUSTOM = "Custom", RS3 = "RS3";

	private final ParticleItemEditor itemEditor;
	private final JLabel status = ParticleUi.label(" ");
	/**
	 * Polls the editor every 500 ms on the Swing event thread until shutdown stops it.
	 */
	private final Timer statusTimer;
	/** The editor state the status line last showed; null while nothing is shown. */
	private String shownState;

	public ParticleModelPanel(ParticleItemEditor itemEditor)
	{
		this.itemEditor = itemEditor;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBackground(ColorScheme.DARK_GRAY_COLOR);

		// item search and preview
		JPanel find = ParticleUi.box(this, "Item / Model");
		JTextField query = new JTextField();
		JButton search = new JButton("Search items");
		DefaultListModel<String> results = new DefaultListModel<>();
		JList<String> resultList = new JList<>(results);
		// Parallel to the results list: entry i of the list is resultIds.get(i). Both are only
		// replaced together.
		List<int[]> resultIds = new ArrayList<>();
		search.addActionListener(e -> itemEditor.searchItems(query.getText(), (ids, labels) ->
			SwingUtilities.invokeLater(() ->
			{
				resultIds.clear();
				resultIds.addAll(ids);
				results.clear();
				labels.forEach(results::addElement);
				status.setText(ids.size() + " items found");
			})));
		// Enter in the field runs the same search as the button.
		query.addActionListener(e -> search.doClick());
		JButton showItem = new JButton("Show selected item");
		showItem.addActionListener(e ->
		{
			int i = resultList.getSelectedIndex();
			// No selection gives -1. Only the first int of the entry is used.
			if (i >= 0 && i < resultIds.size()) itemEditor.showItem(resultIds.get(i)[0]);
		});
		JSpinner modelId = new JSpinner(new SpinnerNumberModel(0, 0, 999999, 1));
		JButton showModel = new JButton("Show model id");
		showModel.addActionListener(e -> itemEditor.show((Integer) modelId.getValue()));
		JButton hide = new JButton("Remove preview");
		hide.addActionListener(e -> itemEditor.hide());
		ParticleUi.row(find, query, 26);
		ParticleUi.row(find, search, 26);
		JScrollPane scroll = new JScrollPane(resultList);
		ParticleUi.row(find, scroll, 120);
		ParticleUi.row(find, showItem, 26);
		ParticleUi.row(find, pair(modelId, showModel), 26);
		ParticleUi.row(find, hide, 26);

		// how the preview is shown
		JPanel view = ParticleUi.box(this, "View");
		view.add(ParticleUi.label("Brightness"));
		JSlider brightness = new JSlider(0, 200, 94);
		brightness.addChangeListener(e ->
		{
			// Only the value where a drag ends is sent, not every step of it.
			if (!brightness.getValueIsAdjusting()) itemEditor.setBrightness(brightness.getValue());
		});
		ParticleUi.row(view, brightness, 26);
		JCheckBox follow = check("Follow player", true, itemEditor::setFollowPlayer);
		JCheckBox hidePlayer = check("Hide player", false, itemEditor::setHidePlayer);
		JCheckBox hideNpcs = check("Hide NPCs", false, itemEditor::setHideNpcs);
		ParticleUi.row(view, follow, 22);
		ParticleUi.row(view, hidePlayer, 22);
		ParticleUi.row(view, hideNpcs, 22);
		ParticleUi.row(view, check("Move / rotate gizmo", true, itemEditor::setGizmoEnabled), 22);
		ParticleUi.row(view, check("Emitter direction gizmo", false, itemEditor::setDirectionMode), 22);
		ParticleUi.row(view, check("Show placement dots", true, itemEditor::setShowPlacementDots), 22);
		JButton toTile = new JButton("Place on clicked tile");
		toTile.addActionListener(e -> itemEditor.armTilePlace());
		ParticleUi.row(view, toTile, 26);

		// attaching the selected emitter
		JPanel attach = ParticleUi.box(this, "Attach Emitter");
		JCheckBox faces = new JCheckBox("Attach to clicked faces");
		JCheckBox points = new JCheckBox("Attach at clicked points");
		// Faces and points are exclusive. setSelected fires no action event, so unticking the
		// other box does not call that box's editor setter.
		faces.addActionListener(e ->
		{
			itemEditor.setPlaceMode(faces.isSelected());
			if (faces.isSelected()) points.setSelected(false);
		});
		points.addActionListener(e ->
		{
			itemEditor.setPointMode(points.isSelected());
			if (points.isSelected()) faces.setSelected(false);
		});
		ParticleUi.row(attach, faces, 22);
		ParticleUi.row(attach, points, 22);
		// The step stays within 1..1000, so fill is never asked for a step of zero.
		JSpinner step = new JSpinner(new SpinnerNumberModel(1, 1, 1000, 1));
		JButton fill = new JButton("Fill every n-th face");
		fill.addActionListener(e -> itemEditor.fillFaces((Integer) step.getValue()));
		ParticleUi.row(attach, pair(step, fill), 26);
		JButton undo = new JButton("Undo");
		undo.addActionListener(e -> itemEditor.undoPlacement());
		JButton clear = new JButton("Clear");
		clear.addActionListener(e -> itemEditor.clearAttachments());
		ParticleUi.row(attach, pair(undo, clear), 26);
		JButton save = new JButton("Save placements");
		save.addActionListener(e ->
		{
			String path = itemEditor.savePlacements();
			// A null path is shown as nothing saved.
			status.setText(path != null ? "Saved " + path : "Nothing to save");
		});
		ParticleUi.row(attach, save, 26);

		status.setForeground(Color.WHITE);
		ParticleUi.row(this, status, 40);

		// The boxes and the status line follow the editor: shown model, orientation and an armed
		// tile placement. A message the user caused stays until that shown state changes.
		statusTimer = new Timer(500, e ->
		{
			follow.setSelected(itemEditor.isFollowPlayer());
			hidePlayer.setSelected(itemEditor.isHidePlayer());
			hideNpcs.setSelected(itemEditor.isHideNpcs());
			String state = itemEditor.getObject() == null ? null : "Model " + itemEditor.getModelId() + ", orientation "
				+ itemEditor.getOrientation() + (itemEditor.isTilePlaceArmed() ? ", click a tile" : "");
			if (!Objects.equals(state, shownState)) status.setText(state == null ? " " : state);
			shownState = state;
		});
		statusTimer.start();
	}

	/**
	 * Call when the panel is discarded; until then the timer keeps polling the editor.
	 */
	public void shutdown()
	{
		statusTimer.stop();
	}

	/**
	 * Puts two components side by side at equal width with a 4 px gap.
	 */
	private static JPanel pair(Component a, Component b)
	{
		JPanel p = new JPanel(new GridLayout(1, 2, 4, 0));
		p.setOpaque(false);
		p.add(a);
		p.add(b);
		return p;
	}

	/**
	 * The action gets the new state, and only on a user click.
	 */
	private static JCheckBox check(String text, boolean on, Consumer<Boolean> action)
	{
		JCheckBox c = new JCheckBox(text, on);
		c.setOpaque(false);
		c.setForeground(Color.WHITE);
		c.addActionListener(e -> action.accept(c.isSelected()));
		return c;
	}

	/** The library an emitter id belongs to. */
	static String categoryOf(int emitterId)
	{
		// 9999 is stock, 10000 and 99999 are Custom, 100000 is RS3. Negative ids fall to stock.
		return emitterId >= 100000 ? RS3 : emitterId >= 10000 ? CUSTOM : STOCK;
	}

	/** A colour per library, so ids from each are told apart at a glance. */
	static Color libColourOf(int emitterId)
	{
		// The constants are compile-time strings, so they can be case labels.
		switch (categoryOf(emitterId))
		{
			case RS3: return new Color(120, 200, 255);
			case CUSTOM: return new Color(140, 230, 120);
			default: return new Color(255, 200, 90);
		}
	}

	/** The half-open id range [from, to) of a library name; "All" and anything else span every id. */
	static int[] catRange(String category)
	{
		if (STOCK.equals(category)) return new int[]{0, 10000};
		if (CUSTOM.equals(category)) return new int[]{10000, 100000};
		// The end is exclusive, so Integer.MAX_VALUE itself lies outside this range and outside
		// "All".
		if (RS3.equals(category)) return new int[]{100000, Integer.MAX_VALUE};
		return new int[]{Integer.MIN_VALUE, Integer.MAX_VALUE};
	}

	/** The id with the start of its label, short enough for a gallery caption. */
	static String shortLabelOf(int emitterId)
	{
		String label = ParticleConfigs.labelFor(emitterId);
		if (label == null || label.isEmpty()) return "#" + emitterId;
		// Labels over 12 chars keep 11 plus an ellipsis: 42 with "Sparkling flame" gives "#42
		// Sparkling f…". A label of exactly 12 is kept whole.
		return "#" + emitterId + " " + (label.length() > 12 ? label.substring(0, 11) + "…" : label);
	}

	/** "#AARRGGBB" to packed ARGB; null or bad text gives the default. */
	static int parseArgb(String hex, int def)
	{
		// Shares the overlay's parser so both read colours alike.
		return CapePreviewOverlay.parseArgb(hex, def);
	}
}
