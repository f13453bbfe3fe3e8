// Stand-in for the launcher agent's minimap-ring runtime (reached by reflection): holds the
// rebuild request the host raises until the renderer consumes it.
package yggdrasil.loki.runtime;

import java.util.concurrent.atomic.AtomicBoolean;

public final class MinimapRingRuntime
{
	private static final AtomicBoolean REQUESTED = new AtomicBoolean();

	private MinimapRingRuntime()
	{
	}

	public static void requestRebuild()
	{
		REQUESTED.set(true);
	}

	/** True once per request: taking it clears it. */
	public static boolean consumeRebuildRequest()
	{
		return REQUESTED.getAndSet(false);
	}
}
