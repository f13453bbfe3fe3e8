package obhd.hd.scene.areas;

/** A named region of the world. */
public class Area
{
	/** Everywhere. */
	public static final Area ALL = new Area("ALL");

	public final String name;

	public Area(String name)
	{
		this.name = name;
	}
}
