package obhd.hd.scene.materials;

/** A surface material, set up with a fluent chain. */
public class Material {
    /** The material that stands for none. */
    public static final Material NONE = new Material().name("NONE");

    public String name;
    /** The stock texture this material stands in for, -1 for none. */
    public int vanillaTextureIndex = -1;
    /** Whether this material is used where the stock texture would be. */
    public boolean isFallbackVanillaMaterial;

    /**
     * Each setter returns this so a material is built in one chain, as NONE is.
     */
    public Material name(String name) {
        this.name = name;
        return this;
    }

    public Material vanillaTextureIndex(int index) {
        this.vanillaTextureIndex = index;
        return this;
    }

    public Material isFallbackVanillaMaterial(boolean fallback) {
        this.isFallbackVanillaMaterial = fallback;
        return this;
    }
}
