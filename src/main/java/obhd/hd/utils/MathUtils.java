package obhd.hd.utils;

/** Small integer helpers. */
public final class MathUtils {
    private MathUtils() {
    }

    public static int max(int a, int b) {
        return a >= b ? a : b;
    }

    public static int min(int a, int b) {
        return a <= b ? a : b;
    }

    /** The smallest power of two at or above {@code v}; 1 for v of 1 or less. */
    public static int ceilPow2(int v) {
        // 5 gives highestOneBit(4) << 1 = 8. 8 gives highestOneBit(7) << 1 = 8, so exact powers
        // are kept. Above 1 << 30 the shift overflows to Integer.MIN_VALUE.
        return v <= 1 ? 1 : Integer.highestOneBit(v - 1) << 1;
    }
}
