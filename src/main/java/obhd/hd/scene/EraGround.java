package obhd.hd.scene;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import ob530.GroundTextures;

import obhd.hd.scene.areas.Area;
import obhd.hd.scene.ground_materials.GroundMaterial;
import obhd.hd.scene.materials.Material;
import obhd.hd.scene.tile_overrides.TileOverride;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Era-aware ground textures.
 *
 * <p>Registers one "ERA_GROUND_&lt;defId&gt;" material per ground def used by the era data
 * (capped at {@link #MAX_MATERIALS}, ranked by usage), and builds one tile override per
 * (defId, period) group of non-water overlay/underlay rows onto that material.
 */
public final class EraGround
{
    private static final Logger log = LoggerFactory.getLogger(EraGround.class);

    /** False disables the era ground overrides. */
    public static boolean enabled = true;

    /**
     * Cap on era ground materials registered; ground defs ranked past it keep their stock
     * ground texture.
     */
    private static final int MAX_MATERIALS = 24;

    /** Usage weight of an underlay row relative to an overlay row when ranking ground defs. */
    private static final int UNDERLAY_USAGE_WEIGHT = 1000;

    /** Era ground texture data, re-read by {@link #reload()}. */
    private static final GroundTextures MAP = new GroundTextures();

    private EraGround() { }

    /**
     * Re-reads the era ground texture data.
     */
    public static void reload()
    {
        MAP.reload();
    }

    // Material registration

    private static String materialName(int defId)
    {
        return "ERA_GROUND_" + defId;
    }

    /**
     * Registers the "ERA_GROUND_&lt;defId&gt;" materials for the most used ground defs
     * (capped at {@link #MAX_MATERIALS}, ranked by underlay+overlay usage), and maps each onto
     * its vanilla texture index unless that index is already claimed.
     */
    public static void registerMaterials(Map<String, Material> materialMap, Material[] vanillaMapping)
    {
        // Re-read the era data before ranking the defs.
        reload();
        if (!MAP.isActive())
        {
            return; // no active era data; stock materials apply
        }

        // Rank ground defs by how often non-water rows use them. Underlay uses are weighted heavily
        // so a def filling whole underlays beats one that only appears in a few overlays.
        HashMap<Integer, Integer> usage = new HashMap<>();
        for (GroundTextures.Row row : MAP.underlayRows().values())
        {
            int defId = defId(row);
            // The bounds check keeps defId a valid index into vanillaMapping for the registration
            // loop below.
            if (!row.water && defId >= 0 && defId < vanillaMapping.length)
            {
                // With this weight, one underlay row scores 1000, which outranks a def seen in 999
                // overlay rows.
                usage.merge(defId, UNDERLAY_USAGE_WEIGHT, Integer::sum);
            }
        }
        for (GroundTextures.Row row : MAP.overlayRows().values())
        {
            int defId = defId(row);
            if (!row.water && defId >= 0 && defId < vanillaMapping.length)
            {
                usage.merge(defId, 1, Integer::sum);
            }
        }
        ArrayList<Integer> byUsage = new ArrayList<>(usage.keySet());
        // Sorts by descending score. Defs with equal scores keep the HashMap's iteration order, so
        // which of them fall past the cap is not fixed.
        byUsage.sort((a, b) -> usage.get(b) - usage.get(a));

        HashMap<Integer, Material> registered = new HashMap<>();
        for (int defId : byUsage)
        {
            if (registered.size() >= MAX_MATERIALS)
            {
                break;
            }
            // The material falls back to the vanilla texture at index defId.
            Material m = new Material().name(materialName(defId)).vanillaTextureIndex(defId).isFallbackVanillaMaterial(true);
            registered.put(defId, m);
            materialMap.put(m.name, m);
            // Keep an existing vanilla mapping for this def if something else already claims it.
            if (vanillaMapping[defId] == null || vanillaMapping[defId] == Material.NONE)
            {
                vanillaMapping[defId] = m;
            }
        }

        if (!registered.isEmpty())
        {
            // The second count is the number of ranked defs left without an era material.
            log.info("Era ground: {} materials registered ({} defs past the cap keep stock ground)",
                     registered.size(), Math.max(0, byUsage.size() - registered.size()));
        }
    }

    // Overrides

    // Groups non-water layer rows by (defId, period) across overlays and underlays, and emits one
    // override per group onto ERA_GROUND_<defId>. Layer ids are the row keys plus one.
    public static TileOverride[] buildOverrides()
    {
        // Re-read the era data before building, same as registerMaterials.
        reload();
        // Unlike registerMaterials, this checks enabled, so materials may still be registered
        // while no overrides are built.
        if (!enabled || !MAP.isActive())
        {
            return new TileOverride[0];
        }
        Map<Long, List<Integer>> overlayGroups = new HashMap<>();
        Map<Long, List<Integer>> underlayGroups = new HashMap<>();
        for (Map.Entry<Integer, GroundTextures.Row> e : MAP.overlayRows().entrySet())
        {
            GroundTextures.Row row = e.getValue();
            if (!row.water)
            {
                // Layer ids are the row key plus one, so row key 0 is emitted as overlay id 1.
                overlayGroups.computeIfAbsent(groupKey(row), k -> new ArrayList<>()).add(e.getKey() + 1);
            }
        }
        for (Map.Entry<Integer, GroundTextures.Row> e : MAP.underlayRows().entrySet())
        {
            GroundTextures.Row row = e.getValue();
            if (!row.water)
            {
                underlayGroups.computeIfAbsent(groupKey(row), k -> new ArrayList<>()).add(e.getKey() + 1);
            }
        }
        HashMap<Integer, GroundMaterial> groundMaterials = new HashMap<>();
        ArrayList<TileOverride> overrides = new ArrayList<>();
        TreeSet<Long> keys = new TreeSet<>();
        keys.addAll(overlayGroups.keySet());
        keys.addAll(underlayGroups.keySet());
        // TreeSet orders groups by key, so overrides come out sorted by defId and then by period
        // within each def.
        for (long key : keys)
        {
            // Unpacks groupKey: defId 5 with period 64 packs to 5 * 65536 + 64 = 327744, which
            // splits back into 5 and 64.
            int defId = (int) (key >> 16);
            int period = (int) (key & 0xffff);
            // Only defs that registerMaterials ranked within the cap have a material. Groups for
            // any other def are skipped, so those tiles keep their stock ground.
            Material material = MaterialManager.MATERIAL_MAP.get(materialName(defId));
            if (material == null || material == Material.NONE)
            {
                continue;
            }

            TileOverride o = new TileOverride();
            o.name = materialName(defId) + "_" + period;
            o.area = Area.ALL;
            // All periods of one def share a single GroundMaterial instance, built the first time
            // that def is met.
            o.groundMaterial = groundMaterials.computeIfAbsent(defId, id -> new GroundMaterial(materialName(id), material));
            o.blended = true;
            // Scale the texture by the group's period relative to a 128-unit tile.
            o.uvScale = 128f / period;

            List<Integer> over = overlayGroups.get(key);
            List<Integer> under = underlayGroups.get(key);
            if (over != null)
            {
                o.overlayIds = over.stream().mapToInt(Integer::intValue).toArray();
            }
            if (under != null)
            {
                o.underlayIds = under.stream().mapToInt(Integer::intValue).toArray();
            }
            overrides.add(o);
        }
        if (!overrides.isEmpty())
        {
            log.info("Era ground: {} grass overrides active", overrides.size());
        }
        return overrides.toArray(new TileOverride[0]);
    }

    // Helpers

    /** Row to defId, via the row's own contents. */
    private static int defId(GroundTextures.Row row)
    {
        return row.defId();
    }

    /** Row grouping key: defId shifted into the high bits, period in the low 16 bits. */
    private static long groupKey(GroundTextures.Row row)
    {
        return ((long) defId(row) << 16) | row.period;
    }
}
