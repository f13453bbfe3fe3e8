package obhd.hd.particles;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import net.runelite.api.Client;
import net.runelite.api.ItemComposition;
import net.runelite.api.Model;
import net.runelite.api.ModelData;
import net.runelite.api.NPC;
import net.runelite.api.Perspective;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.api.RuneLiteObject;
import net.runelite.api.Tile;
import net.runelite.api.coords.LocalPoint;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.callback.Hooks;
import net.runelite.client.game.ItemManager;
import net.runelite.client.input.MouseListener;
import net.runelite.client.input.MouseManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Preview an item model physically in the world at the local player's tile, to
 * eyeball its real 3D size / height / texture for particle placement. The model is
 * rebuilt from copied vertices and re-lit at an adjustable brightness.
 */
public class ParticleItemEditor
{
    private static final Logger log = LoggerFactory.getLogger(ParticleItemEditor.class);

    private final Client client;
    private final ClientThread clientThread;
    private final ItemManager itemManager;

    private final Hooks hooks;
    private final MouseManager mouseManager;

    private RuneLiteObject object;
    private int modelId = -1;
    /** Local tile the preview sits on (follows the player until it's moved). */
    private LocalPoint placedLoc;
    private int placedPlane;
    /** Live tunables applied to the preview (0/0 = on the player's feet). */
    private int heightOffset = 0;
    private int orientation = 0;
    /** Local-unit X/Z offsets from the placed tile. */
    private int offsetX;
    private int offsetY;
    /** id -> name index, built from the client item count (lazy). */
    private Map<Integer, String> itemNames;

    private boolean hidePlayer;
    private boolean hideNpcs;
    /** Left-click picks the face under the cursor; particles attach there. */
    private boolean placeMode;
    /** Left-click places the emitter at the clicked point (u/v on the face). */
    private boolean pointMode;
    /** Arm: left-click drops the preview on the clicked tile. */
    private boolean tilePlaceMode;
    /** While the preview is up, follow the player as they move. */
    private boolean followPlayer = true;

    private int brightness = 94;

    /** Which emitter (0-based emitter index) gets attached when clicking faces. */
    private int placeEmitterId;

    private final MouseListener mouseListener;
    private final Hooks.RenderableDrawListener drawListener;

    /** World length of the X / Z gizmo arrows. */
    private static final int AXIS_LEN = 96;

    /** World height of the Y (up) gizmo arrow. */
    private static final int UP_LEN = 128;

    /** Ellipse radii for the rotate ring; rotation drags horizontally. */
    private static final int RING_RX = 46;
    private static final int RING_RY = 23;
    /** Screen-space gizmo centre + the X / Z / Y axis tips, while an item is active. */
    private volatile int[] gizmo;

    private int dragAxis = -1;   // 0=X,1=Y(up),2=Z,3=rotate, -1=not dragging
    private int dragStartVal;
    private int dragStartMx;
    private int dragStartMy;
    /** Screen vector of the dragged axis and its 3D length, for world-space drag. */
    private double dragAx;
    private double dragAy;
    private double dragLen3d;
    /** Undo snapshots: full copy of preview attachments + points before each change. */
    private final ArrayDeque<Object[]> undoStack = new ArrayDeque<>();

    /** Direction gizmo yaw ring radii. */
    private static final int DIR_RX = 80;
    private static final int DIR_RY = 40;
    private static final int DIR_PRX = 18; // pitch ellipse squished
    private static final int DIR_PRY = 68; // -> tall on screen
    /**
     * True while the emitter-direction gizmo is showing for the selected emitter;
     * the move / rotate gizmo is hidden meanwhile.
     */
    private boolean directionMode;

    /** Move / rotate gizmo visibility. */
    private boolean gizmoEnabled = true;
    /** Direction gizmo handles (centre), hit-tested for dragging. */
    private volatile int[] dirCenter;
    private int dragDir = -1; // 0=yaw ring, 1=pitch ellipse, -1
    private int dirStartYawMin;
    private int dirStartYawMax;
    private int dirStartPitchMin;
    private int dirStartPitchMax;

    /** Truly-worn models (from wornmodels.json). */
    private Map<Integer, int[]> wornModels; // itemId -> {manWornModel, womanWornModel}
    private Map<Integer, String> wornNames; // itemId -> name

    /** Worn-model map shared with live particle rendering. */
    private static volatile Map<Integer, int[]> wornModelsShared;

    /** Worn-model mapping for an item id, or null. */
    public static int[] wornModelFor(int itemId)
    {
        Map<Integer, int[]> m = wornModelsShared;
        return m == null ? null : m.get(itemId);
    }

    public ParticleItemEditor(Client client, ClientThread clientThread, ItemManager itemManager, Hooks hooks, MouseManager mouseManager)
    {
        this.client = client;
        this.clientThread = clientThread;
        this.itemManager = itemManager;
        this.hooks = hooks;
        this.mouseManager = mouseManager;

        // Hide the player / NPCs on their own when asked,
        // regardless of whether placement mode is currently on.
        this.drawListener = (renderable, drawingUi) ->
        {
            // Hide the player when the editor wants it OR the global hide-player toggle is on.
            if ((hidePlayer || ParticleTuning.forceHidePlayer)
                && client.getLocalPlayer() != null && renderable == client.getLocalPlayer())
            {
                return false;
            }
            if (hideNpcs && renderable instanceof NPC)
            {
                return false;
            }
            return true;
        };
        hooks.registerRenderableDrawListener(drawListener);

        mouseListener = new PickMouseListener();
        mouseManager.registerMouseListener(mouseListener);
    }

    /** Enable / disable left-click face-picking. Exclusive with point mode. */
    public void setPlaceMode(boolean on)
    {
        placeMode = on;
        if (on)
        {
            tilePlaceMode = false;
            pointMode = false;
        }
    }

    /** Enable / disable left-click point placement. Exclusive with face mode. */
    public void setPointMode(boolean on)
    {
        pointMode = on;
        if (on)
        {
            placeMode = false;
            tilePlaceMode = false;
        }
    }

    /**
     * Arm tile-placement: the next left-click on an in-world tile drops the preview
     * there. Used when the spot isn't where the player is.
     */
    public void armTilePlace()
    {
        tilePlaceMode = true;
        placeMode = false;
    }

    public boolean isTilePlaceArmed()
    {
        return tilePlaceMode;
    }

    public boolean isHidePlayer()
    {
        return hidePlayer;
    }

    public boolean isHideNpcs()
    {
        return hideNpcs;
    }

    public boolean isFollowPlayer()
    {
        return followPlayer;
    }

    /** Hide the local player so the preview renders unobstructed. */
    public void setHidePlayer(boolean hide)
    {
        // The shared flag and the local field are set together; show and hide also change both, so
        // the engine and this listener agree.
        ParticleTuning.suppressLocalPlayer = hide;
        this.hidePlayer = hide;
    }

    public void setHideNpcs(boolean hide)
    {
        this.hideNpcs = hide;
    }

    /** Choose which emitter (0-based id) gets attached on the next click. */
    public void setPlaceEmitter(int emitterId)
    {
        this.placeEmitterId = emitterId;
    }

