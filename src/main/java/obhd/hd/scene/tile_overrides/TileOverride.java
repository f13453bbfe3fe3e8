package obhd.hd.scene.tile_overrides;

import obhd.hd.scene.areas.Area;
import obhd.hd.scene.ground_materials.GroundMaterial;

/** Replaces the ground of the tiles in an area whose overlay or underlay id is listed. */
public class TileOverride {
    public String name;
    public Area area;
    public GroundMaterial groundMaterial;
    public boolean blended;
    /**
     * Starts at 1; the other fields start null or false until set.
     */
    public float uvScale = 1;
    public int[] overlayIds;
    public int[] underlayIds;
}
