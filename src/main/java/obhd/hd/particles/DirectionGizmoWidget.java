package obhd.hd.particles;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.Timer;

import net.runelite.client.ui.ColorScheme;

/**
 * Direction gizmo for the test emitter. Two rings render the emitter's cone
 * live:
 * <ul>
 *   <li>A flattened horizontal ellipse: drag along the ring to steer the
 *       yaw-cone window.</li>
 *   <li>An elongated vertical ellipse: drag vertically — top of the ring is
 *       pitch 0, bottom is the maximum pitch.</li>
 * </ul>
 *
 * <p>Each ring shows an arc highlighted between the current base/range
 * window, plus a line from the centre pointing in the midpoint direction
 * of both windows.
 *
 * <p>Edits land on the selected emitter via {@link ParticleFx}. Save is
 * debounced 400ms.
 */
public class DirectionGizmoWidget extends JPanel
{
    // Two independent rings. Flattened horizontal oval = yaw (top-down
    // view). Thin vertical oval = pitch (profile view).
    private static final int RX = 72, RY = 30;
    /**
     * The pitch ring's vertical radius is larger than the yaw ring's, so the two ovals cross and
     * pickRing decides which one a click lands on.
     */
    private static final int PRX = 24, PRY = 54;

    /** 0 = yaw ring, 1 = pitch ring, -1 = nothing captured on mouse-press. */
    private int dragRing = -1;

    // Periodic repaint so the cone render follows the test emitter.
    private final Timer repaintTimer = new Timer(250, e -> repaint());
    /**
     * Fires once, 400 ms after the last restart, so a drag causes one save instead of one per
     * mouse move.
     */
    private final Timer saveDebounce = new Timer(400, e ->
    {
        ParticleConfigs cfg = ParticleFx.getConfigs();
        if (cfg != null) cfg.saveEmitters();
    });

    public DirectionGizmoWidget()
    {
        setPreferredSize(new Dimension(ParticleUi.W, 150));
        setMaximumSize(new Dimension(Integer.MAX_VALUE, 150));
        setBackground(ColorScheme.DARKER_GRAY_COLOR);
        saveDebounce.setRepeats(false);

        MouseAdapter ma = new MouseAdapter()
        {
            @Override public void mousePressed(MouseEvent e)
            {
                // The ring is fixed on press, so dragging away from it keeps editing the same
                // ring.
                dragRing = pickRing(e.getX(), e.getY());
                apply(e);
            }
            @Override public void mouseDragged(MouseEvent e) { apply(e); }
            @Override public void mouseReleased(MouseEvent e) { dragRing = -1; }
        };
        addMouseListener(ma);
        addMouseMotionListener(ma);
    }

    @Override public void addNotify()
    {
        super.addNotify();
        repaintTimer.start();
    }

    @Override public void removeNotify()
    {
        repaintTimer.stop();
        super.removeNotify();
    }

    private static ParticleEmitterType current()
    {
        return ParticleFx.getEmitterType(ParticleTuning.testEmitterId);
    }

    private int cx() { return getWidth() / 2; }
    private int cy() { return getHeight() / 2 + 8; }

    /**
     * Return 0 (yaw ring) if the click is closer to the horizontal yaw oval,
     * 1 (pitch ring) if closer to the vertical pitch oval. Distances are
     * normalised radially against each ring's own (rx, ry) so whichever
     * ellipse is actually under the cursor wins without needing the rings
     * to overlap.
     */
    private int pickRing(int x, int y)
    {
        // Scaled by each ring's radii; a point exactly on an oval gives a distance of 1, so |hypot
        // - 1| measures how far the point is from that ring.
        double yx = (x - cx()) / (double) RX;
        double yy = (y - cy()) / (double) RY;
        double yawD = Math.abs(Math.hypot(yx, yy) - 1.0);
        double px = (x - cx()) / (double) PRX;
        double py = (y - cy()) / (double) PRY;
        double pitD = Math.abs(Math.hypot(px, py) - 1.0);
        return yawD <= pitD ? 0 : 1;
    }

    private void apply(MouseEvent e)
    {
        ParticleEmitterType t = current();
        if (t == null || dragRing < 0) return;

        if (dragRing == 0)
        {
            // Yaw: horizontal oval, full circle.
            double dx = (e.getX() - cx()) / (double) RX;
            double dy = (e.getY() - cy()) / (double) RY;
            double ang = Math.atan2(dy, dx);
            // Maps the angle onto a 16384-unit circle; the mask wraps negative atan2 results, e.g.
            // -π/2 → -4096 → 12288.
            int yawMid = (int) Math.round((ang * 16384.0 / (2 * Math.PI))) & 0x3FFF;
            // Cone width is kept, only its position moves; the mask measures a window that wraps
            // past zero, and the limit of 16376 keeps base + width from going past 16376.
            int width = Math.min(16376, (t.coneYawRange - t.coneYawBase) & 0x3FFF);
            int base = yawMid - width / 2;
            // A window that would begin before 0 wraps round once, then it is clamped so it stays
            // inside the range without wrapping.
            if (base < 0) base += 16384;
            base = Math.max(0, Math.min(16376 - width, base));
            t.coneYawBase = base;
            t.coneYawRange = base + width;
        }
        else
        {
            double fraction = pitchFraction(e.getY());
            // Pitch runs from 0 at the top of the ring to 8184 at the bottom, e.g. the centre row
            // gives 4092.
            int pitchMid = (int) Math.round(fraction * 8184.0);
            int width = Math.max(0, Math.min(8184, t.conePitchRange - t.conePitchBase));
            // Here the window is clamped rather than wrapped: the pitch stays between 0 and 8184
            // and its width is kept.
            int base = Math.max(0, Math.min(8184 - width, pitchMid - width / 2));
            t.conePitchBase = base;
            t.conePitchRange = base + width;
        }
        saveDebounce.restart();
        repaint();
    }