    /** Remove all face attachments and point placements. */
    public void clearAttachments()
    {
        ParticleEngine e = ParticleFx.getEngine();
        if (e != null)
        {
            pushUndo();
            e.getPreviewAttachments().clear();
            e.getPreviewPoints().clear();
        }
    }

    private int lastPaintFace = -1;

    /** Pull keyboard focus to the game canvas. */
    private void focusCanvas()
    {
        try
        {
            Component canvas = client.getCanvas();
            if (canvas != null && !canvas.hasFocus())
            {
                canvas.requestFocusInWindow();
            }
        }
        catch (Throwable ignored)
        {
        }
    }

    private final class PickMouseListener implements MouseListener
    {
        @Override
        public MouseEvent mousePressed(MouseEvent e)
        {
            // Right-press erases a placement on the clicked face (in face or point mode).
            if (SwingUtilities.isRightMouseButton(e) && (placeMode || pointMode) && object != null)
            {
                int mx = e.getX(), my = e.getY();
                // Picking reads the model and engine lists, so it runs on the client thread with
                // the press coordinates captured here.
                clientThread.invoke(() -> erasePlacement(mx, my));
                focusCanvas();
                e.consume();
                return e;
            }
            if (!SwingUtilities.isLeftMouseButton(e))
            {
                return e;
            }

            // Direction gizmo handles (yaw ring / pitch ellipse) take priority.
            int d = hitDirection(e.getX(), e.getY());
            if (d >= 0)
            {
                ParticleEmitterType dt = ParticleFx.getEmitterType(placeEmitterId);
                // Without a selected emitter type no drag starts, and the press goes on to the
                // move-gizmo and placement checks.
                if (dt != null)
                {
                    dragDir = d;
                    dragStartMx = e.getX();
                    dragStartMy = e.getY();
                    dirStartYawMin = dt.coneYawBase;
                    dirStartYawMax = dt.coneYawRange;
                    dirStartPitchMin = dt.conePitchBase;
                    dirStartPitchMax = dt.conePitchRange;
                    e.consume();
                    return e;
                }
            }

            // Gizmo handles come next. Drag direction is fixed in screen space at
            // grab time and scaled to match the world axis length.
            int axis = hitGizmo(e.getX(), e.getY());
            if (axis >= 0)
            {
                dragAxis = axis;
                dragStartMx = e.getX();
                dragStartMy = e.getY();
                // The array is read once into a local because the render thread can replace or
                // null the volatile field between reads.
                int[] gz = gizmo;
                // A frame may have dropped the gizmo since the hit test; then no axis drag starts.
                if (gz == null && axis != 3)
                {
                    dragAxis = -1;
                    return e;
                }
                switch (axis)
                {
                    case 0: // X
                        dragStartVal = offsetX;
                        // The gizmo layout is {origin x,y, X tip x,y, Z tip x,y, Y tip x,y}; the
                        // index pairs here must match the array built in renderGizmo.
                        dragAx = gz[2] - gz[0];
                        dragAy = gz[3] - gz[1];
                        dragLen3d = AXIS_LEN;
                        break;
                    case 1: // Y (up)
                        dragStartVal = heightOffset;
                        dragAx = gz[6] - gz[0];
                        dragAy = gz[7] - gz[1];
                        dragLen3d = UP_LEN;
                        break;
                    case 2: // Z
                        dragStartVal = offsetY;
                        dragAx = gz[4] - gz[0];
                        dragAy = gz[5] - gz[1];
                        dragLen3d = AXIS_LEN;
                        break;
                    default: // rotate: purely horizontal drag
                        dragStartVal = orientation;
                        break;
                }
                e.consume();
                return e;
            }

            if (tilePlaceMode)
            {
                // Read the tile the engine already hovered this frame.
                clientThread.invoke(() ->
                {
                    // This is the tile the client hovered this frame; if none is hovered, the mode
                    // stays armed for the next click.
                    Tile tile = client.getSelectedSceneTile();
                    if (tile != null)
                    {
                        // Follow is turned off so that renderGizmo does not pull the preview
                        // straight back under the player on the next frame.
                        followPlayer = false; // placing here = intentionally where the player ISN'T
                        placeAt(tile.getLocalLocation(), tile.getPlane());
                        tilePlaceMode = false;
                    }
                });
                e.consume();
            }
            else if (placeMode && object != null)
            {
                int mx = e.getX(), my = e.getY();
                clientThread.invoke(() -> pickFace(mx, my));
                focusCanvas();
                e.consume(); // keep the click off the game behind
            }
            else if (pointMode && object != null)
            {
                int mx = e.getX(), my = e.getY();
                clientThread.invoke(() -> pickPoint(mx, my));
                focusCanvas();
                e.consume();
            }
            return e;
        }

        @Override
        public MouseEvent mouseDragged(MouseEvent e)
        {
            // Hold-left + drag in face mode to paint many face placements.
            // A gizmo drag must move the arrow, never paint.
            if (SwingUtilities.isLeftMouseButton(e) && placeMode && object != null
                && dragAxis < 0 && dragDir < 0)
            {
                int mx = e.getX(), my = e.getY();
                clientThread.invoke(() ->
                {
                    int f = findFace(mx, my);
                    // lastPaintFace stops the same face from being pushed again on every move
                    // event while the cursor stays over it; it is reset on release.
                    if (f >= 0 && f != lastPaintFace)
                    {
                        lastPaintFace = f;
                        ParticleEngine eng = ParticleFx.getEngine();
                        // Faces that already hold an attachment are skipped, so a painted stroke
                        // never overwrites another emitter and no empty undo step is pushed.
                        if (eng != null && !eng.getPreviewAttachments().containsKey(f))
                        {
                            pushUndo();
                            eng.getPreviewAttachments().put(f, placeEmitterId);
                        }
                    }
                });
                e.consume();
                return e;
            }
            // Direction-gizmo drag: yaw ring rotates the min/max span, pitch sets elevation.
            if (dragDir >= 0)
            {
                ParticleEmitterType dt = ParticleFx.getEmitterType(placeEmitterId);
                if (dt != null)
                {
                    if (dragDir == 0)
                    {
                        int delta = (e.getX() - dragStartMx) * 12;
                        // Yaw uses 16384 units per turn; the mask wraps both ends together so the
                        // fan keeps its width. A 10 px drag adds 120 units, about 2.6 degrees.
                        dt.coneYawBase = (dirStartYawMin + delta) & 16383;
                        // Base and range both get the same delta, so the drag turns the fan
                        // without widening it.
                        dt.coneYawRange = (dirStartYawMax + delta) & 16383;
                    }
                    else
                    {
                        // drag up raises the pitch values (clamped to 0..8191)
                        int delta = (dragStartMy - e.getY()) * 8;
                        // Pitch is clamped rather than wrapped, to 0..8191, which is half of the
                        // 16384-unit turn.
                        dt.conePitchBase = Math.max(0, Math.min(8191, dirStartPitchMin + delta));
                        dt.conePitchRange = Math.max(0, Math.min(8191, dirStartPitchMax + delta));
                    }
                }
                e.consume();
                return e;
            }
            if (dragAxis < 0)
            {
                return e;
            }
            if (dragAxis == 3)
            {
                // Horizontal-only rotation drag.
                int rot = dragStartVal + (e.getX() - dragStartMx) * 4;
                setOrientation(rot);
            }
            else
            {
                double lenSq = dragAx * dragAx + dragAy * dragAy;
                // An arrow that is almost point-on to the camera (under 1 px) would divide by
                // about zero, so the drag is ignored.
                if (lenSq > 1.0)
                {
                    // The mouse movement is projected onto the grabbed axis's screen vector.
                    // Moving the full on-screen arrow length gives t=1, which becomes AXIS_LEN or
                    // UP_LEN world units. A 50 px arrow dragged 25 px along its line adds 48 to X.
                    double t = ((e.getX() - dragStartMx) * dragAx + (e.getY() - dragStartMy) * dragAy) / lenSq;
                    int val = dragStartVal + (int) Math.round(t * dragLen3d);
                    switch (dragAxis)
                    {
                        case 0:
                            setOffset(val, offsetY);
                            break; // X
                        case 1:
                            setHeightOffset(val);
                            break; // Y
                        case 2:
                            setOffset(offsetX, val);
                            break; // Z
                    }
                }
            }
            e.consume();
            return e;
        }

