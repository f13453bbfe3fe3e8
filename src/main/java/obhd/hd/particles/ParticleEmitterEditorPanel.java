package obhd.hd.particles;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;

import net.runelite.client.ui.ColorScheme;
import net.runelite.client.ui.PluginPanel;

/**
 * Side panel for the in-world emitter editor. Every widget shows PLAIN-ENGLISH
 * units. Each maps directly to a {@link ParticleEmitterType} field of the
 * selected emitter; changing one applies live and debounce-saves the emitters.
 */
public class ParticleEmitterEditorPanel extends PluginPanel
{
    /**
     * The emitter being edited. Starts at 0 and changes through the id spinner,
     * the library &lt; / &gt; buttons, the gallery or a newly created preset emitter.
     */
    private int emitterId = 0;
    /** True while we are programmatically filling the sliders (suppresses apply). */
    private boolean loading;

    private final Timer saveDebounce;
    private final JPanel fieldHost = new JPanel();   // slider block under the header
    private final JLabel header = new JLabel();

    // Direction (degrees of 16384-cone)
    private JSlider yawBase, yawRange, pitchBase, pitchRange;
    // Speed
    private JSlider speedMin, speedMax, endSpeed, speedRamp;
    // Size (ints shown as units)
    private JSlider sizeMin, sizeMax, endSize, sizeRamp;
    // Lifespan + population
    private JSlider lifeMin, lifeMax, rateMin, rateMax, burst;
    // Colour
    private JSlider colourPhase, alphaFade, startAlpha, endAlpha;
    // Forces + look
    private JSlider gravity, windX, windZ, clump, scale, surfaceOffset, liftY, timeScale;
    private JComboBox<String> shape, blend;
    private JButton startCol, midCol, endCol, flipBtn;
    private int startRgb = 0xFFFFFF, midRgb = 0xFFFFFF, endRgb = 0xFFFFFF;
    private boolean flip;

    /** Owner editor; told which emitter the place tool should spawn. */
    private final ParticleItemEditor itemEditor;

    // Panel widths are tight here
    private static final int W = 185;
    private JPanel currentSection; // the section content is added into, or fieldHost

    public ParticleEmitterEditorPanel(ParticleItemEditor itemEditor)
    {
        this.itemEditor = itemEditor;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(8, 6, 8, 6));

        JLabel idLbl = leftLabel("Library:");
        add(idLbl);
        // Library filter used by the < / > buttons
        JComboBox<String> catCombo = new JComboBox<>(new String[]{"All", "667 stock", "Custom", "RS3"});
        catCombo.setAlignmentX(LEFT_ALIGNMENT);
        catCombo.setMaximumSize(new Dimension(W, 26));
        add(catCombo);

        JSpinner idSpin = new JSpinner(new SpinnerNumberModel(emitterId, 0, 999999, 1));
        JPanel idRow = new JPanel(new BorderLayout(4, 0));
        idRow.setAlignmentX(LEFT_ALIGNMENT);
        idRow.setMaximumSize(new Dimension(W, 26));
        idRow.add(idSpin, BorderLayout.CENTER);
        JButton prev = new JButton("<");

        JButton next = new JButton(">");
        prev.setToolTipText("Previous emitter in the selected library");
        next.setToolTipText("Next emitter in the selected library");
        JPanel nav = new JPanel(new GridLayout(1, 2, 2, 0));
        nav.add(prev);
        nav.add(next);
        idRow.add(nav, BorderLayout.EAST);

        // Populated + colour-coded live, so the library the emitter belongs to is visible at a glance
        JLabel catLbl = new JLabel(ParticleModelPanel.categoryOf(emitterId));
        catLbl.setForeground(ParticleModelPanel.libColourOf(emitterId));
        catLbl.setAlignmentX(LEFT_ALIGNMENT);
        // Where the emitter comes from, if known. Shown directly under the library.
        JLabel fromLbl = new JLabel(" ");
        fromLbl.setForeground(java.awt.Color.LIGHT_GRAY);
        fromLbl.setAlignmentX(LEFT_ALIGNMENT);
        fromLbl.setMaximumSize(new Dimension(W, 30));

