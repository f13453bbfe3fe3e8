/*
 * Builds a RuneLite side panel whose widgets write straight into the static fields of
 * ParticleTuning and into the weather zones and emitter types fetched from ParticleFx, so a change
 * takes effect with no separate apply step. The constructor lays out five collapsible sections
 * through ParticleUi.box and wires each checkbox, button and slider to a lambda. The slider and
 * logSlider helpers convert an integer slider position into a float before passing it to a
 * callback. A Swing Timer calls refreshStats every 500 ms to redraw the live counters, and
 * shutdown must be called to stop it; weatherZone and tileZone pick the zone the controls edit,
 * creating one when needed.
 */
package obhd.hd.particles;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.text.DefaultCaret;

import net.runelite.client.ui.ColorScheme;
import net.runelite.client.ui.PluginPanel;

public class ParticleTunerPanel extends PluginPanel {
	private final JTextArea emitterInfo = new JTextArea();
	/**
	 * A single space rather than empty text gives the label a line of height before the first
	 * timer tick fills it.
	 */
	private final JLabel liveStats = new JLabel(" ");
	private final Timer refreshTimer;

	public ParticleTunerPanel() {
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

		JPanel test = ParticleUi.box(content, "Test Emitter (at your feet)");
		// Each checkbox starts from the current ParticleTuning value, so a rebuilt panel shows the
		// state already in effect.
		JCheckBox enabled = new JCheckBox("Spawn test emitter", ParticleTuning.testEnabled);
		enabled.addActionListener(e -> ParticleTuning.testEnabled = enabled.isSelected());
		test.add(left(enabled));
		JLabel usesSel = new JLabel("Tests spawn the emitter selected above.");
		usesSel.setForeground(Color.LIGHT_GRAY);
		test.add(left(usesSel));
		// A divisor of 1 makes the slider position the value itself; for example, the default -100
		// is shown as "-100 units (negative = up)".
		test.add(slider("Height offset", -5000, 5000, ParticleTuning.testHeightOffset, 1f,
				v -> ParticleTuning.testHeightOffset = v.intValue(),
				v -> String.format("%d units (negative = up)", v.intValue())));
		JCheckBox placeClick = new JCheckBox("Place on clicked tiles", ParticleTuning.placeTestOnClick);
		placeClick.setToolTipText("While on, left-clicking a game tile drops the emitter above there " +
				"permanently (the click is consumed, you won't walk). Uses the current id + height.");
		placeClick.addActionListener(e -> ParticleTuning.placeTestOnClick = placeClick.isSelected());
		test.add(left(placeClick));
		JCheckBox hideMe = new JCheckBox("Hide my player", ParticleTuning.forceHidePlayer);
		hideMe.setToolTipText("Hides your character so the test emitter is easy to see - works any time");
		// Both flags are set from the same checkbox so that suppressLocalPlayer stays a mirror of
		// forceHidePlayer.
		hideMe.addActionListener(e -> {
			ParticleTuning.forceHidePlayer = hideMe.isSelected();
			ParticleTuning.suppressLocalPlayer = hideMe.isSelected();
		});
		test.add(left(hideMe));
		JButton clearSpawns = new JButton("Clear placed emitters");
		clearSpawns.addActionListener(e -> ParticleTuning.tileSpawns.clear());
		test.add(left(clearSpawns));

		JPanel weather = ParticleUi.box(content, "Weather (region snow)", false);
		JLabel wRegions = new JLabel("Zones load from weather.json");
		wRegions.setForeground(Color.LIGHT_GRAY);
		weather.add(left(wRegions));
		JButton snowHere = new JButton("Snow in this region");
		snowHere.setToolTipText("Adds your current region id to the weather zone");
		// This does nothing until the engine reports a region (dbgRegionId >= 0). The
		// LinkedHashSet drops duplicates but keeps the existing order, so adding region 5 to [3,
		// 5] leaves [3, 5] unchanged.
		snowHere.addActionListener(e -> {
			ParticleConfigs.WeatherZone z = weatherZone();
			ParticleEngine eng = ParticleFx.getEngine();
			if (z == null || eng == null || eng.dbgRegionId < 0) {
				return;
			}
			Set<Integer> set = new LinkedHashSet<>();
			if (z.regions != null) {
				for (int r : z.regions) set.add(r);
			}
			set.add(eng.dbgRegionId);
			z.regions = set.stream().mapToInt(Integer::intValue).toArray();
			wRegions.setText("regions: " + Arrays.toString(z.regions));
		});
		weather.add(left(snowHere));
		JButton stopHere = new JButton("Stop snow in this region");
		stopHere.addActionListener(e -> {
			ParticleConfigs.WeatherZone z = weatherZone();
			ParticleEngine eng = ParticleFx.getEngine();
			if (z == null || eng == null || z.regions == null) {
				return;
			}
			// Removes every copy of the current region id; for example, [1, 2, 1] without 1
			// becomes [2].
			z.regions = Arrays.stream(z.regions).filter(r -> r != eng.dbgRegionId).toArray();
			wRegions.setText("regions: " + Arrays.toString(z.regions));
		});
		weather.add(left(stopHere));
		// The weather sliders start from fixed positions (6, 70, 14, 900, 100) rather than from
		// the zone's values. Nothing is written to zone 0 until a slider is moved.
		weather.add(slider("Flake emitter id", 0, 999, 6, 1f,
				v -> {
					ParticleConfigs.WeatherZone z = weatherZone();
					if (z != null) z.emitter = v.intValue();
				},
				v -> String.valueOf(v.intValue())));
		weather.add(slider("Flakes per second", 0, 400, 70, 1f,
				v -> {
					ParticleConfigs.WeatherZone z = weatherZone();
					if (z != null) z.perSecond = v;
				},
				v -> String.format("%d/s", v.intValue())));
		weather.add(slider("Radius", 4, 30, 14, 1f,
				v -> {
					ParticleConfigs.WeatherZone z = weatherZone();
					if (z != null) z.radius = v.intValue();
				},
				v -> String.format("%d tiles", v.intValue())));
		weather.add(slider("Start height", 200, 2500, 900, 1f,
				v -> {
					ParticleConfigs.WeatherZone z = weatherZone();
					if (z != null) z.height = v.intValue();
				},
				v -> String.format("%d units up", v.intValue())));
		// A divisor of 100 maps positions 50..400 to 0.50x..4.00x. The value is stored on the
		// shared emitter type that the zone uses, so every use of that emitter id changes with it.
		weather.add(slider("Flake opacity", 50, 400, 100, 100f,
				v -> {
					ParticleConfigs.WeatherZone z = weatherZone();
					ParticleConfigs cfg = ParticleFx.getConfigs();
					if (z == null || cfg == null) return;
					ParticleEmitterType t = cfg.emitters.get(z.emitter);
					if (t != null) t.alphaBoost = v;
				},
				v -> String.format("%.2fx", v)));
		JCheckBox paintTiles = new JCheckBox("Paint snow tiles (click/drag ground)", ParticleTuning.paintSnowTiles);
		paintTiles.setToolTipText("While on, left-click or DRAG ground tiles to paint the snow area. " +
				"Hold Shift to erase. Painted tiles show as blue outlines; with any painted, this " +
				"zone ONLY snows inside them. Turn off when done so you can walk again.");
		paintTiles.addActionListener(e -> ParticleTuning.paintSnowTiles = paintTiles.isSelected());
		weather.add(left(paintTiles));
		// Position 0 is labelled "single tile"; any other value shows its tile count.
		weather.add(slider("Brush radius", 0, 12, ParticleTuning.snowBrushRadius, 1f,
				v -> ParticleTuning.snowBrushRadius = v.intValue(),
				v -> v.intValue() == 0 ? "single tile" : String.format("%d tiles", v.intValue())));
		JButton clearTiles = new JButton("Clear painted tiles");
		// The lists are emptied but stay non-null, so tileZone still returns the same zone as the
		// tile zone afterwards.
		clearTiles.addActionListener(e -> {
			ParticleConfigs cfg = ParticleFx.getConfigs();
			if (cfg == null) return;
			for (ParticleConfigs.WeatherZone z : cfg.weather) {
				if (z.tiles != null) z.tiles.clear();
			}
		});
		weather.add(left(clearTiles));
		JButton saveWeather = new JButton("Save weather + emitter");
		saveWeather.setToolTipText("Persists weather.json and the flake emitter's opacity boost");
		// Both saves are needed because the opacity slider writes to the emitter config, not to
		// the weather config.
		saveWeather.addActionListener(e -> {
			ParticleConfigs cfg = ParticleFx.getConfigs();
			if (cfg == null) return;
			cfg.saveWeather();
			cfg.saveEmitters();
		});
		weather.add(left(saveWeather));

		JPanel perf = ParticleUi.box(content, "Performance & Sources", false);
		// The upper bound comes from ParticleEngine.MAX_PARTICLES, so the slider cannot go past
		// the engine's own limit.
		perf.add(slider("Max particles", 100, ParticleEngine.MAX_PARTICLES, ParticleTuning.maxParticles, 1f,
				v -> ParticleTuning.maxParticles = v.intValue(),
				v -> String.format("%,d", v.intValue())));
		JCheckBox players = new JCheckBox("Player particles", ParticleTuning.playerParticles);
		players.addActionListener(e -> ParticleTuning.playerParticles = players.isSelected());
		perf.add(left(players));
		JCheckBox npcs = new JCheckBox("NPC particles", ParticleTuning.npcParticles);
		npcs.addActionListener(e -> ParticleTuning.npcParticles = npcs.isSelected());
		perf.add(left(npcs));

		JPanel cal = ParticleUi.box(content, "Calibration (multipliers)", false);
		cal.add(logSlider("Speed scale", ParticleTuning.speedScale, v -> ParticleTuning.speedScale = v));
		cal.add(logSlider("Size scale", ParticleTuning.sizeScale, v -> ParticleTuning.sizeScale = v));
		cal.add(logSlider("Spawn rate scale", ParticleTuning.rateScale, v -> ParticleTuning.rateScale = v));
		cal.add(logSlider("Lifetime scale", ParticleTuning.lifeScale, v -> ParticleTuning.lifeScale = v));
		cal.add(logSlider("Effector/gravity scale", ParticleTuning.effectorScale,
				v -> ParticleTuning.effectorScale = v));
		// Positions 0..300 over 100 give 0.00x..3.00x. The starting position truncates alphaScale
		// * 100 with an int cast.
		cal.add(slider("Alpha scale", 0, 300, (int) (ParticleTuning.alphaScale * 100), 100f,
				v -> ParticleTuning.alphaScale = v,
				v -> String.format("%.2fx", v)));
		JCheckBox freeze = new JCheckBox("Freeze simulation", ParticleTuning.freeze);
		freeze.addActionListener(e -> ParticleTuning.freeze = freeze.isSelected());
		cal.add(left(freeze));
		JCheckBox pause = new JCheckBox("Pause spawning", ParticleTuning.pauseSpawning);
		pause.addActionListener(e -> ParticleTuning.pauseSpawning = pause.isSelected());
		cal.add(left(pause));
		JButton reset = new JButton("Reset all to 1.0");
		reset.addActionListener(e -> ParticleTuning.reset());
		cal.add(left(reset));

		JPanel info = ParticleUi.box(content, "Selected Emitter Config", false);
		liveStats.setForeground(Color.WHITE);
		info.add(left(liveStats));
		emitterInfo.setEditable(false);
		((DefaultCaret) emitterInfo.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		emitterInfo.setLineWrap(true);
		emitterInfo.setWrapStyleWord(true);
		emitterInfo.setBackground(ColorScheme.DARKER_GRAY_COLOR);
		emitterInfo.setForeground(Color.LIGHT_GRAY);
		emitterInfo.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		info.add(emitterInfo);

		// Placing the column at NORTH keeps it at its preferred height instead of stretching it to
		// fill the panel.
		add(content, BorderLayout.NORTH);

		// javax.swing.Timer fires on the event dispatch thread, so refreshStats can update the
		// labels directly.
		refreshTimer = new Timer(500, e -> refreshStats());
		refreshTimer.start();
		updateEmitterInfo();
	}

	/**
	 * Stopping the timer ends the 500 ms callbacks into refreshStats; until then it keeps running.
	 */
	public void shutdown() {
		refreshTimer.stop();
	}

	/**
	 * Starting at -1 makes the first timer tick redraw the config, unless the selected id is
	 * itself -1.
	 */
	private int lastInfoId = -1;

	/**
	 * The zone that holds painted snow tiles. Returns the first zone that has
	 * a tile list, otherwise creates one based on the primary weather zone and
	 * adds it to the config. Returns null when there's no weather config yet.
	 */
	static ParticleConfigs.WeatherZone tileZone() {
		ParticleConfigs cfg = ParticleFx.getConfigs();
		if (cfg == null) {
			return null;
		}
		// Besides returning the primary zone, weatherZone turns cfg.weather into a non-empty
		// ArrayList, so the add below goes to a list that can grow.
		ParticleConfigs.WeatherZone primary = weatherZone();
		if (primary == null) {
			return null;
		}
		// An existing tiles-zone always qualifies
		for (ParticleConfigs.WeatherZone z : cfg.weather) {
			if (z.tiles != null) {
				return z;
			}
		}
		// No tiles zone yet: create one with the primary zone's emitter and height
		ParticleConfigs.WeatherZone z = new ParticleConfigs.WeatherZone();
		z.regions = null;
		z.tiles = new ArrayList<>();
		z.emitter = primary.emitter;
		// Unlike the emitter and height, the rate is not copied from the primary zone; it is a
		// fixed 40 per second.
		z.perSecond = 40f;
		z.height = primary.height;
		cfg.weather.add(z);
		return z;
	}

	/**
	 * The weather zone the slider/region buttons edit. Replaces the list with
	 * an ArrayList copy when it is empty or not already an ArrayList, adding a
	 * default zone if there is none.
	 */
	static ParticleConfigs.WeatherZone weatherZone() {
		ParticleConfigs cfg = ParticleFx.getConfigs();
		if (cfg == null) {
			return null;
		}
		// An empty list, or a list of any type other than ArrayList, is replaced with an ArrayList
		// copy, plus one default zone if it was empty. Code still holding the old list object will
		// not see changes made after the swap.
		if (cfg.weather.isEmpty() || !(cfg.weather instanceof ArrayList)) {
			ArrayList<ParticleConfigs.WeatherZone> list = new ArrayList<>(cfg.weather);
			if (list.isEmpty()) {
				list.add(new ParticleConfigs.WeatherZone());
			}
			cfg.weather = list;
		}
		// Every slider and region button edits index 0, so later zones, including a tile zone
		// added by tileZone, are only reached through tileZone.
		return cfg.weather.get(0);
	}

	private void refreshStats() {
		// The config text is rebuilt only when the selected id changes, not on every 500 ms tick.
		if (ParticleTuning.testEmitterId != lastInfoId) {
			lastInfoId = ParticleTuning.testEmitterId;
			updateEmitterInfo();
		}
		ParticleEngine eng = ParticleFx.getEngine();
		// Anchor status: "-" = no engine, "none" = no height delta known,
		// otherwise the anchor count and the local height delta
		String anchor = eng == null ? "-"
				: eng.dbgLocalHeightDelta == Integer.MIN_VALUE ? "none"
						: eng.dbgAnchorCount + " (dy " + eng.dbgLocalHeightDelta + ")";
		String region = eng == null || eng.dbgRegionId < 0 ? "-" : String.valueOf(eng.dbgRegionId);
		// With two placed emitters this gives, for example: "Live particles: 1,234 / 25,000 |
		// placed: 2 | anchors: 3 (dy -12) | region: 42".
		liveStats.setText(String.format("Live particles: %,d / %,d  |  placed: %d  |  anchors: %s  |  region: %s",
				ParticleFx.getParticleCount(), ParticleTuning.maxParticles, ParticleTuning.tileSpawns.size(),
				anchor, region));
	}

	private void updateEmitterInfo() {
		ParticleEmitterType t = ParticleFx.getEmitterType(ParticleTuning.testEmitterId);
		if (t == null) {
			emitterInfo.setText("No emitter config with id " + ParticleTuning.testEmitterId);
			return;
		}
		// Locale.ROOT keeps '.' as the decimal mark. Seconds are cycles × 0.02, so life 100 shows
		// 2.0s; per-second rate is rate / 64 × 50, so rate 64 shows 50.0/sec.
		emitterInfo.setText(String.format(Locale.ROOT,
				"id: %d%nlife: %d-%d cycles (%.1f-%.1fs)%nrate: %d-%d (%.1f-%.1f/sec)%n" +
				"burst: %d%nspeed: %d - %d%n  -> target %d over %d%%%nsize: %d - %d%n  -> target %d over %d%%%n" +
				"colour min: %s%ncolour max: %s%ncolour target: %s%n  colour %d%% / alpha %d%%%n" +
				"cone: yaw %d+%d pitch %d+%d%ntexture: %d%neffectors: A%s B%s C%s%nclips: ceil %d floor %d, " +
				"collision %s%nduty: active %d / period %d loop %s",
				t.id,
				t.lifeMin, t.lifeMax, t.lifeMin * 0.02, t.lifeMax * 0.02,
				t.rateMin, t.rateMax, t.rateMin / 64.0 * 50.0, t.rateMax / 64.0 * 50.0,
				t.burst,
				t.speedMin, t.speedMax, t.endSpeed, t.speedRampPct,
				t.sizeMin, t.sizeMax, t.endSize, t.sizeRampPct,
				t.colourStart, t.colourEnd, t.colourMid, t.colourPhasePct, t.alphaFadePct,
				t.coneYawBase, t.coneYawRange, t.conePitchBase, t.conePitchRange,
				t.textureId, Arrays.toString(t.effectorsA), Arrays.toString(t.effectorsB),
				Arrays.toString(t.effectorsC), t.ceilingClip, t.floorClip, t.sceneCollision,
				t.dutyActive, t.dutyPeriod, t.dutyLoop));
	}

	/**
	 * Putting the component at WEST in a BorderLayout keeps its preferred width and left-aligns it
	 * inside the BoxLayout column.
	 */
	private static Component left(Component c) {
		JPanel wrap = new JPanel(new BorderLayout());
		wrap.setOpaque(false);
		wrap.add(c, BorderLayout.WEST);
		return wrap;
	}

	/** Logarithmic slider: min 0.01x, max 100x, 1.0x centred. */
	private static JPanel logSlider(String name, float initial, Consumer<Float> onChange) {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);
		panel.setAlignmentX(LEFT_ALIGNMENT);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(2, 0, 0, 0);

		JLabel label = new JLabel(String.format("%s: %.2fx", name, initial));
		panel.add(label, c);

		// The position is round(100 × log10(initial)), so -200..200 covers 0.01x..100x. An initial
		// 1.0 sits at 0, and 2.0 sits at 30, which reads back as 10^0.3 ≈ 1.995 once the slider
		// moves.
		JSlider slider = new JSlider(-200, 200, (int) Math.round(100 * Math.log10(initial)));
		slider.addChangeListener(e -> {
			// The callback fires only on change, so building the panel never writes to the tuning
			// value.
			float v = (float) Math.pow(10, slider.getValue() / 100.0);
			label.setText(String.format("%s: %.2fx", name, v));
			onChange.accept(v);
		});
		c.gridy = 1;
		panel.add(slider, c);
		// Capping the height at the preferred size after both children are added stops BoxLayout
		// from stretching the row vertically.
		panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, panel.getPreferredSize().height));
		return panel;
	}

	private static JPanel slider(String name, int min, int max, int initial, float divisor,
			Consumer<Float> onChange, Function<Float, String> format) {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);
		panel.setAlignmentX(LEFT_ALIGNMENT);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(2, 0, 0, 0);

		JLabel label = new JLabel(String.format("%s: %s", name, format.apply(initial / divisor)));
		panel.add(label, c);

		JSlider slider = new JSlider(min, max, initial);
		slider.addChangeListener(e -> {
			// The integer position is divided by divisor; for example, position 150 with divisor
			// 100 passes 1.5, and "%.2fx" labels it "1.50x".
			float v = slider.getValue() / divisor;
			label.setText(String.format("%s: %s", name, format.apply(v)));
			onChange.accept(v);
		});
		c.gridy = 1;
		panel.add(slider, c);
		panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, panel.getPreferredSize().height));
		return panel;
	}
}