    /** Top edge of the pitch ring = 0, bottom = 1, clamped to [0, 1]. */
    private double pitchFraction(int y)
    {
        double v = (y - (cy() - PRY)) / (double) (PRY * 2);
        if (v < 0.0) v = 0.0;
        else if (v > 1.0) v = 1.0;
        return v;
    }

    @Override protected void paintComponent(Graphics g0)
    {
        super.paintComponent(g0);
        Graphics2D g = (Graphics2D) g0;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        int cx = cx(), cy = cy();
        ParticleEmitterType t = current();

        // ── Top-down yaw ring (horizontal flattened oval) ──
        // Ring always renders the full 360° — drag can target any angle.
        g.setStroke(new BasicStroke(2f));
        g.setColor(dragRing == 0 ? Color.YELLOW : new Color(70, 200, 105));
        g.drawOval(cx - RX, cy - RY, 2 * RX, 2 * RY);
        if (t != null)
        {
            int baseDeg = (t.coneYawBase * 360) / 16384;
            // The mask handles a range below the base; a minimum of 2° keeps a zero-width window
            // visible.
            int widthDeg = (((t.coneYawRange - t.coneYawBase) & 0x3FFF) * 360) / 16384;
            if (widthDeg < 2) widthDeg = 2;
            g.setColor(new Color(150, 255, 180));
            g.setStroke(new BasicStroke(4f));
            // arc angles: 0 = east on screen, CCW positive. Screen y is flipped
            // (down is +y) so negate to match compass-CW convention.
            g.drawArc(cx - RX, cy - RY, 2 * RX, 2 * RY, -baseDeg, -widthDeg);
            g.setStroke(new BasicStroke(2f));

        }

        // ── Front-profile pitch ring (thin vertical oval) ──
        g.setColor(dragRing == 1 ? Color.YELLOW : new Color(225, 95, 95));
        g.drawOval(cx - PRX, cy - PRY, 2 * PRX, 2 * PRY);
        if (t != null)
        {
            int widthDeg = Math.max(2, ((t.conePitchRange - t.conePitchBase) * 180) / 8192);
            // Degrees are taken from 8192 units per 180°, while the drag uses 8184, so the bottom
            // of the ring shows just under 180°.
            int baseDeg = ((t.conePitchBase * 180) / 8192);
            // Arc in math coords (top = up = 90°). Top edge corresponds to
            // pitch 0, so the arc ends at 90° - baseDeg.
            int startDeg = 90 - baseDeg - widthDeg;
            g.setColor(new Color(255, 150, 150));
            g.setStroke(new BasicStroke(4f));
            // Clamping the start at -90° keeps the arc from going past the bottom of the ring.
            g.drawArc(cx - PRX, cy - PRY, 2 * PRX, 2 * PRY, Math.max(-90, startDeg), widthDeg);
            g.setStroke(new BasicStroke(2f));
        }

        // ── Cone axis line — midpoint direction of both windows. ──
        if (t != null)
        {
            // Integer midpoint of the window, measured from its base through any wrap.
            int yawMid = (t.coneYawBase + ((t.coneYawRange - t.coneYawBase) & 0x3FFF) / 2) & 0x3FFF;
            int pitchMid = ((t.conePitchBase + t.conePitchRange) / 2) & 0x1FFF;
            double yawRad = (yawMid * Math.PI * 2) / 16384.0;
            double pitchRad = (pitchMid * Math.PI) / 8192.0;
            // Pitch 0 points straight up with no horizontal reach; at 90° the line reaches the yaw
            // oval itself.
            double flatR = Math.sin(pitchRad);
            int ax = cx + (int) (Math.cos(yawRad) * flatR * RX);
            // Screen y grows downwards, so subtracting the cosine term draws low pitch upwards.
            int ay = cy + (int) (Math.sin(yawRad) * flatR * RY)
                       - (int) (Math.cos(pitchRad) * PRY * 0.9);
            g.setColor(new Color(255, 165, 40));
            g.setStroke(new BasicStroke(2.6f));
            g.drawLine(cx, cy, ax, ay);
            g.fillOval(ax - 4, ay - 4, 8, 8);
        }

        // ── NESW labels on the yaw ring. North=up, East=right. ──
        g.setColor(new Color(200, 200, 200, 160));
        g.drawString("E", cx + RX + 4, cy + 4);
        g.drawString("W", cx - RX - 13, cy + 4);
        g.drawString("S", cx - 4, cy + RY + 13);
        g.drawString("N", cx - 4, cy - RY - 4);

        // Centre dot.
        g.setColor(Color.WHITE);
        g.fillOval(cx - 2, cy - 2, 4, 4);

        // Readout of current cone angle midpoints in degrees.
        g.setColor(ColorScheme.LIGHT_GRAY_COLOR);
        if (t != null)
        {
            int yawMidDeg = ((t.coneYawBase + ((t.coneYawRange - t.coneYawBase) & 0x3FFF) / 2) & 0x3FFF) * 360 / 16384;
            int pitchMidDeg = ((t.conePitchBase + t.conePitchRange) / 2) * 180 / 8192;
            g.drawString("yaw " + yawMidDeg + "°  pitch " + pitchMidDeg + "°",
                         6, 14);
        }
        else
        {
            g.drawString("no emitter selected", 6, 14);
        }
    }
}
