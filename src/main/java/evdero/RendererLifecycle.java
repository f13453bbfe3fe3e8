package evdero;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State about this client's renderer going down and coming back up, shared by
 * the renderer plugins.
 */
public final class RendererLifecycle {

    private static final Logger log = LoggerFactory.getLogger(RendererLifecycle.class);

    /**
     * Zero means no shutdown is being timed.
     */
    private static volatile long downSinceMillis;
    private static volatile String lastDeferralReason;
    /**
     * Volatile so a flag set on the chat thread is seen by renderer threads.
     */
    private static volatile boolean exiting;

    private RendererLifecycle()
    {
    }

    /** Marks that the client is on its way out. */
    public static void markExiting()
    {
        exiting = true;
    }

    /** Whether {@link #markExiting()} has been called. */
    public static boolean isExiting()
    {
        return exiting;
    }

    public static void noteShutDown(String renderer)
    {
        downSinceMillis = System.currentTimeMillis();
        lastDeferralReason = null;
        // The caller chain shows who asked for the shutdown.
        log.info("[{}] renderer shutting down, requested by: {}", renderer, stackSummary(6));
    }

    /** Logs a start-up that was deferred, once per reason. */
    public static void noteStartUpDeferred(String renderer, String reason)
    {
        // Throws on a null reason; only a change of reason is logged, so a deferral repeated each
        // frame logs once.
        if (reason.equals(lastDeferralReason))
        {
            return;
        }
        lastDeferralReason = reason;
        log.info("[{}] renderer start-up deferred: {}", renderer, reason);
    }

    public static void noteStartUp(String renderer)
    {
        long since = downSinceMillis;
        lastDeferralReason = null;
        // A start-up without an earlier noteShutDown logs nothing.
        if (since != 0L)
        {
            downSinceMillis = 0L;
            log.info("[{}] renderer back up after {} ms down", renderer, System.currentTimeMillis() - since);
        }
    }

    /**
     * The caller chain from outside this class, on one line, at most
     * {@code frames} frames long.
     */
    public static String stackSummary(int frames)
    {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        StringBuilder out = new StringBuilder();
        int printed = 0;
        for (StackTraceElement frame : stack)
        {
            // Frames of this class are skipped wherever they appear, so the summary starts at the
            // caller.
            if (frame.getClassName().equals(RendererLifecycle.class.getName()))
            {
                continue;
            }
            // printed counts frames appended, so the separator goes before every frame but the
            // first.
            if (printed++ > 0)
            {
                out.append(" <- ");
            }
            out.append(shortName(frame.getClassName()))
                    .append('.').append(frame.getMethodName())
                    .append(':').append(frame.getLineNumber());
            // With frames of zero or less one frame is still printed, since the check follows the
            // append.
            if (printed >= frames)
            {
                break;
            }
        }
        return out.toString();
    }

    /** Keeps package compartments single-letter, so stacks are readable at a glance. */
    private static String shortName(String className)
    {
        // For example a.b.c.Outer.method becomes a.b.Outer.method; names with fewer than three
        // parts are returned unchanged.
        String[] parts = className.split("\\.");
        if (parts.length < 3)
        {
            return className;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < parts.length - 2; i++)
        {
            out.append(parts[i].charAt(0)).append('.');
        }
        return out.append(parts[parts.length - 2]).append('.')
                .append(parts[parts.length - 1]).toString();
    }
}
