// Stand-in for the launcher agent's look-swap bridge (reached by reflection): it swaps the look
// in place unless the launch turned in-place swaps off with -Dloki.lookswap.inplace=false.
package yggdrasil.loki.lookswap;

public final class LookSwapBridge
{
	private static volatile String currentLook;

	private LookSwapBridge()
	{
	}

	public static boolean swap(String look)
	{
		if (unavailability() != null)
		{
			return false;
		}
		currentLook = look;
		return true;
	}

	/** Why an in-place swap cannot happen, or null when it can. */
	public static String unavailability()
	{
		return "false".equals(System.getProperty("loki.lookswap.inplace"))
			? "in-place swaps are turned off (loki.lookswap.inplace=false)" : null;
	}

	public static String currentLook()
	{
		return currentLook;
	}
}
