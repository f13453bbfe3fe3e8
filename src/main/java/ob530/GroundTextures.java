package ob530;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Look-aware table of ground texture rows for underlays and overlays.
 * <p>
 * Each row stores an engine-style vertex texture, the snapped texture scale
 * period, and whether the material is water.
 * <p>
 * The table follows the current look. For looks 530 and 569 it is read from
 * {@code ground-map.tsv} in the look's dump directory under
 * {@code ~/rsmod/.data/dumps/} when that file is readable, otherwise from a
 * bundled {@code ground-<look>.tsv} on the classpath. Any other look, or a look
 * with no map, leaves the table inactive.
 */
public final class GroundTextures {
    private static final Logger log = LoggerFactory.getLogger(GroundTextures.class);

    /** A routing row. The vertex texture is stored as {@code -(defId + 1)};
     *  water materials are additionally offset by {@link #WATER_TEX_OFFSET}. */
    public static final class Row {
        /** Offset folded into water-material texture ids. */
        public static final int WATER_TEX_OFFSET = 8192;

        /** Engine-format vertex texture: {@code -(defId + 1)}, with
         *  {@link #WATER_TEX_OFFSET} folded in for water materials. */
        public final int vertexTex;
        /** Snapped texture-scale period (64, 128, 256, or 512). */
        public final int period;
        /** True when the material is a water texture. */
        public final boolean water;

        Row(int defId, int scale, boolean water) {
            // Water rows add the offset before negating, so defId 5 becomes -6 and water defId 5
            // becomes -(6 + 8192) = -8198.
            this.vertexTex = -((defId + 1) + (water ? WATER_TEX_OFFSET : 0));
            // An arbitrary scale is stored as the nearest of 64, 128, 256 or 512.
            this.period = snapPeriod(scale);
            this.water = water;
        }

        /** The texture-set def id (water materials are stored offset). */
        public int defId() {
            int t = -vertexTex - 1;
            // Undoes the constructor: -8198 gives t = 8197, which is at least the offset, so the
            // result is 5. A plain defId of 8192 or more would be read back as water-offset.
            return t >= WATER_TEX_OFFSET ? t - WATER_TEX_OFFSET : t;
        }
    }

    private final Map<Integer, Row> underlays = new HashMap<>();
    private final Map<Integer, Row> overlays = new HashMap<>();
    private boolean active;
    private String loadedLook = "";

    public boolean isActive() { return active; }

    /** Underlay row for {@code id}, or null when the map has no entry. */
    public Row underlay(int id) { return underlays.get(id); }

    /** Overlay row for {@code id}, or null. */
    public Row overlay(int id) { return overlays.get(id); }

    public Map<Integer, Row> underlayRows() { return Collections.unmodifiableMap(underlays); }

    public Map<Integer, Row> overlayRows() { return Collections.unmodifiableMap(overlays); }

    private static int snapPeriod(int scale) {
        int best = 64;
        for (int p = 64; p <= 512; p <<= 1) {
            // The strict less-than keeps the smaller period on a tie, so a scale of 96 snaps to
            // 64. Anything below 64 gives 64 and anything above 512 gives 512.
            if (Math.abs(p - scale) < Math.abs(best - scale)) best = p;
        }
        return best;
    }

    /** Reads the current look's map. Idempotent per look. For looks 530 and
     *  569 the on-disk dump takes priority and this falls back to the bundled
     *  {@code ground-<look>.tsv} when none exists. Inactive when neither is
     *  available. */
    public void reload() {
        String look = currentLook();
        // The look file is read on every call, but the tables are only rebuilt when its contents
        // change. An unreadable look file gives "", which matches the initial value, so nothing
        // reloads.
        if (look.equals(loadedLook)) return;
        loadedLook = look;
        underlays.clear();
        overlays.clear();
        // Cleared before any early return, so switching to an unsupported look never leaves the
        // previous look's rows live.
        active = false;
        if (!look.equals("530") && !look.equals("569")) {
            log.info("530 ground: inactive (look '{}')", look);
            return;
        }
        // Look 530 uses a directory with no hyphen. Every other supported look uses "look-" plus
        // its number.
        String dumpDir = look.equals("530") ? "look530" : "look-" + look;
        Path dump = Paths.get(System.getProperty("user.home"),
                "rsmod", ".data", "dumps", dumpDir, "ground-map.tsv");
        try {
            if (Files.isReadable(dump)) {
                try (BufferedReader reader = Files.newBufferedReader(dump, StandardCharsets.UTF_8)) {
                    parse(reader);
                }
                log.info("530 ground: {} underlay + {} overlay rows from {}", underlays.size(), overlays.size(), dump);
            } else {
                // Bundled fallback from the classpath when no on-disk dump exists.
                String bundledResource = "ground-" + look + ".tsv";
                InputStream in = GroundTextures.class.getResourceAsStream(bundledResource);
                // Getting here means neither source exists. Both maps are already empty and active
                // stays false.
                if (in == null) {
                    log.warn("530 ground: no map for look {} (neither {} nor a bundled copy)", look, dump);
                    return;
                }
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    parse(reader);
                }
                log.info("530 ground: {} underlay + {} overlay rows from bundled map", underlays.size(), overlays.size());
            }
            // A file that parses but holds no data rows leaves the table inactive.
            active = !underlays.isEmpty() || !overlays.isEmpty();
        } catch (Exception e) {
            log.warn("530 ground: failed to load map for look {}", look, e);
            // A parse error partway through can leave some rows already inserted, so both maps are
            // emptied. Active is still false at this point.
            underlays.clear();
            overlays.clear();
        }
    }

    private void parse(BufferedReader reader) throws Exception {
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] cols = line.split("\t");
            // Short rows are skipped silently, but a non-numeric field throws and aborts the whole
            // load.
            if (cols.length < 5) continue;
            int id = Integer.parseInt(cols[1]);
            Row row = new Row(Integer.parseInt(cols[2]), Integer.parseInt(cols[3]), cols[4].equals("1"));
            // Any kind tag other than "u" is filed as an overlay. A duplicate id replaces the
            // earlier row.
            if (cols[0].equals("u")) {
                underlays.put(id, row);
            } else {
                overlays.put(id, row);
            }
        }
    }

    private static String currentLook() {
        try {
            Path lookFile = Paths.get(System.getProperty("user.home"), ".loki", "look.txt");
            if (!Files.isReadable(lookFile)) return "";
            return new String(Files.readAllBytes(lookFile), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            return "";
        }
    }
}
