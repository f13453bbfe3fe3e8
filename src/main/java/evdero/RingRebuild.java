package evdero;

import java.lang.reflect.Method;

import net.runelite.api.Client;
import net.runelite.api.GameState;

/**
 * Executes the minimap-ring rebuild request the Loki agent sets.
 *
 * <p>{@link #poll} consumes the agent's request flag and, when one is pending,
 * throws the client into the loading state so the scene is rebuilt. It will not
 * do so again inside {@link #COOLDOWN_MS}, and only {@link #MAX_REBUILDS} times
 * until {@link #reset()}.
 */
public final class RingRebuild {

    /**
     * Resolved by name so the client still runs when the agent is not on the classpath.
     */
    private static final String RUNTIME = "yggdrasil.loki.runtime.MinimapRingRuntime";

    private static final long COOLDOWN_MS = 8_000L;
    private static final int MAX_REBUILDS = 3;

    /** Resolved once; any failure marks the agent as unavailable. */
    private static Method consume;
    private static boolean unavailable;

    private static long nextAllowed;
    private static int rebuilds;

    private RingRebuild() {
    }

    public static void poll(Client client) {
        // Once the budget is spent the agent's request flag is no longer consumed.
        if (unavailable || rebuilds >= MAX_REBUILDS) {
            return;
        }
        if (client.getGameState() != GameState.LOGGED_IN) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now < nextAllowed) {
            return;
        }

        try {
            if (consume == null) {
                consume = Class.forName(RUNTIME).getMethod("consumeRebuildRequest");
            }
            // Consuming clears the agent's request, so each request triggers at most one rebuild.
            if (!Boolean.TRUE.equals(consume.invoke(null))) {
                return;
            }
            // The cooldown starts only after a request was taken, so polls without one never delay
            // the next.
            nextAllowed = now + COOLDOWN_MS;
            rebuilds++;
            // Setting LOADING makes the client rebuild the scene.
            client.setGameState(GameState.LOADING);
        } catch (Throwable ignored) {
            // Agent missing or incompatible; stop looking it up.
            unavailable = true;
        }
    }

    /** Starts the rebuild budget over. */
    public static void reset() {
        rebuilds = 0;
        nextAllowed = 0;
    }
}