        @Override
        public MouseEvent mouseReleased(MouseEvent e)
        {
            lastPaintFace = -1;
            if (dragDir >= 0)
            {
                dragDir = -1;
                // Persist the new direction now the drag is done.
                ParticleConfigs c = ParticleFx.getConfigs();
                // Emitter directions are only written when the drag ends, not on every move event.
                if (c != null) c.saveEmitters();
                e.consume();
                return e;
            }
            if (dragAxis >= 0)
            {
                dragAxis = -1;
                e.consume();
                return e;
            }
            // Also swallow the release of the matching placement click so the
            // press+release pair is fully consumed.
            if (SwingUtilities.isLeftMouseButton(e) && (tilePlaceMode || ((placeMode || pointMode) && object != null)))
            {
                e.consume();
            }
            return e;
        }

        @Override
        public MouseEvent mouseClicked(MouseEvent e)
        {
            // Double-click a face in point mode = emitter on the WHOLE face.
            if (SwingUtilities.isLeftMouseButton(e) && pointMode && object != null && e.getClickCount() >= 2)
            {
                int mx = e.getX(), my = e.getY();
                clientThread.invoke(() -> promoteToFace(mx, my));
                e.consume();
                return e;
            }
            // Consume any left-click that belongs to the gizmo or a placement action,
            // so it can't select a model / open a menu behind. Tile/face placements are
            // placed on PRESS, so their click must be swallowed here too.
            if (SwingUtilities.isLeftMouseButton(e) && (tilePlaceMode
                || ((placeMode || pointMode) && object != null)
                || hitGizmo(e.getX(), e.getY()) >= 0))
            {
                e.consume();
            }
            return e;
        }

        @Override
        public MouseEvent mouseEntered(MouseEvent e)
        {
            return e;
        }

        @Override
        public MouseEvent mouseExited(MouseEvent e)
        {
            return e;
        }

        @Override
        public MouseEvent mouseMoved(MouseEvent e)
        {
            return e;
        }
    }

    /** Callback for item search results: id arrays and their labels. */
    public interface SearchResult
    {
        void accept(List<int[]> ids, List<String> labels);
    }

    /** Show/hide the emitter-direction gizmo (enter/leave emitter direction work). */
    public void setDirectionMode(boolean on)
    {
        directionMode = on;
    }

    /** Show or hide the move / rotate gizmo. */
    public void setGizmoEnabled(boolean on)
    {
        gizmoEnabled = on;
    }

    /** Hit-test the direction gizmo. Returns 0=yaw ring, 1=pitch ellipse, or -1. */
    private int hitDirection(int mx, int my)
    {
        int[] c = dirCenter;
        if (c == null || !directionMode || object == null) return -1;
        // Yaw ring first, then the tall pitch ellipse.
        double dx = (mx - c[0]) / (double) DIR_RX, dy = (my - c[1]) / (double) DIR_RY;
        // The cursor is normalised so that the ellipse becomes the unit circle, and a hit is
        // within ±20% of radius 1. Points inside the ring do not hit it.
        if (Math.abs(Math.sqrt(dx * dx + dy * dy) - 1.0) < 0.20) return 0;
        dx = (mx - c[0]) / (double) DIR_PRX;
        dy = (my - c[1]) / (double) DIR_PRY;
        // The pitch ellipse gets a wider ±30% band because its screen width is only 2*DIR_PRX.
        if (Math.abs(Math.sqrt(dx * dx + dy * dy) - 1.0) < 0.30) return 1;
        return -1;
    }

    /** Hit-test the drawn gizmo. Returns 0=X, 1=Y(up), 2=Z, 3=rotate ring, or -1. */
    private int hitGizmo(int mx, int my)
    {
        int[] gz = gizmo;
        // The move gizmo is not hit-tested in direction mode, so the two gizmos never compete for
        // one press.
        if (gz == null || object == null || directionMode) return -1;
        final int tol = 10; // px threshold for an axis
        // Axes are tested in the order X, Y, Z before the ring; where they overlap near the
        // origin, X wins.
        if (segDist(mx, my, gz[0], gz[1], gz[2], gz[3]) < tol) return 0; // X
        if (segDist(mx, my, gz[0], gz[1], gz[6], gz[7]) < tol) return 1; // Y (up)
        if (segDist(mx, my, gz[0], gz[1], gz[4], gz[5]) < tol) return 2; // Z
        double dx = (mx - gz[0]) / (double) RING_RX;
        double dy = (my - gz[1]) / (double) RING_RY;
        double r = Math.sqrt(dx * dx + dy * dy);
        // Ring hits use the same normalised-radius band as the direction gizmo, here ±22%.
        if (Math.abs(r - 1.0) < 0.22) return 3; // rotate ring
        return -1;
    }

    /** Distance from point (px,py) to segment (x1,y1)-(x2,y2). */
    private static double segDist(int px, int py, int x1, int y1, int x2, int y2)
    {
        double vx = x2 - x1, vy = y2 - y1;
        double lenSq = vx * vx + vy * vy;
        // A segment shorter than 1 px is treated as its start point, which avoids dividing by a
        // length near zero.
        double t = lenSq < 1 ? 0 : Math.max(0, Math.min(1, ((px - x1) * vx + (py - y1) * vy) / lenSq));
        double cx = x1 + t * vx, cy = y1 + t * vy;
        return Math.hypot(px - cx, py - cy);
    }