        // Refresh the "From: ..." line whenever the selected emitter changes
        Runnable updateFrom = () -> {
            String use = ParticleConfigs.labelFor(emitterId);
            fromLbl.setText(use != null
                ? "<html><body style='width:170px'>From: " + use + "</body></html>"
                : " ");
        };

        // Selecting an id loads that emitter into the editor
        idSpin.addChangeListener(e -> {
            // The spinner is the single entry point for changing the emitter. The buttons, the
            // gallery and New all set it, so this code runs for every switch.
            emitterId = (Integer) idSpin.getValue();
            ParticleTuning.testEmitterId = emitterId;
            // itemEditor may be null. In that case only the editor panel and ParticleTuning follow
            // the selection.
            if (itemEditor != null) itemEditor.setPlaceEmitter(emitterId); // place tool spawns this emitter
            catLbl.setText(ParticleModelPanel.categoryOf(emitterId));
            catLbl.setForeground(ParticleModelPanel.libColourOf(emitterId));
            updateFrom.run();
            loadEmitter();
        });
        add(idRow);
        add(catLbl);
        add(fromLbl);
        updateFrom.run();

        // step to the next/previous emitter that EXISTS in the selected library
        java.util.function.IntConsumer step = (dir) -> {
            ParticleConfigs c = ParticleFx.getConfigs();
            if (c == null) return;
            int[] range = ParticleModelPanel.catRange((String) catCombo.getSelectedItem());
            java.util.TreeSet<Integer> ids = new java.util.TreeSet<>();
            // The key set is read under the map's own lock and copied into a sorted set, so the
            // search happens outside the lock.
            synchronized (c.emitters)
            {
                for (int id : c.emitters.keySet())
                    if (id >= range[0] && id < range[1]) ids.add(id);
            }
            // If the library has no loaded emitters, nothing is selected.
            if (ids.isEmpty()) return;
            int cur = (Integer) idSpin.getValue();
            Integer nextId = dir > 0 ? ids.higher(cur) : ids.lower(cur);
            if (nextId == null) nextId = dir > 0 ? ids.first() : ids.last(); // wrap
            // Setting the spinner fires its listener, which loads the emitter and updates the
            // labels.
            idSpin.setValue(nextId);
        };
        prev.addActionListener(e -> step.accept(-1));
        next.addActionListener(e -> step.accept(1));
        // When switching library, jump to its next emitter if the current one lies outside its range.
        catCombo.addActionListener(e -> {
            int[] range = ParticleModelPanel.catRange((String) catCombo.getSelectedItem());
            // Switching library moves the selection only when the current emitter falls outside
            // the new range.
            if (emitterId < range[0] || emitterId >= range[1]) step.accept(1);
        });

        // Visual gallery for browsing and choosing emitters
        JButton galleryBtn = new JButton("Gallery (previews)...");
        galleryBtn.setAlignmentX(LEFT_ALIGNMENT);
        galleryBtn.setMaximumSize(new Dimension(W, 26));
        galleryBtn.addActionListener(e -> ParticleGalleryDialog.open(idSpin::setValue));
        add(galleryBtn);

        // Create an emitter from a preset, jump straight in and tune it
        JPanel newRow = new JPanel(new BorderLayout(4, 0));
        newRow.setAlignmentX(LEFT_ALIGNMENT);
        newRow.setMaximumSize(new Dimension(W, 26));
        JComboBox<String> presetCombo = new JComboBox<>(ParticleConfigs.PRESETS);
        newRow.add(presetCombo, BorderLayout.CENTER);
        JButton newBtn = new JButton("New");
        newBtn.setToolTipText("Creates a new custom emitter from this preset and selects it");
        newBtn.addActionListener(e -> {
            ParticleConfigs c = ParticleFx.getConfigs();
            if (c == null) return; // configs not loaded yet
            int newId = c.createFromPreset((String) presetCombo.getSelectedItem());
            // The new id goes through the spinner, so it gets the same loading path as any other
            // selection.
            idSpin.setValue(newId); // spinner -> listener loads + colours it
        });
        newRow.add(newBtn, BorderLayout.EAST);
        add(newRow);

