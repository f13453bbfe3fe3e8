/*
 * Shows a non-modal Swing window of emitter ids from the live config set, filtered by the library
 * combo's id range, sorted, and split into pages of PAGE ids. Each id gets a Preview cell with a
 * coloured caption and a tooltip. open keeps at most one displayable instance. The constructor
 * wires the combo and page buttons to refresh and starts a 50 ms Swing timer. refresh rebuilds
 * ids, the page and the grid; tick animates only the previews inside the viewport and parks the
 * rest, and a parked cell paints a cached static thumbnail.
 */
package obhd.hd.particles;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.runelite.client.ui.ColorScheme;

/**
 * The emitter gallery: a paged grid of emitter ids filtered by library, each cell an animated
 * {@link ParticleCellSim} preview above a caption carrying its short label.
 *
 * <p>Singleton + non-modal. Clicking a cell fires {@code onPick} and keeps the gallery open;
 * double-click picks and closes.
 */
public class ParticleGalleryDialog extends JDialog {
    /**
     * PAGE is the number of ids per page; CELL is the pixel size of both the live preview and the
     * static thumbnail.
     */
    private static final int PAGE = 150;
    private static final int CELL = 56;

    /**
     * open reuses this instance until it is disposed, either by closing it (DISPOSE_ON_CLOSE) or
     * by a double-click.
     */
    private static ParticleGalleryDialog instance;

    private final IntConsumer onPick;
    private final JPanel grid = new JPanel(new GridLayout(0, 5, 4, 4) /* rows grow to fit */);
    private final JComboBox<String> catCombo = new JComboBox<>(new String[]{"All", "667 stock", "Custom", "RS3"});
    private final JLabel pageLabel = new JLabel("", SwingConstants.CENTER);

    /**
     * Entries are only ever added, so a thumbnail built once for an id is reused for the dialog's
     * whole life, across every refresh.
     */
    private final Map<Integer, ImageIcon> thumbs = new HashMap<>();
    /**
     * ids holds every matching id across all pages; previews holds only the cells of the current
     * page.
     */
    private final List<Integer> ids = new ArrayList<>();
    private final List<Preview> previews = new ArrayList<>();
    private final JPanel gridHolder = new JPanel(new BorderLayout());
    private final JScrollPane scroll;
    private final Timer timer;
    private long lastTickMs;
    private int page;

    /**
     * Opens (or raises) the gallery. {@code onPick} receives a clicked emitter id.
     */
    public static void open(IntConsumer onPick) {
        // isDisplayable turns false after dispose, so a closed gallery is replaced. When an open
        // one is only raised, the new onPick is ignored and the first callback stays in use.
        if (instance != null && instance.isDisplayable()) {
            instance.toFront();
            return;
        }
        instance = new ParticleGalleryDialog(onPick);
        instance.setVisible(true);
    }