    /**
     * Draw the move gizmo at the active item's canvas-centre. Called from the overlay.
     */
    public void renderGizmo(Graphics2D g)
    {
        if (object == null || placedLoc == null)
        {
            gizmo = null;
            dirCenter = null;
            return;
        }
        // Follow-player: if we moved, re-place at the player's new tile.
        if (followPlayer)
        {
            Player local = client.getLocalPlayer();
            if (local != null && local.getLocalLocation() != null)
            {
                LocalPoint p = local.getLocalLocation();
                int plane = client.getTopLevelWorldView().getPlane();
                if (p.getX() != placedLoc.getX() || p.getY() != placedLoc.getY() || plane != placedPlane)
                {
                    placeAt(p, plane);
                }
            }
        }
        LocalPoint lp = effectiveLoc();
        if (lp == null)
        {
            gizmo = null;
            dirCenter = null;
            return;
        }
        // Anchor the gizmo 60 units above the model's base height. Each arrow / ring
        // is a fixed 3D length from this one anchor.
        int zBase = heightOffset + 60;
        Point o = Perspective.localToCanvas(client, lp, placedPlane, zBase);
        if (o == null)
        {
            gizmo = null;
            dirCenter = null;
            return;
        }

        // Direction mode: repurpose the gizmo as the emitter-direction editor and
        // skip the move / rotate gizmo (they'd clash with the yaw ring).
        if (directionMode)
        {
            gizmo = null;
            renderDirectionGizmo(g, o);
            return;
        }
        // The direction handles are cleared whenever move mode is drawn, so hitDirection cannot
        // match handles from an earlier frame.
        dirCenter = null;
        if (!gizmoEnabled)
        {
            gizmo = null;
            return;
        }

        Point xt = Perspective.localToCanvas(client, new LocalPoint(lp.getX() + AXIS_LEN, lp.getY()), placedPlane, zBase);
        Point zt = Perspective.localToCanvas(client, new LocalPoint(lp.getX(), lp.getY() + AXIS_LEN), placedPlane, zBase);
        Point yt = Perspective.localToCanvas(client, lp, placedPlane, zBase + UP_LEN);
        if (xt == null || zt == null || yt == null)
        {
            gizmo = null;
            return;
        }
        // Hit-testing reads this array on the input thread. It is published whole, and only after
        // all three tips have projected.
        gizmo = new int[]{o.getX(), o.getY(), xt.getX(), xt.getY(), zt.getX(), zt.getY(), yt.getX(), yt.getY()};

        Stroke old = g.getStroke();
        // Axes (Y pointing up), rotate ring horizontal.
        g.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(dragAxis == 3 ? Color.YELLOW : new Color(80, 230, 120, 210));
        g.drawOval(o.getX() - RING_RX, o.getY() - RING_RY, RING_RX * 2, RING_RY * 2);
        drawAxis(g, o, xt, dragAxis == 0 ? Color.YELLOW : new Color(235, 80, 80), "X");
        drawAxis(g, o, zt, dragAxis == 2 ? Color.YELLOW : new Color(90, 130, 255), "Z");
        drawAxis(g, o, yt, dragAxis == 1 ? Color.YELLOW : new Color(90, 230, 90), "Y");
        g.setColor(Color.WHITE);
        g.fillOval(o.getX() - 3, o.getY() - 3, 6, 6); // origin
        g.setStroke(old);
    }