        JButton resetBtn = new JButton("Reset this emitter to original");
        resetBtn.setToolTipText("Discards edits and restores the emitter's authentic 667/RS3 values");
        resetBtn.setAlignmentX(LEFT_ALIGNMENT);
        resetBtn.setMaximumSize(new Dimension(W, 26));
        resetBtn.addActionListener(e -> {
            ParticleConfigs c = ParticleFx.getConfigs(); if (c == null) return;
            // Controls are reloaded only when the reset succeeds, so they show the restored
            // values.
            if (c.resetToStock(emitterId)) { loadEmitter(); resetBtn.setText("Reset!"); }
            else resetBtn.setText("No original (custom emitter)");
            // A one-shot timer that puts the button text back after 1.4 s. It stops itself from
            // its own action.
            new Timer(1400, ev -> { resetBtn.setText("Reset this emitter to original"); ((Timer)ev.getSource()).stop(); }).start();
        });
        add(resetBtn);

        header.setForeground(java.awt.Color.WHITE);
        header.setAlignmentX(LEFT_ALIGNMENT);
        header.setMaximumSize(new Dimension(W, 40));
        add(header);

        fieldHost.setLayout(new BoxLayout(fieldHost, BoxLayout.Y_AXIS));
        fieldHost.setAlignmentX(LEFT_ALIGNMENT);
        add(fieldHost);

        // Fires once, 150 ms after the last apply. It reads emitterId at fire time, so switching
        // emitters inside that window refreshes the newly selected id.
        saveDebounce = new Timer(150, e -> {
            ParticleConfigs c = ParticleFx.getConfigs();
            if (c != null) c.saveEmitters();
            // ask live effects using this emitter to refresh
            ParticleFx.requestRefresh(emitterId);
        });
        saveDebounce.setRepeats(false);