    private ParticleGalleryDialog(IntConsumer onPick) {
        // Null owner frame; false makes the dialog non-modal.
        super((Frame) null, "Emitter Gallery", false);
        this.onPick = onPick;
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        getContentPane().setBackground(ColorScheme.DARK_GRAY_COLOR);

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        top.setBackground(ColorScheme.DARKER_GRAY_COLOR);
        top.add(new JLabel("Library:"));
        top.add(catCombo);
        JButton prev = new JButton("< Page");
        JButton next = new JButton("Page >");
        top.add(prev);
        top.add(pageLabel);
        top.add(next);
        JLabel l667 = new JLabel("667");
        l667.setForeground(ParticleModelPanel.libColourOf(0));
        JLabel lCus = new JLabel("Custom");
        lCus.setForeground(ParticleModelPanel.libColourOf(10000));
        JLabel lRs3 = new JLabel("RS3");
        lRs3.setForeground(ParticleModelPanel.libColourOf(100000));
        top.add(l667);
        top.add(lCus);
        top.add(lRs3);
        add(top, BorderLayout.NORTH);

        grid.setBackground(ColorScheme.DARK_GRAY_COLOR);
        grid.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        /* NORTH-anchor the grid so it keeps its preferred height instead of stretching over the viewport. */
        gridHolder.setBackground(ColorScheme.DARK_GRAY_COLOR);
        gridHolder.add(grid, BorderLayout.NORTH);
        scroll = new JScrollPane(gridHolder);
        scroll.getVerticalScrollBar().setUnitIncrement(24);
        scroll.setPreferredSize(new Dimension(420, 540));
        add(scroll, BorderLayout.CENTER);

        // Changing the library goes back to the first page, because the old page index may not
        // exist in the new filter.
        catCombo.addActionListener(e -> {
            page = 0;
            refresh();
        });
        prev.addActionListener(e -> {
            if (page > 0) {
                page--;
                refresh();
            }
        });
        next.addActionListener(e -> {
            // With 300 ids, page 0 passes (1*150 < 300) and moves to page 1; on page 1, 2*150 =
            // 300 fails, so the button does nothing.
            if ((page + 1) * PAGE < ids.size()) {
                page++;
                refresh();
            }
        });

        /* One timer steps and repaints the visible cells. */
        timer = new Timer(50, e -> tick());
        // windowClosed fires after dispose; without stopping the timer it would keep ticking a
        // dead window.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                timer.stop();
            }
        });

        // refresh runs before pack so the preferred size already includes the first page's cells.
        refresh();
        pack();
        setLocationRelativeTo(null);
        timer.start();
    }

    private void refresh() {
        ids.clear();
        // Configs are null until the engine first exists; the grid is then empty and the label
        // reads "1 / 1  (0)".
        ParticleConfigs c = ParticleFx.getConfigs();
        if (c != null) {
            // range[0] is inclusive and range[1] exclusive, as the test below uses them.
            int[] range = ParticleModelPanel.catRange((String) catCombo.getSelectedItem());
            synchronized (c.emitters) { /* iterate under the map's lock */
                for (int id : c.emitters.keySet()) if (id >= range[0] && id < range[1]) ids.add(id);
            }
            // Sorting with a null comparator gives ascending natural order, so paging never
            // depends on the map's key order.
            ids.sort(null);
        }
        // Ceiling division: 301 ids gives (301 + 149) / 150 = 3 pages, and 0 ids still gives 1
        // page through the max.
        int pages = Math.max(1, (ids.size() + PAGE - 1) / PAGE);
        // Clamps the page when the list has shrunk below the current page.
        page = Math.min(page, pages - 1);
        pageLabel.setText((page + 1) + " / " + pages + "  (" + ids.size() + ")");

        grid.removeAll();
        previews.clear();
        // On page 2 of 301 ids, from is 300 and to is 301, so the last page holds a single cell.
        int from = page * PAGE;
        int to = Math.min(ids.size(), from + PAGE);
        for (int i = from; i < to; i++) {
            final int id = ids.get(i);
            // A null type gives a cell whose step returns early, so it only ever shows the
            // default-colour thumbnail.
            final ParticleEmitterType t = c != null ? c.emitters.get(id) : null;
            Preview preview = new Preview(id, t);
            previews.add(preview);
            JLabel caption = new JLabel(ParticleModelPanel.shortLabelOf(id), SwingConstants.CENTER);
            /* The id's library colour: 667 stock / custom / RS3 are distinct at a glance. */
            caption.setForeground(ParticleModelPanel.libColourOf(id));
            JPanel cell = new JPanel(new BorderLayout());
            cell.setBackground(ColorScheme.DARK_GRAY_COLOR);
            cell.add(preview, BorderLayout.CENTER);
            cell.add(caption, BorderLayout.SOUTH);
            cell.setBorder(BorderFactory.createLineBorder(ParticleModelPanel.libColourOf(id).darker().darker()));
            // labelFor may return null; the tooltip then leaves out the usage part.
            String use = ParticleConfigs.labelFor(id);
            cell.setToolTipText(ParticleModelPanel.categoryOf(id)
                    + (use != null ? "  -  " + use : "")
                    + (t != null ? "  (life " + t.lifeMin + "-" + t.lifeMax + ", rate " + t.rateMin + "-" + t.rateMax + ")" : ""));
            cell.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            cell.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // mouseClicked fires once per click with a rising click count, so a
                    // double-click calls onPick twice before closing.
                    onPick.accept(id);
                    if (e.getClickCount() >= 2) dispose(); /* double-click picks and closes */
                }
            });
            grid.add(cell);
        }
        grid.revalidate();
        grid.repaint();
    }

    /**
     * Steps and repaints only the cells in view; cells scrolled out are parked.
     */
    private void tick() {
        if (!isShowing() || previews.isEmpty()) return;
        long now = System.currentTimeMillis();
        // The first tick assumes 20 ms. Later gaps are capped at 50 ms, so a 200 ms stall advances
        // the sims by only 50.
        float dt = lastTickMs == 0 ? 20 : Math.min(50, now - lastTickMs);
        lastTickMs = now;
        // The view rect is in gridHolder's coordinates, because gridHolder is the viewport's view.
        Rectangle view = scroll.getViewport().getViewRect();
        for (Preview p : previews) {
            /* p.getBounds() is relative to its cell; test visibility in gridHolder's space. */
            Rectangle b = SwingUtilities.convertRectangle(p.getParent(), p.getBounds(), gridHolder);
            if (view.intersects(b)) {
                p.step(dt);
                p.repaint();
            } else {
                p.park(); /* off screen: reset the sim */
            }
        }
    }

    /**
     * One animated gallery cell.
     */
    private class Preview extends JComponent {
        private final int id;
        private final ParticleEmitterType type;
        private ParticleCellSim sim;
        /**
         * Starting parked makes the first visible step call warmUp.
         */
        private boolean parked = true;

        Preview(int id, ParticleEmitterType type) {
            this.id = id;
            this.type = type;
            setPreferredSize(new Dimension(CELL, CELL));
            setOpaque(true);
        }

        void step(float dtMs) {
            if (type == null) return;
            // The sim is created lazily, only once the cell first scrolls into view.
            if (sim == null)
                sim = new ParticleCellSim(type, CELL, CELL, ColorScheme.DARK_GRAY_COLOR.getRGB());
            if (parked) { /* scrolled back in: warm the sim up */
                parked = false;
                sim.warmUp();
            }
            // Render follows step so the image that paintComponent draws reflects this tick.
            sim.step(dtMs);
            sim.render();
        }

        void park() {
            if (!parked && sim != null) {
                sim.reset();
                parked = true;
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(ColorScheme.DARK_GRAY_COLOR);
            g.fillRect(0, 0, getWidth(), getHeight());
            // Centres the CELL square when layout gives the component more room than its preferred
            // size.
            int x = (getWidth() - CELL) / 2;
            int y = (getHeight() - CELL) / 2;
            if (sim != null && !parked)
                g.drawImage(sim.image(), x, y, null);
            else
                g.drawImage(thumb(id, type).getImage(), x, y, null); /* static while not animating */
        }
    }

    /**
     * Cached static thumbnail: start colour at the centre blending to the end and mid colours
     * outwards, alpha fading by radial distance. Shown while a cell is not animating.
     */
    private ImageIcon thumb(int id, ParticleEmitterType t) {
        ImageIcon cached = thumbs.get(id);
        if (cached != null) return cached;
        int s = CELL;
        BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
        // Fallbacks chain: the start colour defaults to 0x64FFFFFF, the end colour falls back to
        // start, and the mid colour falls back to end.
        int c0 = t != null ? ParticleModelPanel.parseArgb(t.colourStart, 0x64FFFFFF) : 0x64FFFFFF;
        int c1 = t != null && t.colourEnd != null ? ParticleModelPanel.parseArgb(t.colourEnd, c0) : c0;
        int cT = t != null && t.colourMid != null ? ParticleModelPanel.parseArgb(t.colourMid, c1) : c1;
        double half = (s - 1) / 2.0;
        for (int y = 0; y < s; y++) {
            for (int x = 0; x < s; x++) {
                // d is the normalised distance from the centre: 0 at the centre and 1 at an edge
                // midpoint. It is clamped, so corners also get 1.
                double d = Math.min(1.0, Math.hypot((x - half) / half, (y - half) / half));
                // Inner half blends start to end, outer half end to mid; at d = 0.75 the colour is
                // lerp(c1, cT, 0.5).
                int col = d < 0.5 ? lerp(c0, c1, d * 2) : lerp(c1, cT, (d - 0.5) * 2);
                // glow is 1 at the centre and 0 at d = 1, so the edges and corners come out fully
                // transparent.
                double glow = Math.pow(1.0 - d, 1.6);
                /* Floor the alpha so colours with little or no alpha still show. */
                int aBase = Math.max(80, c0 >>> 24);
                // For a start alpha of 0x64 (100), aBase is 100, giving a = 100 at the centre and
                // about 33 at d = 0.5.
                int a = (int) (aBase * glow);
                img.setRGB(x, y, (a << 24) | (col & 0x00FFFFFF));
            }
        }
        ImageIcon icon = new ImageIcon(img);
        thumbs.put(id, icon);
        return icon;
    }

    /**
     * Interpolates only the RGB channels; the result's alpha byte is zero, and thumb supplies its
     * own alpha.
     */
    private static int lerp(int a, int b, double t) {
        int rr = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int gg = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bb = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (rr << 16) | (gg << 8) | bb;
    }
}
