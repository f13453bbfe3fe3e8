/*
 * Holds one shared name-to-material registry in a ConcurrentHashMap; the private constructor keeps
 * the class from being instantiated.
 */
package obhd.hd.scene;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import obhd.hd.scene.materials.Material;

/** The registered materials, by name. */
public final class MaterialManager {
    public static final Map<String, Material> MATERIAL_MAP = new ConcurrentHashMap<>();

    private MaterialManager() {
    }
}
