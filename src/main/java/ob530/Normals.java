package ob530;

/**
 * Packing of face normals into two signed bytes, and the normal-based
 * lighting applied to packed HSL face colours.
 */
public final class Normals {
    private Normals() {}

    /** The value meaning "no normal": both encoded bytes zero. */
    public static final int NO_NORMAL = 0;

    /**
     * Packs a normal vector into two signed bytes using an octahedral
     * encoding. A zero or NaN vector gives {@link #NO_NORMAL}; any other
     * vector never encodes to {@link #NO_NORMAL}.
     */
    public static int pack(float nx, float ny, float nz) {
        float l = Math.abs(nx) + Math.abs(ny) + Math.abs(nz);
        // An L1 length of zero or NaN means there is no usable direction to project.
        if (l == 0 || Float.isNaN(l)) {
            return NO_NORMAL;
        }
        float ox = nx / l;
        float oy = ny / l;

        // Octahedral fold for negative Z, so lower-hemisphere normals keep a
        // distinct encoding.
        if (nz < 0) {
            // Folds the lower hemisphere onto the outer triangles of the square, so +Z and -Z
            // vectors with the same x/y do not collide.
            float fx = (1 - Math.abs(oy)) * (ox >= 0 ? 1 : -1);
            float fy = (1 - Math.abs(ox)) * (oy >= 0 ? 1 : -1);
            ox = fx;
            oy = fy;
        }

        int ex = clampByte(Math.round(ox * 127f));
        int ey = clampByte(Math.round(oy * 127f));
        // Each signed byte is masked to 8 bits: the x byte goes in the high byte and the y byte in
        // the low byte.
        int packed = ((ex & 0xFF) << 8) | (ey & 0xFF);
        // A normal pointing almost straight along +Z encodes to both bytes zero,
        // which would read as "no normal"; give it a 1-byte bias instead.
        return packed == NO_NORMAL ? 1 : packed;
    }

    private static int clampByte(int v) {
        // Rounding can never reach -128, because -128 would be asymmetric with +127.
        return v < -127 ? -127 : (v > 127 ? 127 : v);
    }

    /**
     * Computes and packs a face normal from three vertices, as the cross
     * product of the edges a-to-b and a-to-c.
     */
    public static int packFaceNormal(float ax, float ay, float az,
                                     float bx, float by, float bz,
                                     float cx, float cy, float cz) {
        float e1x = bx - ax, e1y = by - ay, e1z = bz - az;
        float e2x = cx - ax, e2y = cy - ay, e2z = cz - az;
        float nx = e1y * e2z - e1z * e2y;
        float ny = e1z * e2x - e1x * e2z;
        float nz = e1x * e2y - e1y * e2x;
        return pack(nx, ny, nz);
    }

    /**
     * Applies lighting from a light along (1, 1, 1) to a packed HSL colour.
     * For a face facing the light, the 7-bit lightness moves toward a
     * brightened target in proportion to the facing factor; the result is
     * then capped by a saturation-dependent ceiling. All bits other than the
     * lightness are kept.
     */
    static int undoVanillaShading(int hsl, float nx, float ny, float nz) {
        final float LIGHT_X = 0.57735026f;
        final int IGNORE_LOW_LIGHTNESS = 3;
        final float LIGHTNESS_MULTIPLIER = 3f;
        final int BASE_LIGHTEN = 10;

        int saturation = (hsl >> 7) & 7;
        int lightness = hsl & 127;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len > 0f) {
            // 0.57735026 is 1/sqrt(3), so this is the cosine between the unit normal and the unit
            // (1,1,1) direction.
            final float dotProduct = LIGHT_X * (nx + ny + nz) / len;
            if (dotProduct > 0f) {
                // Lightness 3 or below has a target of BASE_LIGHTEN. Example: lightness 40 gives a
                // target of 37*3+10 = 121, and with a dot product of 0.5 it becomes 40 + 40 = 80.
                final float b = Math.max(0f, lightness - IGNORE_LOW_LIGHTNESS);
                final float brightness = b * LIGHTNESS_MULTIPLIER + BASE_LIGHTEN;
                lightness += (int) ((brightness - lightness) * dotProduct);
            }
        }
        // Saturation 0 gives a ceiling of 127. Any nonzero saturation gives a ceiling near 55, for
        // example about 59 at saturation 7.
        final int lightLimit = (int) (127 - 72 * Math.pow(saturation / 7.0, 0.05));
        if (lightness > lightLimit) lightness = lightLimit;
        // The ~0x7f mask keeps hue, saturation and any higher bits. Lightness is never negative
        // here, so the OR stays within the low 7 bits.
        return hsl & ~0x7f | lightness;
    }
}
