package obhd.hd.particles;

import net.runelite.api.Client;
import net.runelite.api.Renderable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entrypoint for the particle system: {@link #draw} once per frame and {@link #destroy} on shutdown.
 * {@link ParticleTuning#particlesEnabled} gates the whole system (off -> live particles are cleared).
 *
 * <p>The {@link ParticleEngine} owns simulation; the {@link ParticleRenderer} owns the GPU draw.
 * Both are created lazily on the first enabled frame.
 */
public class ParticleFx {
    private static final Logger log = LoggerFactory.getLogger(ParticleFx.class);

    private static ParticleEngine engine;
    private static ParticleRenderer renderer;
    /** Timestamp of the previous frame, for the frame dt. */
    private static long lastFrameNanos;
    /** Set on init/draw failure so a hard GL problem can't fault every frame. */
    private static boolean disabled;

    public static void draw(Client client, float[] viewProjMatrix, float[] viewMatrix) {
        if (disabled) return;
        if (!ParticleTuning.particlesEnabled) {
            /* Disabled: drop live particles so re-enabling starts from an empty pool. */
            if (engine != null) engine.clear();
            return;
        }
        try {
            if (engine == null) {
                engine = new ParticleEngine();
                renderer = new ParticleRenderer();
                renderer.initialize();
                // The clock starts at init so the first update does not see a dt measured from
                // time zero.
                lastFrameNanos = System.nanoTime();
                if (!renderer.isReady()) {
                    /* Renderer could not be set up: disable the system. */
                    disabled = true;
                    return;
                }
            }
            long now = System.nanoTime();
            // Elapsed nanoseconds become milliseconds; 16,666,667 ns gives about 16.67 ms. The
            // first frame after init measures from the init timestamp, so its dt is near zero.
            float dtMs = (now - lastFrameNanos) / 1_000_000f;
            lastFrameNanos = now;
            engine.update(client, dtMs);
            renderer.draw(engine, viewProjMatrix, viewMatrix);
        } catch (Throwable ex) {
            log.error("Particle system error; disabling particles", ex);
            // Any throwable, GL errors included, latches the system off rather than logging again
            // every frame.
            disabled = true;
        }
    }

    /**
     * Notes that an actor model is rendering this frame at the given position.
     */
    public static void noteActorRender(Renderable r, int x, int y, int z) {
        // Copied to a local so a concurrent destroy nulling the field cannot cause a null
        // dereference between the check and the call.
        ParticleEngine e = engine;
        if (e != null) e.noteActorRender(r, x, y, z);
    }

    /**
     * Alive-particle count. 0 before the system lazily initialises.
     */
    public static int getParticleCount() {
        ParticleEngine e = engine;
        return e != null ? e.getParticleCount() : 0;
    }

    /**
     * Config for {@code id}, or null.
     */
    public static ParticleEmitterType getEmitterType(int id) {
        ParticleEngine e = engine;
        return e != null ? e.getConfigs().emitters.get(id) : null;
    }

    /**
     * Requests a rebuild for {@code id}.
     */
    public static void requestRefresh(int id) {
        ParticleEngine e = engine;
        if (e != null) e.requestRefresh(id);
    }

    /** Requests that all live particles be dropped. */
    public static void requestClearAll() {
        ParticleEngine e = engine;
        if (e != null) e.requestClearAll();
    }

    /** The live config set, or null before first enable. */
    public static ParticleConfigs getConfigs() {
        ParticleEngine e = engine;
        return e != null ? e.getConfigs() : null;
    }

    /** The engine (null before first enable). */
    public static ParticleEngine getEngine() {
        return engine;
    }

    /**
     * Release GPU resources and drop all state. Safe to call when not initialized.
     */
    public static void destroy() {
        try {
            if (renderer != null) renderer.destroy();
            if (engine != null) engine.clear();
        } catch (Throwable ex) {
            log.warn("Particle system destroy error", ex);
        } finally {
            // Cleared in finally so a failing destroy still leaves a clean state, and the next
            // enabled frame rebuilds both objects.
            renderer = null;
            engine = null;
            // Resetting the flag lets a later draw retry initialisation after shutdown.
            disabled = false;
        }
    }
}
