package obhd.hd.scene.areas;

/** A region of the world. */
public class Area {
    /** Everywhere. */
    public static final Area ALL = new Area();
}