        buildFields();
        loadEmitter();
    }

    /**
     * Rows go into the section that was opened most recently, or straight into fieldHost before
     * the first section.
     */
    private JPanel target() { return currentSection != null ? currentSection : fieldHost; }

    private void buildFields()
    {
        // This clears earlier rows and resets the current section, so a rebuild starts from the
        // top.
        fieldHost.removeAll();
        currentSection = null;
        section("Direction (degrees)");
        // Direction gizmo
        target().add(new DirectionGizmoWidget());
        yawBase = degRow("Aim left/right");
        yawRange = degRow("Spread left/right");
        pitchBase = degRow("Aim up/down");
        pitchRange = degRow("Spread up/down");
        // Reverse direction toggle
        JPanel flipRow = new JPanel(new BorderLayout());
        flipRow.setAlignmentX(LEFT_ALIGNMENT);
        flipRow.setMaximumSize(new Dimension(W, 26));
        flipBtn = new JButton("Reverse direction");   // toggle colours ORANGE when on (brand)
        // Flipping the toggle updates the record right away through apply. It is compared against
        // snapFlip there.
        flipBtn.addActionListener(e -> { flip = !flip; flipBtn.setBackground(flip ? ColorScheme.BRAND_ORANGE : null); apply(); });
        flipRow.add(flipBtn, BorderLayout.CENTER);
        target().add(flipRow);

        section("Speed");
        timeScale = row("Overall speed % (slow-mo)", 5, 300);
        speedMin = row("Speed slowest", 0, 100);
        speedMax = row("Speed fastest", 0, 100);
        endSpeed = row("Speed at end", 0, 100);
        speedRamp = row("Speed change %", 0, 100);

        section("Size");
        scale = row("Overall scale %", 10, 400);
        sizeMin = row("Size smallest", 0, 300);
        sizeMax = row("Size biggest", 0, 300);
        endSize = row("Size at end", 0, 300);
        sizeRamp = row("Size change %", 0, 100);
        clump = row("Bunch into ball", 0, 100);
        surfaceOffset = row("Behind/front (-=behind)", -150, 150);
        // liftY: vertical slide of the effect (negative = down)
        liftY = row("Slide up/down (+=up)", -150, 150);

        section("Timing & amount");
        lifeMin = row("Lifespan short", 1, 300);
        lifeMax = row("Lifespan long", 1, 300);
        rateMin = row("How many min", 0, 2000);
        rateMax = row("How many max", 0, 2000);
        burst = row("Initial puff", 0, 500);

        section("Colour");
        startCol = colourBtn("Colour when spawned", c -> startRgb = c);
        midCol = colourBtn("Colour it fades to", c -> midRgb = c);
        endCol = colourBtn("Colour (2nd random)", c -> endRgb = c);
        startAlpha = row("Start opacity", 0, 255);
        endAlpha = row("End opacity", 0, 255);
        colourPhase = row("Colour fade %", 0, 100);
        alphaFade = row("Fade-out %", 0, 100);

        section("Movement forces");
        gravity = row("Fall speed", -200, 200);
        windX = row("Wind sideways", -200, 200);
        windZ = row("Wind fwd/back", -200, 200);

        section("Shape");
        shape = new JComboBox<>(new String[]{"glow", "snowflake", "star", "spark", "ring", "smoke"});
        shape.addActionListener(e -> apply());
        shape.setMaximumSize(new Dimension(W, 26));
        shape.setAlignmentX(LEFT_ALIGNMENT);
        target().add(shape);
        target().add(leftLabel("Blend mode:"));
        blend = new JComboBox<>(new String[]{
            "Auto (black shows itself)",
            "Additive (glow)",
            "Normal (shows black)"});
        blend.addActionListener(e -> apply());
        blend.setMaximumSize(new Dimension(W, 26));
        blend.setAlignmentX(LEFT_ALIGNMENT);
        target().add(blend);
    }

    private JLabel leftLabel(String text)
    {
        JLabel l = new JLabel(text);
        l.setForeground(java.awt.Color.LIGHT_GRAY);
        l.setAlignmentX(LEFT_ALIGNMENT);
        l.setMaximumSize(new Dimension(W, 18));
        return l;
    }

    private void section(String title)
    {
        currentSection = ParticleUi.box(fieldHost, title);
    }

    /** A compact "Label  [slider] [number]" row that applies live and saves. */
    private JSlider row(String name, int min, int max)
    {
        JPanel p = new JPanel(new BorderLayout(4, 0));
        p.setAlignmentX(LEFT_ALIGNMENT);
        p.setMaximumSize(new Dimension(W, 44));
        JLabel l = new JLabel(name);
        l.setForeground(java.awt.Color.LIGHT_GRAY);
        JSlider s = new JSlider(min, max, min);
        // Dedicated numeric entry: type an exact value, drag for fine adjustment.
        // commitsOnValidEdit makes typing live-update instead of only on Enter/focus-loss, so there's no stale value.
        JSpinner box = new JSpinner(new SpinnerNumberModel(min, min, max, 1));
        box.setPreferredSize(new Dimension(56, 22));
        javax.swing.JComponent ed = box.getEditor();
        if (ed instanceof JSpinner.DefaultEditor)
        {
            javax.swing.JFormattedTextField ftf = ((JSpinner.DefaultEditor) ed).getTextField();
            // This applies only when the spinner uses the default editor and formatter. Otherwise
            // typed values commit on Enter or when focus is lost.
            if (ftf.getFormatter() instanceof javax.swing.text.DefaultFormatter)
                ((javax.swing.text.DefaultFormatter) ftf.getFormatter()).setCommitsOnValidEdit(true);
        }
        // Each change listener sets the other control, which would fire its own listener in turn.
        // The shared flag breaks that cycle so apply runs once per user change.
        boolean[] guard = { false }; // keep the slider and the box in sync without feedback loops
        s.addChangeListener(e -> {
            if (guard[0]) return; guard[0] = true; box.setValue(s.getValue()); guard[0] = false;
            l.setText(name); apply(); // keep the plain label
        });
        box.addChangeListener(e -> {
            if (guard[0]) return; guard[0] = true; s.setValue((Integer) box.getValue()); guard[0] = false;
            apply();
        });
        p.add(l, BorderLayout.NORTH);
        p.add(s, BorderLayout.CENTER);
        p.add(box, BorderLayout.EAST);
        target().add(p);
        return s;
    }

    /** Convenience: a DEGREES row. Maps to the engine's 16384-cone units internally. */
    private JSlider degRow(String name)
    {
        return row(name, 0, 360);
    }

    private JButton colourBtn(String name, java.util.function.IntConsumer setter)
    {
        JButton b = new JButton(name);
        b.setAlignmentX(LEFT_ALIGNMENT);
        b.setMaximumSize(new Dimension(W, 26));
        b.addActionListener(e -> {
            java.awt.Color c = javax.swing.JColorChooser.showDialog(this, name, b.getBackground());
            // The alpha is dropped here because opacity comes from its own slider.
            if (c != null) { setter.accept(c.getRGB() & 0xFFFFFF); b.setBackground(c); apply(); }
        });
        target().add(b);
        return b;
    }

    // --- load / apply ----------------------------------------------------

    private void loadEmitter()
    {
        ParticleEmitterType t = ParticleFx.getEmitterType(emitterId);
        // An unknown id leaves the controls and the snapshot as they were. apply also stops for
        // the same id, because the emitter type is null.
        if (t == null)
        {
            header.setText("<html><body style='width:195px'>Emitter " + emitterId
                + " not loaded yet. Log in with 117 HD Particles on.</body></html>");
            return;
        }
        header.setText("Editing emitter " + emitterId);
        loading = true;

        yawBase.setValue(unitsToDeg(t.coneYawBase));
        yawRange.setValue(unitsToDeg(t.coneYawRange));
        pitchBase.setValue(unitsToDeg(t.conePitchBase));
        pitchRange.setValue(unitsToDeg(t.conePitchRange));
        flip = t.flipDir != 0;
        flipBtn.setBackground(flip ? ColorScheme.BRAND_ORANGE : null);
        // The speed fields are divided by 1048576 here and multiplied by the same factor in apply.
        // Any remainder below one step is lost if the slider is moved.
        speedMin.setValue(t.speedMin / 1048576);
        speedMax.setValue(t.speedMax / 1048576);
        // Negative end values are shown as 0 because the slider minimum is 0.
        endSpeed.setValue(Math.max(0, t.endSpeed / 1048576));
        speedRamp.setValue(t.speedRampPct);
        // Size uses a factor of 16384. Example: 32768 is shown as 2.
        sizeMin.setValue(t.sizeMin / 16384);
        sizeMax.setValue(t.sizeMax / 16384);
        endSize.setValue(Math.max(0, t.endSize / 16384));
        sizeRamp.setValue(t.sizeRampPct);
        lifeMin.setValue(t.lifeMin);
        lifeMax.setValue(t.lifeMax);
        rateMin.setValue(t.rateMin);
        rateMax.setValue(t.rateMax);
        burst.setValue(t.burst);
        startRgb = t.colourMinArgb & 0xFFFFFF;
        endRgb = t.colourMaxArgb & 0xFFFFFF;
        // If the emitter has no colour target, the middle button shows the max colour, so the
        // middle and end swatches match.
        midRgb = (t.hasColourTarget ? t.colourTargetArgb : t.colourMaxArgb) & 0xFFFFFF;
        startCol.setBackground(new java.awt.Color(startRgb));
        midCol.setBackground(new java.awt.Color(midRgb));
        endCol.setBackground(new java.awt.Color(endRgb));
        // >>> rather than >> keeps the alpha in 0..255 when the top bit of the ARGB is set.
        startAlpha.setValue(t.colourMinArgb >>> 24);
        endAlpha.setValue((t.hasColourTarget ? t.colourTargetArgb : t.colourMaxArgb) >>> 24);
        colourPhase.setValue(t.colourPhasePct);
        alphaFade.setValue(t.alphaFadePct);
        gravity.setValue((int) t.gravity);
        windX.setValue((int) t.windX);
        windZ.setValue((int) t.windZ);
        clump.setValue(t.clump);
        // Without this fallback, a value of 0 would sit below the slider minimum of 10, and the
        // slider would show its minimum instead of 100%.
        scale.setValue(t.scale <= 0 ? 100 : t.scale);   // 0 / negative -> fallback 100 (prevents snap-to-min)
        timeScale.setValue(t.timeScale <= 0 ? 100 : t.timeScale); // absent -> 100
        // Values are clamped to the slider range before they are set, because JSlider would
        // otherwise pin them to an edge.
        surfaceOffset.setValue(Math.max(-150, Math.min(150, t.surfaceOffset))); // a surfaceOffset outside ±150 would snap to the slider min (loses the value)
        liftY.setValue(Math.max(-150, Math.min(150, t.liftY)));                 // clamp to the slider range
        // Indexes follow the order of the combo-box items. Out-of-range sprite or blend values are
        // clamped, so selectedIndex is never invalid.
        shape.setSelectedIndex(Math.max(0, Math.min(5, t.sprite))); // clamp to the available shapes
        blend.setSelectedIndex(Math.max(0, Math.min(2, t.blendMode)));

        // The snapshot must be taken while loading is still true, and after every control has been
        // set, so that the baseline equals what was just shown.
        snapshot();
        loading = false;
    }

    // Snapshot of the loaded or last written values. Apply writes a field only when its control differs
    // from this, so we never overwrite a value with the control's starting position.
    private final java.util.Map<Object, Integer> snap = new java.util.HashMap<>();
    private boolean snapFlip;

    private void snapshot()
    {
        for (JSlider s : new JSlider[]{ yawBase, yawRange, pitchBase, pitchRange,
            speedMin, speedMax, endSpeed, speedRamp, sizeMin, sizeMax, endSize, sizeRamp,
            lifeMin, lifeMax, rateMin, rateMax, burst, startAlpha, endAlpha, colourPhase,
            alphaFade, gravity, windX, windZ, clump, scale, timeScale, surfaceOffset, liftY })
            snap.put(s, s.getValue());
        snap.put(shape, shape.getSelectedIndex());
        snap.put(blend, blend.getSelectedIndex());
        snap.put("startRgb", startRgb);
        snap.put("midRgb", midRgb);
        snap.put("endRgb", endRgb);
        snapFlip = flip;
    }

    /**
     * Unset snapshot entries count as moved, so every control is written if apply runs before any
     * emitter has loaded. The Integer is unboxed against the int, so the comparison is by value
     * and not by identity.
     */
    private boolean moved(JSlider s) { Integer v = snap.get(s); return v == null || v != s.getValue(); }
    private boolean movedCombo(JComboBox<?> c) { Integer v = snap.get(c); return v == null || v != c.getSelectedIndex(); }
    private boolean movedRgb(String k, int cur) { Integer v = snap.get(k); return v == null || v != cur; }

    /** Push the current slider values into the emitter record and schedule a save.
     * A field is written ONLY when the user actually moved its control off the value it was loaded with or last written,
     * so simply switching emitters never picks up the generic widget defaults. */
    private void apply()
    {
        // loadEmitter sets every slider, and each setValue fires the row listeners. Without this
        // guard, loading would write the half-filled controls back into the record.
        if (loading) return;
        ParticleEmitterType t = ParticleFx.getEmitterType(emitterId);
        if (t == null) return;
        if (moved(yawBase)) t.coneYawBase = degToUnits(yawBase.getValue());
        if (moved(yawRange)) t.coneYawRange = degToUnits(yawRange.getValue());
        if (moved(pitchBase)) t.conePitchBase = degToUnits(pitchBase.getValue());
        if (moved(pitchRange)) t.conePitchRange = degToUnits(pitchRange.getValue());
        if (flip != snapFlip) t.flipDir = flip ? 1 : 0;
        if (moved(speedMin)) t.speedMin = speedMin.getValue() * 1048576;
        if (moved(speedMax)) t.speedMax = speedMax.getValue() * 1048576;
        if (moved(endSpeed)) t.endSpeed = endSpeed.getValue() * 1048576;
        if (moved(speedRamp)) t.speedRampPct = speedRamp.getValue();
        if (moved(sizeMin)) t.sizeMin = sizeMin.getValue() * 16384;
        if (moved(sizeMax)) t.sizeMax = sizeMax.getValue() * 16384;
        if (moved(endSize)) t.endSize = endSize.getValue() * 16384;
        if (moved(sizeRamp)) t.sizeRampPct = sizeRamp.getValue();
        if (moved(lifeMin)) t.lifeMin = lifeMin.getValue();
        if (moved(lifeMax)) t.lifeMax = lifeMax.getValue();
        if (moved(rateMin)) t.rateMin = rateMin.getValue();
        if (moved(rateMax)) t.rateMax = rateMax.getValue();
        if (moved(burst)) t.burst = burst.getValue();
        // The alpha and the RGB colour are combined into one "#AARRGGBB" string. Either one
        // changing rewrites the whole value.
        if (moved(startAlpha) || movedRgb("startRgb", startRgb)) t.colourStart = argb(startAlpha.getValue(), startRgb);
        if (moved(endAlpha) || movedRgb("endRgb", endRgb)) t.colourEnd = argb(endAlpha.getValue(), endRgb);
        // The middle of the 3-colour fade is maintained through the "colourMid".
        if (moved(endAlpha) || movedRgb("midRgb", midRgb)) t.colourMid = argb(endAlpha.getValue(), midRgb);
        if (moved(colourPhase)) t.colourPhasePct = colourPhase.getValue();
        if (moved(alphaFade)) t.alphaFadePct = alphaFade.getValue();
        if (moved(gravity)) t.gravity = gravity.getValue();
        if (moved(windX)) t.windX = windX.getValue();
        if (moved(windZ)) t.windZ = windZ.getValue();
        if (moved(clump)) t.clump = clump.getValue();
        if (moved(scale)) t.scale = scale.getValue();
        if (moved(timeScale)) t.timeScale = timeScale.getValue();
        if (moved(surfaceOffset)) t.surfaceOffset = surfaceOffset.getValue();
        if (moved(liftY)) t.liftY = liftY.getValue();
        if (movedCombo(shape)) t.sprite = shape.getSelectedIndex();
        if (movedCombo(blend)) t.blendMode = blend.getSelectedIndex();
        // What was just written is the new baseline, so moving a control back is written too.
        snapshot();
        // Runs after every write so that values computed from the edited fields stay current
        // before the debounced save.
        t.derive();
        // restart rather than start, so a drag that fires many changes produces one save 150 ms
        // after the last one.
        saveDebounce.restart();
    }

    /**
     * Example: a = 128 and rgb = 0xFF8000 give "#80FF8000". The RGB is masked to 24 bits so that
     * stray high bits cannot reach the alpha byte.
     */
    private static String argb(int a, int rgb) { return String.format("#%08X", (a << 24) | (rgb & 0xFFFFFF)); }
    /**
     * One full turn is 16384 units. Example: 4096 units becomes 90 degrees.
     */
    private static int unitsToDeg(int u) { return (int) Math.round(u * 360.0 / 16384.0); }
    /**
     * Example: 90 degrees becomes 4096 units. Whole degrees do not map exactly, so a load followed
     * by a save can shift a value by a few units. It only does so when the slider was actually
     * moved.
     */
    private static int degToUnits(int d) { return (int) Math.round(d * 16384.0 / 360.0); }
}
