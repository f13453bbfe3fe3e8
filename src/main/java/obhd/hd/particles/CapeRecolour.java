package obhd.hd.particles;

import java.util.Arrays;

import net.runelite.api.Client;
import net.runelite.api.Player;
import net.runelite.api.Renderable;
import net.runelite.api.kit.KitType;

/**
 * Recolour state for the custom cape. Two varps each pack two 16-bit HSL
 * picks (high and low halves), one per cape area. Faces whose unlit colour
 * belongs to an area with a pick are shifted to that pick's hue and
 * saturation, keeping their relative lightness.
 */
public final class CapeRecolour
{
	public static final int VARP_HSL_A = 5658; // areas 0-1
	public static final int VARP_HSL_B = 5659; // areas 2-3

	private CapeRecolour()
	{
	}

	// non-null while any area has a pick; also serves as the cache key for the preview
	private static volatile int[] table;
	/**
	 * lastA starts at 0 while lastB starts at MIN_VALUE, so the first poll always rebuilds.
	 */
	private static int lastA, lastB = Integer.MIN_VALUE;

	public static void poll(Client client)
	{
		int a = client.getVarpValue(VARP_HSL_A);
		int b = client.getVarpValue(VARP_HSL_B);
		if (a == lastA && b == lastB)
		{
			return;
		}
		lastA = a;
		lastB = b;
		rebuild(a, b);
	}

	// unlit 16-bit HSL source colour -> cape area (-1 = never recoloured)
	private static final byte[] AREA_OF_UNLIT = new byte[65536];
	static
	{
		Arrays.fill(AREA_OF_UNLIT, (byte) -1);
		// any colour not listed stays untouched by the recolour
		int[] electrum = {5436, 5440, 5462, 5480, 5554, 5577, 5579, 5585, 5758}; // area 0
		int[] shadow = {545, 559, 573, 862, 1856, 64434};                       // area 1
		int[] white = {112};                                                    // area 2
		int[] accent = {402};                                                   // area 3
		for (int u : electrum)
		{
			AREA_OF_UNLIT[u] = 0;
		}
		for (int u : shadow)
		{
			AREA_OF_UNLIT[u] = 1;
		}
		for (int u : white)
		{
			AREA_OF_UNLIT[u] = 2;
		}
		for (int u : accent)
		{
			AREA_OF_UNLIT[u] = 3;
		}
	}

	// reference lightness per area, subtracted before adding the pick's lightness
	private static final int[] BASE_L = {60, 47, 112, 18};

	/** 16-bit HSL (6-bit hue, 3-bit saturation, 7-bit lightness) -> 24-bit RGB. */
	public static int hsl16ToRgb(int c)
	{
		// Hue and saturation take the middle of their bucket. Lightness 127 maps to about 0.99, so
		// 255 is never reached exactly.
		double h = ((c >> 10 & 63) + 0.5) / 64.0, s = ((c >> 7 & 7) + 0.5) / 8.0, l = (c & 127) / 128.0;
		double c1 = (1 - Math.abs(2 * l - 1)) * s;
		double x = c1 * (1 - Math.abs((h * 6) % 2 - 1)), m = l - c1 / 2;
		double[] rgb = switch ((int) (h * 6))
		{
			case 0 -> new double[]{c1, x, 0};
			case 1 -> new double[]{x, c1, 0};
			case 2 -> new double[]{0, c1, x};
			case 3 -> new double[]{0, x, c1};
			case 4 -> new double[]{x, 0, c1};
			default -> new double[]{c1, 0, x};
		};
		int r = Math.min(255, (int) ((rgb[0] + m) * 255)), g = Math.min(255, (int) ((rgb[1] + m) * 255)), b = Math.min(255, (int) ((rgb[2] + m) * 255));
		return r << 16 | g << 8 | b;
	}

	public static int areaOfUnlit(int c)
	{
		if (c < 0 || c > 0xFFFF)
		{
			return -1;
		}
		int a = AREA_OF_UNLIT[c];
		// An area counts only while its pick is non-zero.
		return a >= 0 && picks[a] != 0 ? a : -1;
	}

	public static int apply(int area, int unlitSrc)
	{
		if (unlitSrc < 0 || unlitSrc > 0xFFFF)
		{
			return unlitSrc;
		}
		int pick = picks[area];
		// A pick with saturation 0 may use the full lightness range 0-127; otherwise the result is
		// clamped to 6-112.
		int ps = pick >> 7 & 7, lo = ps == 0 ? 0 : 6, hi = ps == 0 ? 127 : 112;
		int nl = Math.max(lo, Math.min(hi, (unlitSrc & 127) + (pick & 127) - BASE_L[area]));
		// Hue and saturation come from the pick; only the lightness is kept from the source.
		return (pick & 0xFF80) | nl;
	}

	public static int areaOfLit(int c)
	{
		if (c < 0 || c > 0xFFFF)
		{
			return -1;
		}
		int hue = c >> 10 & 63, sat = c >> 7 & 7;
		// no picks set: nothing to map
		if (picksInactive())
		{
			return -1;
		}
		// classify lit colours by hue/saturation family
		if (hue == 5 && sat >= 2 && sat <= 4)
		{
			return 0;
		}
		if ((hue == 0 && (sat == 4 || sat == 6)) || (hue == 1 && sat == 6)
			|| (hue == 62 && sat == 7))
		{
			return 1;
		}
		if (hue == 0 && sat == 0)
		{
			return 2;
		}
		if (hue == 0 && sat == 3)
		{
			return 3;
		}
		return -1;
	}

	// picked 16-bit HSL per area, unpacked from the varps (0 = no pick)
	private static final int[] picks = new int[4];

	/** true while any area has a pick. */
	public static boolean active()
	{
		return table != null;
	}

	/** current pick for an area (16-bit HSL), 0 if none. */
	public static int pickFor(int area)
	{
		return picks[area];
	}

	private static boolean picksInactive()
	{
		return table == null;
	}

	private static void rebuild(int a, int b)
	{
		picks[0] = a >>> 16 & 0xFFFF;
		picks[1] = a & 0xFFFF;
		picks[2] = b >>> 16 & 0xFFFF;
		picks[3] = b & 0xFFFF;
		boolean any = picks[0] != 0 || picks[1] != 0 || picks[2] != 0 || picks[3] != 0;
		// The empty array holds no data; it only marks "some pick set", and a new instance on each
		// rebuild acts as a change key.
		table = any ? new int[0] : null;
	}

	/** The current recolour table, null while no area has a pick. */
	public static int[] currentTable()
	{
		return table;
	}

	/** The table for a renderable: only the local player wearing the
	 *  recolour cape gets it, everything else gets null. */
	public static int[] remapFor(Client client, Renderable renderable)
	{
		int[] t = table;
		// table is read once into t so a rebuild on another thread between the check and the
		// return cannot give null.
		if (t == null || !(renderable instanceof Player) || renderable != client.getLocalPlayer())
		{
			return null;
		}
		Player p = (Player) renderable;
		if (p.getPlayerComposition() == null
			|| p.getPlayerComposition().getEquipmentId(KitType.CAPE) != COMP_CAPE_OBJ)
		{
			return null;
		}
		return t;
	}

	private static final int COMP_CAPE_OBJ = 60_000;
}
