package evdero;

import net.runelite.api.Client;
import net.runelite.api.GameState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the client's expanded map loading setting at the configured value for the
 * whole session.
 *
 * <p>When the value has drifted it is restored and a repair is noted; the repair
 * does not force a rebuild, it leaves the next natural scene load to pick up the
 * restored value.
 */
public final class ExpandedMapLoading {

    /**
     * Only assigned when a repair is noted; nothing here reads it back.
     */
    private static final long COOLDOWN_MS = 5000L;
    /** Give up noting repairs after this many per session. */
    private static final int MAX_REPAIRS = 5;

    private static final Logger log = LoggerFactory.getLogger(ExpandedMapLoading.class);

    /**
     * All state is static and unsynchronised, so calls are expected from a single thread.
     */
    private static boolean repairPending;
    private static long nextAllowed;
    private static int repairs;

    private ExpandedMapLoading() {
    }

    /** Start a session's worth of state now. */
    public static void reset() {
        repairPending = false;
        nextAllowed = 0L;
        repairs = 0;
    }

    /**
     * A scene was built with the wrong expanded-map-loading value before it was
     * noticed; marks a repair as pending.
     */
    public static void noteStartupDrift() {
        repairPending = true;
    }

    /**
     * Restores the configured value if it drifted. Cheap in the steady state: one
     * property read, no rebuild.
     *
     * @param want the expanded map loading value the config asks for
     */
    public static void enforce(String renderer, Client client, int want) {
        try {
            int actual = client.getExpandedMapLoading();
            if (actual != want) {
                // Each step of the setting adds 16 tiles of scene; for example 0 against a wanted
                // 2 reports 32 tiles short.
                log.info("[{}] expandedMapLoading was {}, restoring {} - scenes"
                                + " built meanwhile are short by {} tiles and will be rebuilt",
                        renderer, actual, want, (want - actual) * 16);
                client.setExpandedMapLoading(want);
                repairPending = true;
            }

            // A pending repair waits until logged in, so one noted during loading is kept for a
            // later call.
            if (!repairPending || client.getGameState() != GameState.LOGGED_IN) {
                return;
            }

            // Cleared before the cap check, so after MAX_REPAIRS drifts are still restored but no
            // longer noted.
            repairPending = false;
            if (repairs >= MAX_REPAIRS) {
                return;
            }
            repairs++;
            nextAllowed = System.currentTimeMillis() + COOLDOWN_MS;
            log.info("[{}] expandedMapLoading={} restored; letting the next"
                    + " natural scene load pick it up rather than forcing a rebuild",
                    renderer, want);
        } catch (Throwable t) {
            log.debug("expanded map loading enforcement failed", t);
        }
    }
}
