package evdero;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Player;
import net.runelite.api.Scene;
import net.runelite.api.SceneTileModel;
import net.runelite.api.SceneTilePaint;
import net.runelite.api.Tile;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diagnostic for how far the loaded scene's ground actually reaches.
 *
 * <p>Measures the drawn ground around the player on the extended tile array: the
 * distance to each ground edge, the luminance near and far, and how many void tiles
 * lie inside the scene. Results go to the log and to {@code ~/.loki/scene-extent.log}.
 *
 * <p>Runs on each new scene (by base X/Y and scene identity) and otherwise at most
 * once per {@link #PERIOD_MS}.
 */
public final class SceneExtentProbe {

    /** Offset of scene coordinates inside the extended tile array. */
    private static final int SCENE_OFFSET = 40;

    /** Minimum time between measurements of the same scene. */
    private static final long PERIOD_MS = 30_000L;

    /** Ground at or below this luminance counts as black. */
    private static final int DARK_LUMINANCE = 0x04;

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final Logger log = LoggerFactory.getLogger(SceneExtentProbe.class);

    private static long nextAllowed;
    private static int lastBaseX = Integer.MIN_VALUE;
    private static int lastBaseY = Integer.MIN_VALUE;
    private static int lastSceneId;

    private SceneExtentProbe() {
    }

    /** Start a session's worth of state now. */
    public static void reset() {
        nextAllowed = 0L;
        lastBaseX = Integer.MIN_VALUE;
        lastBaseY = Integer.MIN_VALUE;
        lastSceneId = 0;
    }

    /** Cheap until it either sees a new scene or the throttle elapses. */
    public static void poll(String renderer, Client client, int drawDistance, int configChunks) {
        try {
            if (client.getGameState() != GameState.LOGGED_IN) {
                return;
            }
            WorldView wv = client.getTopLevelWorldView();
            if (wv == null) {
                return;
            }
            Scene scene = wv.getScene();
            if (scene == null) {
                return;
            }

            long now = System.currentTimeMillis();
            // Identity hash tells a rebuilt scene at the same base apart; a colliding hash can
            // make a new scene look unchanged until the period elapses.
            int id = System.identityHashCode(scene);
            boolean newScene = scene.getBaseX() != lastBaseX
                    || scene.getBaseY() != lastBaseY
                    || id != lastSceneId;
            if (!newScene && now < nextAllowed) {
                return;
            }
            // Recorded before measuring so a failing measurement is not retried every poll.
            lastBaseX = scene.getBaseX();
            lastBaseY = scene.getBaseY();
            lastSceneId = id;
            nextAllowed = now + PERIOD_MS;

            measure(renderer, client, scene, drawDistance, configChunks);
        } catch (Throwable t) {
            log.debug("scene extent probe failed", t);
        }
    }

    private static void measure(String renderer, Client client, Scene scene, int drawDistance,
            int configChunks) {
        Player local = client.getLocalPlayer();
        if (local == null) {
            return;
        }
        LocalPoint lp = local.getLocalLocation();
        if (lp == null) {
            return;
        }
        // Player position as an index into the extended tile array.
        int px = lp.getSceneX() + SCENE_OFFSET;
        int pz = lp.getSceneY() + SCENE_OFFSET;
        int plane = local.getWorldLocation().getPlane();

        Tile[][][] tiles = scene.getExtendedTiles();
        if (plane < 0 || plane >= tiles.length) {
            return;
        }
        int size = tiles[plane].length;

        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        int drawn = 0;
        int dark = 0;
        long nearSum = 0, farSum = 0;
        int nearCount = 0, farCount = 0;

        // Bounds of the loaded scene in scene coordinates; instances get no extra chunks.
        int extraChunks = scene.isInstance() ? 0 : configChunks;
        // Each extra chunk adds 8 tiles per side; for example 2 chunks give scene bounds -16 to
        // 120.
        int sceneMin = -extraChunks * 8;
        int sceneMax = 104 + extraChunks * 8;

        // Void tiles strictly inside the loaded scene are counted separately from the
        // ones outside it.
        int voidTiles = 0;
        int blackFilled = 0;
        int nearestBlack = Integer.MAX_VALUE;

        for (int x = 0; x < size; x++) {
            for (int z = 0; z < tiles[plane][x].length; z++) {
                int lum = groundLuminance(tiles[plane][x][z]);
                if (lum < 0) {
                    voidTiles++;
                    int sx = x - SCENE_OFFSET;
                    int sz = z - SCENE_OFFSET;
                    // Interior means strictly inside, on both axes.
                    if (sx > sceneMin && sz > sceneMin && sx < sceneMax - 1 && sz < sceneMax - 1) {
                        blackFilled++;
                        // Distance uses the same square rings as the luminance split.
                        nearestBlack = Math.min(nearestBlack, Math.max(Math.abs(x - px), Math.abs(z - pz)));
                    }
                    continue;
                }
                drawn++;

                if (x < minX) minX = x;
                if (x > maxX) maxX = x;
                if (z < minZ) minZ = z;
                if (z > maxZ) maxZ = z;

                if (lum <= DARK_LUMINANCE) {
                    dark++;
                }

                // Chebyshev distance: rings are square.
                int cheb = Math.max(Math.abs(x - px), Math.abs(z - pz));
                // Tiles between 21 and 59 tiles away count in neither average.
                if (cheb <= 20) {
                    nearSum += lum;
                    nearCount++;
                } else if (cheb >= 60) {
                    farSum += lum;
                    farCount++;
                }
            }
        }

        // Without drawn ground minX and maxX stay at their sentinels, so edge distances would be
        // meaningless.
        if (drawn == 0) {
            write(String.format("%s: plane %d has NO drawn ground at all (base %d,%d)",
                    renderer, plane, scene.getBaseX(), scene.getBaseY()));
            return;
        }

        // Distances from player to each ground edge, in tiles.
        int west = px - minX;
        int east = maxX - px;
        int south = pz - minZ;
        int north = maxZ - pz;

        int spanX = maxX - minX + 1;
        // Assumes 16 extra tiles per chunk across the width; for example a span of 136 gives 2.
        int impliedChunks = Math.round((spanX - 104) / 16.0f);

        String header = String.format(
                "%s: drawDistance=%d configChunks=%d clientExpandedMapLoading=%d"
                        + " arraySize=%d instance=%s sceneId=%08x",
                renderer, drawDistance, configChunks, client.getExpandedMapLoading(),
                size, scene.isInstance(), System.identityHashCode(scene));

        String extent = String.format(
                "  player world=(%d,%d,%d) exIdx=(%d,%d) drawnGround=%d spanX=%d impliedChunks=%d"
                        + " ground edge in tiles: W=%d E=%d S=%d N=%d",
                local.getWorldLocation().getX(), local.getWorldLocation().getY(), plane,
                px, pz, drawn, spanX, impliedChunks, west, east, south, north);

        String light = String.format(
                "  luminance near(<=20t)=%s far(>=60t)=%s  blackTiles=%d/%d",
                nearCount == 0 ? "n/a" : String.valueOf(nearSum / nearCount),
                farCount == 0 ? "n/a" : String.valueOf(farSum / farCount),
                dark, drawn);

        String fill = String.format(
                "  voidTiles=%d ofWhichGapFilledBlack=%d nearestBlackTile=%s tiles from player",
                voidTiles, blackFilled,
                nearestBlack == Integer.MAX_VALUE ? "none" : String.valueOf(nearestBlack));

        log.info("[scene-extent] {}", header);
        log.info("[scene-extent] {}", extent);
        log.info("[scene-extent] {}", light);
        log.info("[scene-extent] {}", fill);
        write(header);
        write(extent);
        write(light);
        write(fill);
    }

    /**
     * The luminance (0..127) a tile's ground is drawn at, or -1 when there is no
     * ground there at all.
     */
    private static int groundLuminance(Tile tile) {
        int lum = groundLuminanceOf(tile);
        // A tile with no ground of its own falls back to its bridge tile.
        return lum < 0 && tile != null ? groundLuminanceOf(tile.getBridge()) : lum;
    }

    private static int groundLuminanceOf(Tile tile) {
        if (tile == null) {
            return -1;
        }
        SceneTilePaint paint = tile.getSceneTilePaint();
        if (paint != null) {
            // Checks only the NE corner; any other value draws the tile from its SW colour.
            if (paint.getNeColor() == 12345678) {
                // Marks a paint that is not drawn.
                return -1;
            }
            // The low seven bits of the packed HSL colour are the luminance.
            return paint.getSwColor() & 0x7F;
        }
        SceneTileModel model = tile.getSceneTileModel();
        if (model != null) {
            int[] colors = model.getTriangleColorA();
            if (colors != null && colors.length > 0) {
                // Only the first triangle's colour is sampled for the whole tile.
                return colors[0] & 0x7F;
            }
            // A model without colours counts as black.
            return 0;
        }
        return -1;
    }

    private static void write(String line) {
        try {
            File dir = new File(System.getProperty("user.home"), ".loki");
            // A folder that cannot be made drops the line silently.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return;
            }
            // Opened in append mode for each line, so lines from separate runs pile up in one
            // file.
            try (Writer w = new FileWriter(new File(dir, "scene-extent.log"), true)) {
                w.write(LocalTime.now().format(TIME) + " " + line + System.lineSeparator());
            }
        } catch (Exception ignored) {
        }
    }
}
