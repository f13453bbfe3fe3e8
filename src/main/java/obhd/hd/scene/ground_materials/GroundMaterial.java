package obhd.hd.scene.ground_materials;

import obhd.hd.scene.materials.Material;

/** A named ground surface and the material it is drawn with. */
public class GroundMaterial {
    public final String name;
    public final Material material;

    /**
     * Both references are fixed here; the Material they point at keeps public, changeable fields.
     */
    public GroundMaterial(String name, Material material) {
        this.name = name;
        this.material = material;
    }
}
