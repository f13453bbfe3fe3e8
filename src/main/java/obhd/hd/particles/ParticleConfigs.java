/*
 * Keeps particle emitter, effector, test and weather configurations read from JSON files in the
 * user's particles directory, and reloads each one when its file's modification time changes.
 * poll() is the throttled entry point: it passes each file to reloadIfChanged, which reads the
 * text, hands it to the matching load method and returns the timestamp that poll stores back. The
 * save methods write a file and then record its new timestamp, so the next poll does not reload
 * what was just written. Emitters read from file get the bundled locked configs laid over them,
 * and bundled stock configs are read lazily to reset single emitters.
 */
package obhd.hd.particles;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParticleConfigs
{
    private static final Logger log = LoggerFactory.getLogger(ParticleConfigs.class);
    /**
     * Resolved once, when the class loads, from the user.home system property.
     */
    public static final Path DIR = Paths.get(System.getProperty("user.home"), ".runelite", "particles");
    private static final Gson GSON = new Gson();

    /**
     * Keyed by each config's id, so a duplicate id in a file keeps the last entry read.
     */
    public final Map<Integer, ParticleEmitterType> emitters = new HashMap<>();
    public final Map<Integer, ParticleEffectorType> effectors = new HashMap<>();
    public TestConfig test;

    /**
     * -1 marks a file not yet seen or found missing, so the first poll that finds the file loads
     * it.
     */
    private long emittersLastModified = -1;
    private long effectorsLastModified = -1;
    private long testLastModified = -1;
    /**
     * Starts at 0, so the first poll is never throttled.
     */
    private long lastCheck;

    /** Display label for an id, read once from labels667.json. */
    public static synchronized String labelFor(int id)
    {
        // The map is created before anything is read, so a missing file or a read failure leaves
        // it empty and the file is never read again.
        if (labels == null)
        {
            labels = new HashMap<>();
            try
            {
                Path f = DIR.resolve("labels667.json");
                if (Files.exists(f))
                {
                    // Picks out every "digits": "string" pair in the text, allowing backslash
                    // escapes inside the value; pairs with non-numeric keys or non-string values
                    // are skipped.
                    java.util.regex.Matcher m = java.util.regex.Pattern
                        .compile("\"(\\d+)\":\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
                        .matcher(new String(Files.readAllBytes(f)));
                    while (m.find())
                    {
                        // Only escaped quotes and escaped backslashes are undone. A key too large
                        // for an int throws here, ends the fill and keeps the entries already
                        // added.
                        labels.put(Integer.parseInt(m.group(1)),
                            m.group(2).replace("\\\"", "\"").replace("\\\\", "\\"));
                    }
                }
            }
            catch (Exception ignored)
            {
            }
        }
        // Returns null for any id without a label.
        return labels.get(id);
    }

    private static Map<Integer, String> labels;

    /**
     * Filled by Gson from test.json; fields missing from the file keep these initial values.
     */
    public static class TestConfig
    {
        /** Emitter ids to spawn for testing. */
        public int[] emitterIds = new int[0];
        public int heightOffset = 0;
        public boolean enabled = true;
    }

    /** Next id above both the custom base and every existing emitter id. */
    public int newEmitterId()
    {
        // Starting at 9999 keeps custom ids at 10000 or above: existing ids {500, 10003} give
        // 10004, and an empty map gives 10000.
        int max = 9999;
        for (int id : emitters.keySet()) max = Math.max(max, id);
        return max + 1;
    }

    /** Preset names accepted by createFromPreset. */
    public static final String[] PRESETS = {
        "Blank", "Comp cape sparkle", "Fire", "Snow", "Sparkle", "Smoke", "Glow ball"
    };

    /** Creates a new custom emitter from a preset, saves and returns its id. */
    public int createFromPreset(String preset)
    {
        // Fills in the defaults first, then lets the preset override them; a name that matches no
        // case keeps the defaults just as Blank does, and a null name throws from the switch
        // before anything is stored.
        ParticleEmitterType t = new ParticleEmitterType();
        t.id = newEmitterId();
        t.scale = 100;
        t.colourPhasePct = 100;
        t.alphaFadePct = 100;
        // defaults, kept by Blank and unknown presets
        t.colourStart = "#FFFFFFFF";
        t.colourMid = "#00FFFFFF";
        t.colourEnd = "#FFFFFFFF";
        t.sizeMin = 131072; t.sizeMax = 131072; t.endSize = -1;
        t.speedMin = 262144; t.speedMax = 262144; t.endSpeed = -1;
        t.lifeMin = 40; t.lifeMax = 50;
        t.rateMin = 128; t.rateMax = 128;
        t.conePitchBase = 0; t.conePitchRange = 4000;
        t.sprite = 0;

        switch (preset)
        {
            case "Blank":
                break;
            case "Comp cape sparkle":
                t.colourStart = "#1EFFFFFF";
                t.colourMid = "#00FFFFFF";
                t.colourEnd = "#5ACCCCCC";
                t.sizeMin = 196608; t.sizeMax = 163840; t.endSize = 16384;
                t.speedMin = 209715; t.speedMax = 314572; t.endSpeed = 734003;
                t.lifeMin = 50; t.lifeMax = 60;
                t.rateMin = 19; t.rateMax = 32;
                t.conePitchBase = 4080; t.conePitchRange = 3920;
                t.gravity = 4.0f;
                t.sprite = 0;
                break;
            case "Fire":
                t.colourStart = "#FFFF9E1E";
                t.colourMid = "#B0FF3300";
                t.colourEnd = "#00330000";
                t.sizeMin = 131072; t.sizeMax = 196608; t.endSize = 32768;
                t.speedMin = 262144; t.speedMax = 524288; t.endSpeed = -1;
                t.lifeMin = 30; t.lifeMax = 45;
                t.rateMin = 320; t.rateMax = 512;
                t.conePitchBase = 3600; t.conePitchRange = 900;
                t.gravity = -12.0f;
                t.sprite = 3;
                break;
            case "Snow":
                t.colourStart = "#3CFFFFFF";
                t.colourMid = "#00FFFFFF";
                t.colourEnd = "#64FFFFCC";
                t.sizeMin = 229376; t.sizeMax = 229376; t.endSize = 131072;
                t.speedMin = -734003; t.speedMax = -1048576; t.endSpeed = -1;
                t.lifeMin = 300; t.lifeMax = 400;
                t.rateMin = 6; t.rateMax = 19;
                // Snow is the only preset here that sets a yaw cone, drag and a texture id; the
                // others keep whatever the emitter type starts with for those fields.
                t.coneYawBase = 4200; t.coneYawRange = 4200;
                t.conePitchBase = 4240; t.conePitchRange = 4240;
                t.dragMode = 2; t.dragStrength = 64;
                t.textureId = 817;
                t.sprite = 0;
                break;
            case "Sparkle":
                t.colourStart = "#FFFFF0A0";
                t.colourMid = "#FFFFFFFF";
                t.colourEnd = "#00FFFFFF";
                t.sizeMin = 131072; t.sizeMax = 163840; t.endSize = 16384;
                t.speedMin = 131072; t.speedMax = 393216; t.endSpeed = -1;
                t.lifeMin = 25; t.lifeMax = 40;
                t.rateMin = 128; t.rateMax = 256;
                t.conePitchBase = 0; t.conePitchRange = 12000;
                t.gravity = 2.0f;
                t.sprite = 2;
                break;
            case "Smoke":
                t.colourStart = "#70909090";
                t.colourMid = "#40808080";
                t.colourEnd = "#00707070";
                t.sizeMin = 262144; t.sizeMax = 393216; t.endSize = 655360;
                t.speedMin = 65536; t.speedMax = 131072; t.endSpeed = -1;
                t.lifeMin = 120; t.lifeMax = 180;
                t.rateMin = 48; t.rateMax = 96;
                t.conePitchBase = 3600; t.conePitchRange = 1600;
                t.gravity = -8.0f;
                t.sprite = 5;
                break;
            case "Glow ball":
                t.colourStart = "#FF66CCFF";
                t.colourMid = "#A03399FF";
                t.colourEnd = "#000033AA";
                t.sizeMin = 163840; t.sizeMax = 196608; t.endSize = 65536;
                t.speedMin = 131072; t.speedMax = 262144; t.endSpeed = -1;
                t.lifeMin = 40; t.lifeMax = 60;
                t.rateMin = 256; t.rateMax = 384;
                t.conePitchBase = 0; t.conePitchRange = 16000;
                t.clump = 80;
                t.sprite = 0;
                break;
        }
        // Runs derive() before storing, as every load path does, so each emitter in the map has
        // been derived.
        t.derive();
        emitters.put(t.id, t);
        saveEmitters();
        return t.id;
    }

    public void saveEmitters()
    {
        try
        {
            // one line per emitter, in id order
            List<ParticleEmitterType> list =
                new java.util.ArrayList<>(emitters.values());
            // Sorting by id makes the written order independent of HashMap iteration.
            list.sort(java.util.Comparator.comparingInt(e -> e.id));
            StringBuilder sb = new StringBuilder("[\n");
            for (int i = 0; i < list.size(); i++)
            {
                sb.append("  ").append(GSON.toJson(list.get(i)));
                // A comma goes after every entry but the last, keeping the array valid; an empty
                // map writes an empty array.
                sb.append(i < list.size() - 1 ? ",\n" : "\n");
            }
            sb.append("]\n");
            Path path = DIR.resolve("emitters.json");
            // Creates or truncates the file; if the directory is missing this throws and the
            // failure is only logged.
            Files.write(path, sb.toString().getBytes());
            // Recording the fresh timestamp makes the next poll see the file as unchanged. If the
            // write fails, the old timestamp stays, so poll reloads whatever is on disk.
            emittersLastModified = Files.getLastModifiedTime(path).toMillis();
        }
        catch (IOException | RuntimeException ex)
        {
            log.warn("Failed to save emitters.json", ex);
        }
    }

    /** Re-checks files for changes (throttled to once per 2 seconds). */
    public void poll()
    {
        long now = System.currentTimeMillis();
        // For example, with lastCheck at 10000, a call at 11500 returns at once and a call at
        // 12000 goes ahead.
        if (now - lastCheck < 2000)
        {
            return;
        }
        lastCheck = now;
        // Each call returns the timestamp to keep, which is -1 when the file is absent.
        emittersLastModified = reloadIfChanged(DIR.resolve("emitters.json"), emittersLastModified, this::loadEmitters);
        effectorsLastModified = reloadIfChanged(DIR.resolve("effectors.json"), effectorsLastModified, this::loadEffectors);
        testLastModified = reloadIfChanged(DIR.resolve("test.json"), testLastModified, this::loadTest);
        // weather.json is only polled while snow tile painting is off
        if (!ParticleTuning.paintSnowTiles)
        {
            // weatherLastModified is left alone while this is skipped, so an edit made meanwhile
            // is picked up once polling resumes.
            weatherLastModified = reloadIfChanged(DIR.resolve("weather.json"), weatherLastModified, this::loadWeather);
        }
    }

    /** A weather zone read from weather.json. */
    public static class WeatherZone
    {
        /**
         * These initial values apply to any field missing from a zone in weather.json.
         */
        public int[] regions;
        public int emitter = 695;
        public float perSecond = 60f;
        public int radius = 14;
        public int height = 900;
        /** Explicit tiles, one int array each. */
        public List<int[]> tiles;
        /**
         * Gson skips transient fields, so this is never read from or written to weather.json.
         */
        public transient float accum;
    }

    /**
     * loadWeather swaps the whole reference instead of editing the list, and volatile lets other
     * threads see the new list.
     */
    public volatile List<WeatherZone> weather = java.util.Collections.emptyList();
    private long weatherLastModified = -1;

    private void loadWeather(String json)
    {
        try
        {
            // Gson returns null for an empty file or a literal null, which becomes an empty list.
            // A parse failure is caught here and keeps the previous zones, yet reloadIfChanged
            // still records the new timestamp.
            List<WeatherZone> zones = GSON.fromJson(json,
                new TypeToken<List<WeatherZone>>() {}.getType());
            weather = zones != null ? zones : java.util.Collections.emptyList();
            log.info("Loaded {} weather zones", weather.size());
        }
        catch (Exception ex)
        {
            log.warn("Failed to parse weather.json", ex);
        }
    }

    /** Writes the in-memory weather zones to weather.json. */
    public void saveWeather()
    {
        try
        {
            Path path = DIR.resolve("weather.json");
            // Writes every zone field except the transient accumulator.
            Files.writeString(path, GSON.toJson(weather));
            weatherLastModified = Files.getLastModifiedTime(path).toMillis();
        }
        catch (Exception ex)
        {
            log.warn("Failed to save weather.json", ex);
        }
    }

    private Map<Integer, ParticleEmitterType> stock;

    private void ensureStock()
    {
        // The map is set before the resource is read, so a missing or unreadable bundle is never
        // retried and hasStock then returns false.
        if (stock != null)
        {
            return;
        }
        stock = new HashMap<>();
        try (java.io.InputStream in = getClass().getResourceAsStream("/obhd/hd/stock-emitters.json"))
        {
            if (in == null)
            {
                log.warn("stock-emitters.json not bundled");
                return;
            }
            String json = new String(in.readAllBytes());
            List<ParticleEmitterType> list =
                GSON.fromJson(json, new TypeToken<List<ParticleEmitterType>>() {}.getType());
            // A resource holding a literal null leaves list null, which throws into the catch
            // below.
            for (ParticleEmitterType t : list)
            {
                t.derive();
                stock.put(t.id, t);
            }
            log.info("Loaded {} stock emitter references", stock.size());
        }
        catch (Exception ex)
        {
            log.warn("Failed to load stock emitter reference", ex);
        }
    }

    /** True when a bundled stock config exists for the id. */
    public boolean hasStock(int id)
    {
        ensureStock();
        return stock.containsKey(id);
    }

    /** Replaces an emitter with a copy of its bundled stock config and saves. */
    public boolean resetToStock(int id)
    {
        ensureStock();
        ParticleEmitterType s = stock.get(id);
        if (s == null)
        {
            return false;
        }
        // The round trip through JSON gives a separate copy, so edits to the emitter never reach
        // the stock entry; the copy carries only what Gson writes, so it is derived again.
        ParticleEmitterType copy = GSON.fromJson(GSON.toJson(s), ParticleEmitterType.class);
        copy.derive();
        emitters.put(id, copy);
        saveEmitters();
        return true;
    }

    /**
     * Lets reloadIfChanged call any of the load methods through a method reference.
     */
    private interface Loader
    {
        void load(String json);
    }

    private long reloadIfChanged(Path path, long lastModified, Loader loader)
    {
        // Starts at the old value, so a failure before the timestamp is read hands back the old
        // timestamp.
        long modified = lastModified;
        try
        {
            // A missing file returns -1. Only a test config is cleared when its file disappears;
            // emitters, effectors and weather keep their last loaded values.
            if (!Files.exists(path))
            {
                if (lastModified != -1 && path.endsWith("test.json"))
                {
                    test = null;
                }
                return -1;
            }
            modified = Files.getLastModifiedTime(path).toMillis();
            // For example, a file stamped 5000 with lastModified -1 is loaded and 5000 returned;
            // the next poll sees 5000 again and skips it.
            if (modified == lastModified)
            {
                return lastModified;
            }
            // Exceptions from a loader, such as Gson parse errors or the null checks, reach the
            // catch below.
            loader.load(new String(Files.readAllBytes(path)));
            return modified;
        }
        catch (IOException | RuntimeException ex)
        {
            log.warn("Failed to load particle config {}", path, ex);
            // On a read or parse failure the broken file's timestamp is kept, so the same broken
            // file is retried only after it changes again.
            return modified;
        }
    }

    private void loadEmitters(String json)
    {
        // Gson returns null for an empty file.
        List<ParticleEmitterType> list = GSON.fromJson(json, new TypeToken<List<ParticleEmitterType>>() {}.getType());
        // The map is cleared before refilling, so ids removed from the file disappear; a parse
        // exception thrown above, or an empty file, leaves the old map untouched.
        java.util.Objects.requireNonNull(list, "no emitter list");
        emitters.clear();
        for (ParticleEmitterType type : list)
        {
            type.derive();
            emitters.put(type.id, type);
        }
        // Applied after the file entries, so a locked id replaces the same id from emitters.json.
        applyLockedEmitters();
        log.info("Loaded {} particle emitter configs", emitters.size());
    }

    /**
     * Locked emitters always come from the bundled copy, overriding anything in
     * emitters.json. Skipped while the .dev marker is present.
     */
    private void applyLockedEmitters()
    {
        if (Files.exists(DIR.resolve(".dev")))
        {
            return;
        }
        // The bundled file is read again on every emitters reload, unlike the stock configs; if it
        // is absent, the file entries stand.
        try (java.io.InputStream in = getClass().getResourceAsStream("/obhd/hd/locked-emitters.json"))
        {
            if (in == null)
            {
                return;
            }
            String json = new String(in.readAllBytes());
            List<ParticleEmitterType> list =
                GSON.fromJson(json, new TypeToken<List<ParticleEmitterType>>() {}.getType());
            // A resource holding a literal null leaves list null, which throws into the catch
            // below after nothing has been applied.
            for (ParticleEmitterType t : list)
            {
                t.derive();
                emitters.put(t.id, t);
            }
            log.info("Applied {} locked emitter configs", list.size());
        }
        catch (Exception ex)
        {
            log.warn("Failed to load locked emitters", ex);
        }
    }

    private void loadEffectors(String json)
    {
        // Follows the same path as loadEmitters, without a locked layer: an empty or broken file
        // throws before the clear and keeps the old map.
        List<ParticleEffectorType> list = GSON.fromJson(json, new TypeToken<List<ParticleEffectorType>>() {}.getType());
        java.util.Objects.requireNonNull(list, "no effector list");
        effectors.clear();
        for (ParticleEffectorType type : list)
        {
            type.derive();
            effectors.put(type.id, type);
        }
        log.info("Loaded {} particle effector configs", effectors.size());
    }

    private void loadTest(String json)
    {
        // An empty file gives null, which sets test to null.
        test = GSON.fromJson(json, TestConfig.class);
        log.info("Loaded particle test config: emitters={}", test != null ? Arrays.toString(test.emitterIds) : null);
    }
}
