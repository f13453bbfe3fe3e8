package obhd.hd.particles;

/**
 * The built-in particle sprite shapes, in the order the editor's shape list names them (the
 * emitter's {@code sprite} index), as square coverage masks of unsigned bytes.
 */
public final class ParticleShapes
{
	/**
	 * An emitter's sprite index picks from this list, and generate uses the same numbers.
	 * Reordering changes the shape of every saved emitter.
	 */
	public static final String[] BUILTIN = {"glow", "snowflake", "star", "spark", "ring", "smoke"};

	private ParticleShapes()
	{
	}

	/** A size x size mask (0..255 coverage, row-major) of the given built-in shape. */
	public static byte[] generate(int shape, int size)
	{
		// Size 1 makes c zero, so every coordinate is NaN and the single byte comes out 0.
		byte[] mask = new byte[size * size];
		// dx and dy run from -1 to 1 across the square. r is 1 at each edge's middle and about
		// 1.41 at the corners.
		float c = (size - 1) / 2f;
		for (int y = 0; y < size; y++)
		{
			for (int x = 0; x < size; x++)
			{
				float dx = (x - c) / c, dy = (y - c) / c;
				float r = (float) Math.sqrt(dx * dx + dy * dy);
				float a = (float) Math.atan2(dy, dx);
				float v;
				switch (shape)
				{
					case 1: // snowflake: six thin arms and a small core
					{
						// |sin 3a| is zero at six angles 60° apart. Times r, it is the distance
						// from the nearest arm line.
						float arm = Math.abs((float) Math.sin(3 * a)) * r;
						// Cut at r > 1 so the arms stop before the corners.
						v = r > 1 ? 0 : Math.max(falloff(arm, 0.12f), falloff(r, 0.25f));
						break;
					}
					case 2: // star: five points
					{
						// The edge radius runs 0.45 to 1.0. |cos 2.5a| peaks five times per turn.
						float edge = 0.45f + 0.55f * (float) Math.pow(Math.abs(Math.cos(2.5 * a)), 3);
						v = falloff(r / edge, 1f);
						break;
					}
					case 3: // spark: a bright core with a thin cross
						v = Math.max(falloff(r, 0.3f),
							Math.max(falloff(Math.abs(dy), 0.08f) * (1 - Math.abs(dx)),
								falloff(Math.abs(dx), 0.08f) * (1 - Math.abs(dy))));
						break;
					case 4: // ring: a band around 70% of the radius
						// Peaks at r = 0.7 and reaches 0 at 0.52 and 0.88.
						v = falloff(Math.abs(r - 0.7f), 0.18f);
						break;
					case 5: // smoke: a soft blob with a lumpy edge
					{
						// The radius wobbles about 0.55 to 0.95.
						float lump = 0.75f + 0.12f * (float) (Math.sin(5 * a + 1) + Math.sin(3 * a + 2) * 0.7);
						v = falloff(r / lump, 1f) * 0.8f;
						break;
					}
					default: // glow: soft radial falloff
						v = falloff(r, 1f);
						// Squaring narrows the bright middle.
						v *= v;
						break;
				}
				// Clamped then scaled. 128..255 are stored as negative bytes, so readers mask with
				// & 255.
				mask[y * size + x] = (byte) Math.round(Math.max(0, Math.min(1, v)) * 255);
			}
		}
		return mask;
	}

	/** 1 at d = 0 down to 0 at d = width, smooth. */
	private static float falloff(float d, float width)
	{
		// Smoothstep: d = width / 2 gives t = 0.5 and 0.5. d at or past width gives 0.
		float t = Math.max(0, 1 - d / width);
		return t * t * (3 - 2 * t);
	}
}