    /**
     * Draw the emitter-direction gizmo around @p o: an elliptical yaw ring (thickened
     * over the allowed fan), a tall pitch ellipse, and a marker at the fan's centre.
     * Drag the ring for azimuth, the ellipse for pitch — purely screen-space handles.
     */
    private void renderDirectionGizmo(Graphics2D g, Point o)
    {
        ParticleEmitterType t = ParticleFx.getEmitterType(placeEmitterId);
        if (t == null) { dirCenter = null; return; }
        dirCenter = new int[]{o.getX(), o.getY()};
        Stroke old = g.getStroke();
        g.setStroke(new BasicStroke(2.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        // Yaw ring ellipse (faint) + the allowed fan thickened in bright green.
        g.setColor(dragDir == 0 ? Color.YELLOW : new Color(70, 220, 110, 200));
        g.drawOval(o.getX() - DIR_RX, o.getY() - DIR_RY, DIR_RX * 2, DIR_RY * 2);
        int yawMinDeg = (t.coneYawBase * 360) / 16384;
        // The fan extent is measured from base to range, going around through the wrap. A base of
        // 16000 and range of 384 give an extent of 768 units, about 16 degrees.
        int yawExtDeg = (((t.coneYawRange - t.coneYawBase) & 16383) * 360) / 16384;
        if (yawExtDeg > 0)
        {
            g.setColor(new Color(140, 255, 170));
            g.setStroke(new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // Java2D arcs run counter-clockwise for positive angles while screen Y points down, so
            // both angles are negated to sweep the same way the marker below is drawn.
            g.drawArc(o.getX() - DIR_RX, o.getY() - DIR_RY, DIR_RX * 2, DIR_RY * 2, -yawMinDeg, -yawExtDeg);
            g.setStroke(new BasicStroke(2.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        }

        // Pitch ellipse, tall on screen.
        g.setColor(dragDir == 1 ? Color.YELLOW : new Color(235, 90, 90, 200));
        g.drawOval(o.getX() - DIR_PRX, o.getY() - DIR_PRY, DIR_PRX * 2, DIR_PRY * 2);

        // Marker at the CENTRE of the allowed fan (bisects yaw min<->max, pitch mid).
        double yawC = ((t.coneYawBase + ((t.coneYawRange - t.coneYawBase) & 16383) / 2) & 16383) * Math.PI * 2 / 16384.0;
        // Pitch units share the 16384-per-turn scale with yaw, so 4096 is straight up; sin then
        // lifts the marker by DIR_PRY.
        double pitchC = ((t.conePitchBase + t.conePitchRange) / 2 & 8191) * Math.PI * 2 / 16384.0;
        double horiz = Math.cos(pitchC);
        int ax = o.getX() + (int) (Math.cos(yawC) * horiz * DIR_RX);
        int ay = o.getY() + (int) (Math.sin(yawC) * horiz * DIR_RY) - (int) (Math.sin(pitchC) * DIR_PRY);
        g.setColor(new Color(255, 160, 40));
        g.drawLine(o.getX(), o.getY(), ax, ay);
        g.fillOval(ax - 5, ay - 5, 10, 10);

        g.setColor(new Color(220, 220, 220, 180));
        g.drawString("E", o.getX() + DIR_RX + 4, o.getY() + 4);
        g.drawString("W", o.getX() - DIR_RX - 14, o.getY() + 4);
        g.drawString("S", o.getX() - 4, o.getY() + DIR_RY + 14);
        g.drawString("N", o.getX() - 4, o.getY() - DIR_RY - 6);
        g.setColor(Color.WHITE);
        g.fillOval(o.getX() - 3, o.getY() - 3, 6, 6);
        g.setStroke(old);
    }

    /** Draw one axis line with a dot + label at its tip. */
    private static void drawAxis(Graphics2D g, Point from, Point to, Color c, String label)
    {
        g.setColor(c);
        g.drawLine(from.getX(), from.getY(), to.getX(), to.getY());
        g.fillOval(to.getX() - 4, to.getY() - 4, 8, 8);
        g.drawString(label, to.getX() + 6, to.getY() + 4);
    }

    /** Lighten / darken the preview. Re-applies at the current tile. */
    public void setBrightness(int ambient)
    {
        // Negative values are floored at 0. The preview is only rebuilt while a model is shown;
        // otherwise the value waits for the next show.
        this.brightness = Math.max(0, ambient);
        if (modelId >= 0 && object != null)
        {
            show(modelId);
        }
    }

    /** Toggle following the local player (re-anchors at their tile when turning on). */
    public void setFollowPlayer(boolean follow)
    {
        this.followPlayer = follow;
        if (follow)
        {
            clientThread.invoke(() ->
            {
                Player local = client.getLocalPlayer();
                if (local != null && local.getLocalLocation() != null && object != null)
                {
                    placeAt(local.getLocalLocation(), client.getTopLevelWorldView().getPlane());
                }
            });
        }
    }

    /** Snapshot the current attachments and points onto the undo stack (max 50). */
    private void pushUndo()
    {
        ParticleEngine e = ParticleFx.getEngine();
        if (e == null) return;
        List<ParticleEngine.PointAttachment> pts = new ArrayList<>();
        for (ParticleEngine.PointAttachment pa : e.getPreviewPoints())
        {
            ParticleEngine.PointAttachment c = new ParticleEngine.PointAttachment();
            c.face = pa.face; c.emitterId = pa.emitterId; c.u = pa.u; c.v = pa.v;
            pts.add(c);
        }
        // Each entry is {face-to-emitter map copy, point list copy}. The points are copied field
        // by field so that later edits to the live objects cannot change a snapshot.
        undoStack.push(new Object[]{
            new HashMap<>(e.getPreviewAttachments()),
            pts
        });
        // The oldest snapshot is dropped past 50 entries, so undo history is bounded.
        if (undoStack.size() > 50) undoStack.removeLast();
    }

    /** Restore the most recent undo snapshot. */
    @SuppressWarnings("unchecked")
    public void undoPlacement()
    {
        ParticleEngine e = ParticleFx.getEngine();
        if (e == null || undoStack.isEmpty()) return;
        Object[] prev = undoStack.pop();
        e.getPreviewAttachments().clear();
        // The casts rely on pushUndo's fixed layout: element 0 is the map and element 1 is the
        // point list.
        e.getPreviewAttachments().putAll((Map<Integer, Integer>) prev[0]);
        e.getPreviewPoints().clear();
        e.getPreviewPoints().addAll((List<ParticleEngine.PointAttachment>) prev[1]);
        log.info("Editor: undo -> {} attachments, {} points",
            e.getPreviewAttachments().size(), e.getPreviewPoints().size());
    }

    /**
     * Find the closest placement face under the cursor without modifying anything.
     * Returns face index, or -1.
     */
    private int findFace(int mx, int my)
    {
        if (object == null || placedLoc == null) return -1;
        Model model = object.getModel();
        if (model == null) return -1;
        float[] vx = model.getVerticesX(), vy = model.getVerticesY(), vz = model.getVerticesZ();
        int[] f1 = model.getFaceIndices1(), f2 = model.getFaceIndices2(), f3 = model.getFaceIndices3();
        if (vx == null || f1 == null) return -1;
        int best = -1; double bestDist = Double.MAX_VALUE;
        int faces = model.getFaceCount();
        for (int f = 0; f < faces; f++)
        {
            Point p1 = project(vx[f1[f]], vy[f1[f]], vz[f1[f]]);
            Point p2 = project(vx[f2[f]], vy[f2[f]], vz[f2[f]]);
            Point p3 = project(vx[f3[f]], vy[f3[f]], vz[f3[f]]);
            if (p1 == null || p2 == null || p3 == null) continue;
            if (!pointInTri(mx, my, p1, p2, p3)) continue;
            // Among the triangles that contain the cursor, the one whose screen centroid is
            // nearest wins. This does not use depth, so a back face can be chosen.
            double cx = (p1.getX()+p2.getX()+p3.getX()) / 3.0;
            double cy = (p1.getY()+p2.getY()+p3.getY()) / 3.0;
            double d = (cx-mx)*(cx-mx) + (cy-my)*(cy-my);
            if (d < bestDist) { bestDist = d; best = f; }
        }
        return best;
    }

    /**
     * Turn the double-clicked face into a whole-face emitter, dropping the trailing
     * point placements the clicks left on that face.
     */
    private void promoteToFace(int mx, int my)
    {
        int face = findFace(mx, my);
        if (face < 0) return;
        ParticleEngine e = ParticleFx.getEngine();
        if (e == null) return;
        List<ParticleEngine.PointAttachment> pts = e.getPreviewPoints();
        // The snapshot is taken before the points are stripped, so one undo brings back both the
        // points and the earlier face state.
        pushUndo();
        // Strip points on this face (press + double-click both may have added one).
        for (int i = 0; i < 2 && !pts.isEmpty(); i++)
        {
            ParticleEngine.PointAttachment last = pts.get(pts.size() - 1);
            if (last.face == face) pts.remove(pts.size() - 1);
        }
        // One emitter covering the whole face.
        e.getPreviewAttachments().put(face, placeEmitterId);
        log.info("Editor: whole-face emitter {} on face {} (double-click)", placeEmitterId, face);
    }

    /**
     * Erase a placement on the face under the cursor: its whole-face entry if any,
     * otherwise its last point placement.
     */
    private void erasePlacement(int mx, int my)
    {
        ParticleEngine e = ParticleFx.getEngine();
        if (e == null) return;
        int face = findFace(mx, my);
        boolean removed = false;
        // A whole-face entry is removed first. Only when there is none does the newest point on
        // that face get removed, so one right-click erases exactly one placement.
        if (face >= 0 && e.getPreviewAttachments().containsKey(face))
        {
            pushUndo();
            e.getPreviewAttachments().remove(face);
            removed = true;
        }
        if (!removed && face >= 0)
        {
            // Remove the last point placement on that face.
            for (int i = e.getPreviewPoints().size() - 1; i >= 0; i--)
            {
                if (e.getPreviewPoints().get(i).face == face)
                {
                    pushUndo();
                    e.getPreviewPoints().remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Fill every step-th face of the current preview model with the current
     * emitter. @p step 1 = every face, 2 = every 2nd, etc.
     */
    public void fillFaces(int step)
    {
        clientThread.invoke(() ->
        {
            ParticleEngine e = ParticleFx.getEngine();
            if (e == null || object == null) return;
            Model model = object.getModel();
            if (model == null) return;
            pushUndo();
            int faces = model.getFaceCount();
            // A step of 0 or less would never end this loop, so callers must pass at least 1.
            for (int f = 0; f < faces; f += step)
            {
                e.getPreviewAttachments().put(f, placeEmitterId);
            }
            // This is a ceiling division: 10 faces with step 3 fill faces 0, 3, 6 and 9, which
            // logs 4.
            log.info("Editor: filled {} faces (every {})", (faces + step - 1) / step, step);
        });
    }

    /** Pick the model face under the cursor and put the current emitter on it. */
    private void pickFace(int mx, int my)
    {
        int best = findFace(mx, my);
        if (best < 0) return;
        ParticleEngine e = ParticleFx.getEngine();
        if (e != null)
        {
            pushUndo();
            e.getPreviewAttachments().put(best, placeEmitterId);
            log.info("Editor: attached emitter {} to face {}", placeEmitterId, best);
        }
    }

    /** Place the emitter at the exact clicked point on the closest face (u/v barycentric). */
    private void pickPoint(int mx, int my)
    {
        if (object == null || placedLoc == null) return;
        Model model = object.getModel();
        if (model == null) return;
        float[] vx = model.getVerticesX(), vy = model.getVerticesY(), vz = model.getVerticesZ();
        int[] f1 = model.getFaceIndices1(), f2 = model.getFaceIndices2(), f3 = model.getFaceIndices3();
        if (vx == null || f1 == null) return;

        int best = -1;
        double bestDist = Double.MAX_VALUE;
        Point b1 = null, b2 = null, b3 = null;
        int faces = model.getFaceCount();
        for (int f = 0; f < faces; f++)
        {
            Point p1 = project(vx[f1[f]], vy[f1[f]], vz[f1[f]]);
            Point p2 = project(vx[f2[f]], vy[f2[f]], vz[f2[f]]);
            Point p3 = project(vx[f3[f]], vy[f3[f]], vz[f3[f]]);
            if (p1 == null || p2 == null || p3 == null) continue;
            if (!pointInTri(mx, my, p1, p2, p3)) continue;
            double cx = (p1.getX() + p2.getX() + p3.getX()) / 3.0;
            double cy = (p1.getY() + p2.getY() + p3.getY()) / 3.0;
            double d = (cx - mx) * (cx - mx) + (cy - my) * (cy - my);
            if (d < bestDist)
            {
                bestDist = d; best = f; b1 = p1; b2 = p2; b3 = p3;
            }
        }
        if (best < 0) return;

        // Barycentric of (mx,my), then clamp to the interior so u,v,w>0.
        double det = (b2.getY() - b3.getY()) * (b1.getX() - b3.getX())
            + (b3.getX() - b2.getX()) * (b1.getY() - b3.getY());
        // A triangle that is degenerate on screen has no usable barycentric coordinates, so the
        // click is dropped.
        if (Math.abs(det) < 1e-9) return;
        double w1 = ((b2.getY() - b3.getY()) * (mx - b3.getX())
            + (b3.getX() - b2.getX()) * (my - b3.getY())) / det;
        double w2 = ((b3.getY() - b1.getY()) * (mx - b3.getX())
            + (b1.getX() - b3.getX()) * (my - b3.getY())) / det;
        double w3 = 1.0 - w1 - w2;
        // The weights are floored at 0.01 and then renormalised, so the point always lands
        // strictly inside the face even if the click was on an edge.
        w1 = Math.max(0.01, w1); w2 = Math.max(0.01, w2); w3 = Math.max(0.01, w3);
        double sum = w1 + w2 + w3;
        ParticleEngine e = ParticleFx.getEngine();
        if (e != null)
        {
            pushUndo();
            ParticleEngine.PointAttachment pa = new ParticleEngine.PointAttachment();
            pa.face = best;
            pa.emitterId = placeEmitterId;
            // u weights vertex 2 and v weights vertex 3; vertex 1 gets 1-u-v, which is how
            // renderPlacements rebuilds the point.
            pa.u = (float) (w2 / sum);
            pa.v = (float) (w3 / sum);
            e.getPreviewPoints().add(pa);
            log.info("Editor: point emitter {} on face {} (u={}, v={})",
                placeEmitterId, best, pa.u, pa.v);
        }
    }

    private boolean showPlacementDots = true;

    /** Toggle drawing the placed-emitter markers. */
    public void setShowPlacementDots(boolean show)
    {
        this.showPlacementDots = show;
    }

    /** Draw emitter markers for its whole-face attachments and point placements. */
    public void renderPlacements(Graphics2D g)
    {
        if (!showPlacementDots || object == null || placedLoc == null) return;
        Model model = object.getModel();
        if (model == null) return;
        ParticleEngine e = ParticleFx.getEngine();
        if (e == null) return;
        float[] vx = model.getVerticesX(), vy = model.getVerticesY(), vz = model.getVerticesZ();
        int[] f1 = model.getFaceIndices1(), f2 = model.getFaceIndices2(), f3 = model.getFaceIndices3();
        if (vx == null || f1 == null) return;
        int faces = model.getFaceCount();

        // Whole-face attachments: outline and tint the face magenta.
        for (Map.Entry<Integer, Integer> entry : e.getPreviewAttachments().entrySet())
        {
            int f = entry.getKey();
            // Attachment keys may come from an earlier model with more faces, so out-of-range
            // indices are skipped.
            if (f < 0 || f >= faces) continue;
            Point p1 = project(vx[f1[f]], vy[f1[f]], vz[f1[f]]);
            Point p2 = project(vx[f2[f]], vy[f2[f]], vz[f2[f]]);
            Point p3 = project(vx[f3[f]], vy[f3[f]], vz[f3[f]]);
            if (p1 == null || p2 == null || p3 == null) continue;

            g.setColor(new Color(255, 0, 255, 230));
            g.drawPolygon(new int[]{ p1.getX(), p2.getX(), p3.getX() },
                        new int[]{ p1.getY(), p2.getY(), p3.getY() }, 3);
            g.setColor(new Color(255, 0, 255, 60));
            g.fillPolygon(new int[]{ p1.getX(), p2.getX(), p3.getX() },
                        new int[]{ p1.getY(), p2.getY(), p3.getY() }, 3);
        }

        // Point placements: triangle outline + bright dot.
        for (ParticleEngine.PointAttachment pa : e.getPreviewPoints())
        {
            if (pa.face < 0 || pa.face >= faces) continue;
            Point p1 = project(vx[f1[pa.face]], vy[f1[pa.face]], vz[f1[pa.face]]);
            Point p2 = project(vx[f2[pa.face]], vy[f2[pa.face]], vz[f2[pa.face]]);
            Point p3 = project(vx[f3[pa.face]], vy[f3[pa.face]], vz[f3[pa.face]]);
            if (p1 == null || p2 == null || p3 == null) continue;
            float w = 1f - pa.u - pa.v;
            int cx = (int) (p1.getX() * w + p2.getX() * pa.u + p3.getX() * pa.v);
            int cy = (int) (p1.getY() * w + p2.getY() * pa.u + p3.getY() * pa.v);

            g.setColor(new Color(0, 220, 255, 120));
            g.drawPolygon(new int[]{ p1.getX(), p2.getX(), p3.getX() },
                        new int[]{ p1.getY(), p2.getY(), p3.getY() }, 3);
            g.setColor(new Color(0, 220, 255, 230));
            g.fillOval(cx - 3, cy - 3, 6, 6);
        }
    }

    /**
     * Project a raw model vertex (Y down, yaw-rotated, anchored at the effective
     * location) to canvas. The model Y is negated so up is up.
     */
    private Point project(float vxi, float vyi, float vzi)
    {
        // The constant is 2*PI/2048, so the 0..2047 orientation maps to a full turn in radians;
        // 512 gives about PI/2, a quarter turn.
        double ang = orientation * 0.0030679615;
        double sin = Math.sin(ang), cos = Math.cos(ang);
        double rx = vxi * cos + vzi * sin;
        double rz = vzi * cos - vxi * sin;
        LocalPoint lp = effectiveLoc();
        if (lp == null) return null;
        int wx = lp.getX() + (int) rx;
        int wy = lp.getY() + (int) rz;
        // Model Y grows downward, so it is negated to get height above ground, then raised by the
        // height offset to match the Z set in placeAt.
        int zOff = -((int) vyi) + heightOffset;
        return Perspective.localToCanvas(client, new LocalPoint(wx, wy), placedPlane, zOff);
    }

    /** The X/Z position of the preview = placed tile + the X/Z offsets. */
    private LocalPoint effectiveLoc()
    {
        if (placedLoc == null) return null;
        return new LocalPoint(placedLoc.getX() + offsetX, placedLoc.getY() + offsetY);
    }

    private static boolean pointInTri(int px, int py, Point a, Point b, Point c)
    {
        double d1 = sign(px, py, a, b), d2 = sign(px, py, b, c), d3 = sign(px, py, c, a);
        boolean neg = d1 < 0 || d2 < 0 || d3 < 0;
        boolean pos = d1 > 0 || d2 > 0 || d3 > 0;
        // The point is inside when all edge signs agree, with zeros counting either way, so points
        // on an edge count as inside whatever the winding.
        return !(neg && pos);
    }

    private static double sign(int px, int py, Point a, Point b)
    {
        return (px - b.getX()) * (a.getY() - b.getY()) - (a.getX() - b.getX()) * (py - b.getY());
    }

    /**
     * Search items by name (async, on the client thread), capped at 100 hits.
     * Callback receives (ids, labels) on the client thread.
     */
    public void searchItems(String query, SearchResult cb)
    {
        clientThread.invoke(() ->
        {
            ensureWornModels();
            String q = query.toLowerCase();
            List<int[]> ids = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            // Prefer the worn-model set (true held sizes) when it's loaded.
            if (wornNames != null && !wornNames.isEmpty())
            {
                for (Map.Entry<Integer, String> e : wornNames.entrySet())
                {
                    if (e.getValue().toLowerCase().contains(q))
                    {
                        // item id -> its worn model id (man's, else woman's).
                        int[] worn = wornModels.get(e.getKey());
                        // Where there is a man's model (not negative) it is used, otherwise the
                        // woman's. This matches showItem.
                        int model = worn[0] >= 0 ? worn[0] : worn[1];
                        ids.add(new int[]{ e.getKey(), model });
                        labels.add(e.getValue() + " (worn " + model + ")");
                        // Results stop at 100 matches, in file order for worn entries and in id
                        // order for the item index.
                        if (ids.size() >= 100) break;
                    }
                }
            }
            else
            {
                ensureItemIndex();
                for (Map.Entry<Integer, String> e : itemNames.entrySet())
                {
                    if (e.getValue().toLowerCase().contains(q))
                    {
                        ids.add(new int[]{ e.getKey() });
                        labels.add(e.getKey() + " - " + e.getValue());
                        if (ids.size() >= 100) break;
                    }
                }
            }
            cb.accept(ids, labels);
        });
    }

    /** Load the truly-worn mapping from the dumped wornmodels.json (one-time). */
    private void ensureWornModels()
    {
        // The maps are set before the file is read, so a missing or bad file is not retried later
        // in the session.
        if (wornModels != null) return;
        wornModels = new LinkedHashMap<>();
        wornNames = new LinkedHashMap<>();
        File f = ParticleConfigs.DIR.resolve("wornmodels.json").toFile();
        if (!f.exists())
        {
            log.info("Editor: no wornmodels.json (run ./gradlew dumpWornModels for true worn sizes)");
            return;
        }
        try
        {
            Pattern p = Pattern.compile(
                "\\{\"id\":(\\d+),\"name\":\"((?:[^\"\\\\]|\\\\.)*)\",\"man\":(-?\\d+),\"woman\":(-?\\d+)\\}");
            for (String line : Files.readAllLines(f.toPath()))
            {
                Matcher m = p.matcher(line);
                if (!m.find()) continue;
                int id = Integer.parseInt(m.group(1));
                wornModels.put(id, new int[]{ Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)) });
                // This only undoes the \" and \\ escapes; any other escape stays as literal text.
                wornNames.put(id, m.group(2).replace("\\\"", "\"").replace("\\\\", "\\"));
            }
            log.info("Editor: loaded {} worn-model entries", wornModels.size());
            // Publish for live particle rendering.
            wornModelsShared = wornModels;
        }
        catch (Exception e)
        {
            log.warn("Failed to load wornmodels.json", e);
        }
    }

    /** Build the id->name index from the client's item count (one-time). */
    private void ensureItemIndex()
    {
        if (itemNames != null)
        {
            return;
        }
        itemNames = new LinkedHashMap<>();
        // Scan every id up to the client's item count; guard each id so one
        // failing lookup doesn't abort the whole scan.
        int count = client.getItemCount();
        for (int id = 0; id < count; id++)
        {
            try
            {
                ItemComposition c = itemManager.getItemComposition(id);
                if (c != null)
                {
                    String name = c.getName();
                    // Placeholder entries named "null" are left out of the index along with empty
                    // names.
                    if (name != null && !name.isEmpty() && !name.equalsIgnoreCase("null"))
                    {
                        itemNames.put(id, name);
                    }
                }
            }
            catch (Throwable ignored)
            {
                // Skip ids whose composition can't be read.
            }
        }
        log.info("Editor: built item name index ({} items)", itemNames.size());
    }

    /**
     * Save the current face and point placements to attachments/<modelId>.json under
     * the particle config directory. Returns the path of the written file, or null.
     */
    public String savePlacements()
    {
        ParticleEngine e = ParticleFx.getEngine();
        // Nothing is written if there is no model or no placement at all, so an existing file for
        // that model stays as it is.
        if (e == null || modelId < 0
            || (e.getPreviewAttachments().isEmpty() && e.getPreviewPoints().isEmpty()))
        {
            return null;
        }
        try
        {
            Path dir = ParticleConfigs.DIR.resolve("attachments");
            Files.createDirectories(dir);
            StringBuilder sb = new StringBuilder("{\"modelId\":" + modelId + ",\"faces\":{");
            boolean first = true;
            for (Map.Entry<Integer, Integer> entry : e.getPreviewAttachments().entrySet())
            {
                if (!first) sb.append(',');
                first = false;
                // Face ids are written as quoted keys because JSON object keys must be strings.
                sb.append('"').append(entry.getKey()).append("\":").append(entry.getValue());
            }
            sb.append("},\"points\":[");
            boolean firstP = true;
            for (ParticleEngine.PointAttachment pa : e.getPreviewPoints())
            {
                if (!firstP) sb.append(',');
                firstP = false;
                sb.append("{\"face\":").append(pa.face)
                  .append(",\"emitter\":").append(pa.emitterId)
                  .append(",\"u\":").append(pa.u)
                  .append(",\"v\":").append(pa.v)
                  .append('}');
            }
            sb.append("]}\n");
            Path f = dir.resolve(modelId + ".json");
            // Any existing file for the same model id is overwritten, and the bytes use the
            // platform default charset.
            Files.write(f, sb.toString().getBytes());
            log.info("Editor: saved {} placements for model {} to {}",
                e.getPreviewAttachments().size(), modelId, f);
            return f.toString();
        }
        catch (Exception ex)
        {
            log.warn("Failed to save placements", ex);
            return null;
        }
    }

    public void dispose()
    {
        // The flags are reset before unregistering, so even if unregistering throws, the listener
        // stops hiding anything. The preview object is not removed here.
        hidePlayer = false;
        ParticleTuning.suppressLocalPlayer = false;
        hideNpcs = false;
        placeMode = false;
        tilePlaceMode = false;
        try
        {
            hooks.unregisterRenderableDrawListener(drawListener);
            mouseManager.unregisterMouseListener(mouseListener);
        }
        catch (Throwable ignored)
        {
        }
    }

    /** Preview an item, preferring its worn model when one is known. */
    public void showItem(int itemId)
    {
        clientThread.invoke(() ->
        {
            // Prefer the TRUE worn model (held at its real scale) when we have it.
            ensureWornModels();
            int[] worn = wornModels != null ? wornModels.get(itemId) : null;
            if (worn != null && (worn[0] >= 0 || worn[1] >= 0))
            {
                // A worn model id takes priority; the inventory model is only used when both worn
                // ids are negative.
                show(worn[0] >= 0 ? worn[0] : worn[1]);
                return;
            }
            ItemComposition c = itemManager.getItemComposition(itemId);
            if (c == null)
            {
                return;
            }
            show(c.getInventoryModel());
        });
    }

    public int getModelId()
    {
        return modelId;
    }

    public int getOrientation()
    {
        return orientation;
    }

    public RuneLiteObject getObject()
    {
        return object;
    }

    public void show(int modelId)
    {
        // The id is set at once on the calling thread, but the model loads later on the client
        // thread. getModelId can therefore name a model that is not shown yet or that failed to
        // load.
        this.modelId = modelId;
        // Model loading and placement run on the client thread.
        clientThread.invoke(() ->
        {
            try
            {
                Player local = client.getLocalPlayer();
                if (local == null)
                {
                    return;
                }
                // An existing placement is kept, so re-lighting or swapping models does not move
                // the preview back to the player.
                LocalPoint at = placedLoc != null ? placedLoc : local.getLocalLocation();
                int plane = placedLoc != null ? placedPlane : client.getTopLevelWorldView().getPlane();
                if (at == null)
                {
                    return;
                }

                Model model = null;
                ModelData md = client.loadModelData(modelId);
                if (md != null)
                {
                    // Copy the vertices and re-light at the chosen brightness.
                    model = md.cloneVertices().light(brightness, 768, -50, -10, -50);
                }
                if (model == null)
                {
                    // This fallback is the client's own lit model, which ignores the brightness
                    // setting.
                    model = client.loadModel(modelId);
                }
                if (model == null)
                {
                    log.warn("Editor: model {} failed to load", modelId);
                    return;
                }

                if (object == null)
                {
                    // One object is reused across shows; hide clears it, so the next show creates
                    // a new one.
                    object = client.createRuneLiteObject();
                }
                object.setModel(model);
                placeAt(at, plane);
                object.setActive(true);
                // The preview replaces you: hide the local player and NPCs.
                hidePlayer = true;
                ParticleTuning.suppressLocalPlayer = true;
                hideNpcs = true;
            }
            catch (Throwable ex)
            {
                log.error("Editor show failed", ex);
            }
        });
    }

    private void placeAt(LocalPoint tile, int plane)
    {
        if (object == null || tile == null)
        {
            return;
        }
        placedLoc = tile;
        placedPlane = plane;
        LocalPoint lp = effectiveLoc();
        // The object stands at the tile plus the X/Z offsets. The tile is kept on its own so that
        // changing an offset never adds up across calls.
        object.setLocation(lp, plane);
        // Height from the ground at the tile, raised by the height offset.
        int ground = Perspective.getTileHeight(client, lp, plane);
        // Scene Z grows downward, so subtracting the offset lifts the model; a heightOffset of 60
        // on ground 0 gives Z -60.
        object.setZ(ground - heightOffset);

        object.setOrientation(orientation);
        pushPreview();
    }

    /**
     * Rotate the preview (wrapped to 0..2047). Live particles are cleared and the
     * model / engine preview are updated on the client thread.
     */
    public void setOrientation(int orient)
    {
        // Double modulo keeps negative input in range: -10 % 2048 is -10, plus 2048 gives 2038,
        // and the second % leaves values already in range unchanged, so the result is always
        // 0..2047.
        orientation = ((orient % 2048) + 2048) % 2048;
        // Live particles are cleared at once on the calling thread, while the model and engine
        // updates run later on the client thread.
        ParticleFx.requestClearAll();
        clientThread.invoke(() ->
        {
            if (object != null)
            {
                object.setOrientation(orientation);
            }
            pushPreview();
        });
    }

    /** Height offset; clears live particles and re-places the preview. */
    public void setHeightOffset(int h)
    {
        heightOffset = h;
        ParticleFx.requestClearAll();
        clientThread.invoke(() ->
        {
            if (placedLoc != null) placeAt(placedLoc, placedPlane);
        });
    }

    /** X/Z offset; clears live particles and re-places the preview. */
    public void setOffset(int x, int y)
    {
        offsetX = x;
        offsetY = y;
        ParticleFx.requestClearAll();
        clientThread.invoke(() ->
        {
            if (placedLoc != null) placeAt(placedLoc, placedPlane);
        });
    }

    public void hide()
    {
        clientThread.invoke(() ->
        {
            try
            {
                if (object != null)
                {
                    object.setActive(false);
                }
                // The engine's point list is left alone here while its face attachments are
                // cleared.
                object = null;
                modelId = -1;
                placedLoc = null;
                tilePlaceMode = false;
                hidePlayer = false;
                ParticleTuning.suppressLocalPlayer = false;
                hideNpcs = false;
                // Drop the preview from the particle engine.
                ParticleEngine e = ParticleFx.getEngine();
                if (e != null)
                {
                    e.setPreview(null, null, 0, 0);
                    e.getPreviewAttachments().clear();
                }
            }
            catch (Throwable ex)
            {
                log.warn("Editor hide failed", ex);
            }
        });
    }

    /** Point the particle engine at the current preview model on the current tile. */
    private void pushPreview()
    {
        ParticleEngine e = ParticleFx.getEngine();
        if (e == null || object == null)
        {
            return;
        }
        LocalPoint lp = effectiveLoc();
        if (lp == null)
        {
            return;
        }
        int ground = Perspective.getTileHeight(client, lp, placedPlane);
        // The engine gets the same ground-minus-offset Z and orientation as the object, so
        // particles line up with the drawn model; every change to offset, height or rotation must
        // come back through here.
        e.setPreview(object.getModel(), lp, orientation, ground - heightOffset);
    }
}
