/*
 * Loads per-def specular exponents for the current look and serves them by single id or as a dense
 * float array. Calling reload reads the look name from ~/.loki/look.txt, returns early if it
 * matches the last loaded look, and otherwise clears the table and marks it inactive before trying
 * the look's dump file. Lookups reflect a look only after reload has run for it; until then
 * specExponent returns 0 for every id.
 */
package ob530;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Look-aware table of per-def specular exponents, read from
 * {@code texture-materials.tsv} in the current look's dump directory under
 * {@code ~/rsmod/.data/dumps/}. Only positive exponents are kept.
 */
public final class TextureMaterials {
    private static final Logger log = LoggerFactory.getLogger(TextureMaterials.class);

    /**
     * Keyed by def id and holds only exponents above zero, so a missing key and an exponent of 0
     * mean the same thing.
     */
    private final Map<Integer, Integer> specExponents = new HashMap<>();
    /**
     * True only after a load put at least one row into the table.
     */
    private boolean active;
    /**
     * Look the table was last built for; reload compares against it to skip rebuilding.
     */
    private String loadedLook = "";

    public boolean isActive() { return active; }

    /** Specular exponent for a def id (0 = no specular). */
    public int specExponent(int defId) {
        Integer exp = specExponents.get(defId);
        return exp == null ? 0 : exp;
    }

    /** Dense per-def exponent array over indices 0..size-1; ids outside that range are skipped. */
    public float[] specArray(int size) {
        float[] exps = new float[size];
        for (Map.Entry<Integer, Integer> entry : specExponents.entrySet()) {
            int id = entry.getKey();
            // Example: size 4 with entries {2: 32, 9: 16} gives [0, 0, 32, 0]; id 9 and any
            // negative id are dropped.
            if (id >= 0 && id < size) exps[id] = entry.getValue();
        }
        return exps;
    }

    /** Reads the current look's map. Idempotent per look. Only looks 530 and
     *  569 have maps; other looks are inactive (exponent 0 everywhere). */
    public void reload() {
        String look = currentLook();
        // Same look as last time keeps the current table, even if the file on disk has changed
        // since.
        if (look.equals(loadedLook)) return;
        // Recorded before loading, so a missing or failed map is not retried until the look
        // changes.
        loadedLook = look;
        specExponents.clear();
        active = false;
        if (!look.equals("530") && !look.equals("569")) {
            log.info("era materials: inactive (look '{}')", look);
            return;
        }
        // Look 530 maps to the directory "look530", look 569 to "look-569".
        String dumpDir = look.equals("530") ? "look530" : ("look-" + look);
        Path dump = Paths.get(System.getProperty("user.home"),
                "rsmod", ".data", "dumps", dumpDir, "texture-materials.tsv");
        try {
            if (!Files.isReadable(dump)) {
                log.warn("era materials: no map for look {} at {}", look, dump);
                return;
            }
            try (BufferedReader reader = Files.newBufferedReader(dump, StandardCharsets.UTF_8)) {
                parse(reader);
            }
            // A readable file with no positive exponents still leaves the table inactive.
            active = !specExponents.isEmpty();
            log.info("era materials: {} specular defs from {}", specExponents.size(), dump);
        } catch (Exception e) {
            log.warn("era materials: failed to load map for look {}", look, e);
            // Discards rows parsed before the failure so no partial table remains; active is still
            // false here.
            specExponents.clear();
        }
    }

    private void parse(BufferedReader reader) throws Exception {
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] cols = line.split("\t");
            // Lines with fewer than five tab-separated columns are skipped, and columns 1 to 3 are
            // not read; a non-numeric id or exponent throws and aborts the whole load in reload.
            if (cols.length < 5) continue;
            int defId = Integer.parseInt(cols[0]);
            int specExp = Integer.parseInt(cols[4]);
            // For duplicate def ids the later positive line wins, and a zero or negative exponent
            // leaves an earlier entry in place.
            if (specExp > 0) specExponents.put(defId, specExp);
        }
    }

    private static String currentLook() {
        try {
            Path lookFile = Paths.get(System.getProperty("user.home"), ".loki", "look.txt");
            if (!Files.isReadable(lookFile)) return "";
            // Trimmed so a trailing newline doesn't stop the match against "530" or "569".
            return new String(Files.readAllBytes(lookFile), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            // Any read error is treated as no look, which reload handles like an unknown look.
            return "";
        }
    }
}
