package obhd.hd.particles;

/**
 * A particle emitter type: the config record that defines how one kind of emitter spawns and behaves.
 */
public class ParticleEmitterType {
    public int id;

    public int[] opcodes;

    public int coneYawBase;
    public int coneYawRange;
    public int conePitchBase;
    public int conePitchRange;

    public int speedMin;
    public int speedMax;
    /** Default -1. */
    public int endSpeed = -1;
    /** Default 100. */
    public int speedRampPct = 100;
    public int dragMode;
    public int dragStrength;
    public int sizeMin;
    public int sizeMax;
    /** Default -1. */
    public int endSize = -1;
    /** Default 100. */
    public int sizeRampPct = 100;

    /** Start colour as a hex string. */
    public String colourStart;
    /** Optional mid colour. Null = single-colour ramp. */
    public String colourMid;
    /** End colour as a hex string. */
    public String colourEnd;
    /** Default 100. */
    public int alphaFadePct = 100;
    /** Default 100. */
    public int colourPhasePct = 100;
    /** Default true. */
    public boolean sharedColourRandom = true;

    public int lifeMin;
    public int lifeMax;

    public int rateMin;
    public int rateMax;

    public int burst;

    public int textureId = -1; /* -1 = none */

    public int[] effectorsA = new int[0];
    public int[] effectorsB = new int[0];
    public int[] effectorsC = new int[0];

    /**
     * -2 is the default for both clip heights.
     */
    public int ceilingClip = -2;
    public int floorClip = -2;

    public boolean dutyPhase = true;
    /**
     * -1 is the default for the duty active and period values.
     */
    public int dutyActive = -1;
    public int dutyPeriod = -1;
    public boolean dutyLoop = true;

    /** Default -1. */
    public int lowDetailEmitter = -1;
    public int minDetail;
    public boolean lowDetailRender;
    public boolean sceneCollision;
    public boolean flag26 = true;
    public boolean flag32 = true;
    public boolean flag34 = true;

    public String rawHex;

    public float gravity;
    public float windX;
    public float windZ;
    public float startDelay;
    public float rotationSpeed;
    public int flipDir;
    public int sprite;
    public int clump;
    /** Percent; non-positive values are reset to 100 by {@link #derive}. */
    public int scale = 100;
    public int surfaceOffset;
    public int liftY;
    /** Default 100. */
    public int timeScale = 100;
    /** 1 forces additive blending, 2 normal blending; anything else infers it from the colours. */
    public int blendMode;
    /** 1.0 = no change. */
    public float alphaBoost = 1.0f;

    /** Packed ARGB colour ramp bounds, derived from {@link #colourStart} / {@link #colourEnd}. */
    public transient int colourMinArgb;
    public transient int colourMaxArgb;
    /** Mid colour target; equals {@link #colourMaxArgb} when there is no mid colour. */
    public transient int colourTargetArgb;
    public transient boolean hasColourTarget;
    /** True = normal blend; false = additive blend. */
    public transient boolean normalBlend;

    /** Derive the packed ARGB colour ramp bounds from the hex colours and pick the blend mode. */
    public void derive() {
        // Zero or negative scale would make particles vanish or invert, so it falls back to 100
        // percent.
        if (scale <= 0) scale = 100;
        colourMinArgb = parseArgb(colourStart);
        colourMaxArgb = parseArgb(colourEnd);
        // Must be set before the target is chosen, because the target falls back to the end colour
        // when there is no mid colour.
        hasColourTarget = colourMid != null;
        /* No mid: degenerate to a single-colour ramp towards the end colour. */
        colourTargetArgb = hasColourTarget ? parseArgb(colourMid) : colourMaxArgb;
        // Modes 1 and 2 override the brightness test entirely, whatever the colours are.
        if (blendMode == 1) {
            normalBlend = false;
        } else if (blendMode == 2) {
            normalBlend = true;
        } else {
            /* Dark colours would vanish under additive blending, so draw them normally. */
            int bright = Math.max(luma(colourMinArgb), Math.max(luma(colourMaxArgb), luma(colourTargetArgb)));
            // Below 48 on every colour counts as dark; a brightest channel of exactly 48 still
            // gets additive blending.
            normalBlend = bright < 48;
        }
    }

    private static int luma(int argb) {
        // Brightness is the largest RGB channel, ignoring alpha; 0x80102030 gives 0x30 = 48.
        return Math.max((argb >> 16) & 0xFF, Math.max((argb >> 8) & 0xFF, argb & 0xFF));
    }

    /** #AARRGGBB -> packed 0xAARRGGBB; null -> 0. */
    private static int parseArgb(String hex) {
        if (hex == null) return 0;
        // Skips the leading '#' and parses as long, so values above 0x7FFFFFFF such as "#FF102030"
        // do not overflow; the int cast keeps the low 32 bits, giving 0xFF102030.
        return (int) Long.parseLong(hex.substring(1), 16);
    }
}
