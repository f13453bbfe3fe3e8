package obhd.hd.particles;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Emitter-driven particle simulation rendered into a CPU image, used to preview an
 * emitter without the GPU: rate / burst, speed-over-life, size-over-life, gravity and
 * wind, effector forces, drag, clump, cones and an isometric view.
 */
public class ParticleCellSim
{
	private static final int MAX_PARTICLES = 90;
	// Side length of the square sprite alpha masks.
	private static final int MASK_SIZE = 32;
	// Per-particle intensity gain; together with ENGINE_BRIGHTNESS it forms the alpha scale.
	private static final float CELL_GAIN = 2.4f;
	// Brightness damping applied on top of CELL_GAIN.
	private static final float ENGINE_BRIGHTNESS = 0.40f;

	private static final Map<Integer, byte[]> SHAPE_MASKS = new ConcurrentHashMap<>();
	private static final Map<Integer, byte[]> TEXTURE_MASKS = new ConcurrentHashMap<>();

	private final ParticleEmitterType type;
	private final int width;
	private final int height;
	private final int background;
	private final Random rng;
	private final BufferedImage image;
	private final int[] pixels;

	// Particle state, structure-of-arrays. Positions are relative to the emitter origin;
	// home is the spawn point that drag measures from.
	private final float[] posX = new float[MAX_PARTICLES];
	private final float[] posY = new float[MAX_PARTICLES];
	private final float[] posZ = new float[MAX_PARTICLES];
	private final float[] homeX = new float[MAX_PARTICLES];
	private final float[] homeY = new float[MAX_PARTICLES];
	private final float[] homeZ = new float[MAX_PARTICLES];
	private final float[] dirX = new float[MAX_PARTICLES];
	private final float[] dirY = new float[MAX_PARTICLES];
	private final float[] dirZ = new float[MAX_PARTICLES];
	private final float[] velX = new float[MAX_PARTICLES];
	private final float[] velY = new float[MAX_PARTICLES];
	private final float[] velZ = new float[MAX_PARTICLES];
	private final float[] speed = new float[MAX_PARTICLES];
	private final float[] speedStart = new float[MAX_PARTICLES];
	private final float[] age = new float[MAX_PARTICLES];
	private final float[] life = new float[MAX_PARTICLES];
	private final float[] sizeStart = new float[MAX_PARTICLES];
	private final float[] delay = new float[MAX_PARTICLES];
	private final int[] colStart = new int[MAX_PARTICLES];

	private int count;
	// Pixels per unit, fit so the average travel spans a fixed share of the card.
	private final float pixelsPerUnit;
	// Radius of the spawn disc, and the gain that widens sprites to a readable size.
	private final float spawnRadius;
	private final float sizeGain;
	// Time multiplier (1x to 6x) so long-lived emitters play a full life in a short preview.
	private final float timeGain;
	// Spawn-rate multiplier aiming for about 30 live particles, at most 20x.
	private final float rateGain;
	private final float originX;
	private final float originY;

	private final byte[] mask;

	private float spawnAcc;
	private float cycleAgeMs;
	private boolean burstDone;

	public ParticleCellSim(ParticleEmitterType type, int width, int height, int background)
	{
		this.type = type;
		this.width = Math.max(1, width);
		this.height = Math.max(1, height);
		this.background = background | 0xFF000000;
		// Seeding from the type id replays the same particle sequence each time a preview of this
		// emitter is built.
		this.rng = new Random(type.id * 2654435761L);
		this.image = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_ARGB);
		this.pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

		float avgSpeed = (Math.abs(type.speedMin) + Math.abs(type.speedMax)) / 2f;
		float avgLifeMs = Math.max(20f, (type.lifeMin + type.lifeMax) / 2f * 20f);
		// Speed is divided by 2^20 and by the 20 ms cycle, then multiplied by the mean life in ms.
		// For example, a speed of 1,048,576 with a life of 50 cycles (1000 ms) drives 50 units.
		float travel = avgSpeed / 1_048_576f / 20f * avgLifeMs; // units driven, no gravity
		float sizeUnits = Math.max(0.01f, sizeToUnits((type.sizeMin + type.sizeMax) / 2f)
			* (type.scale <= 0 ? 1f : type.scale / 100f));
		int minDim = Math.min(this.width, this.height);
		// Fit the mean travel (damped to 60%) into 38% of the smaller side, clamped to 0.02..20 px
		// per unit. A 200 px card with a travel of 50 gives 76 / 30, about 2.5 px per unit.
		pixelsPerUnit = Math.max(0.02f, Math.min(20f, minDim * 0.38f / Math.max(1f, travel * 0.6f)));
		float wantPx = Math.max(3.5f, Math.min(minDim * 0.24f, sizeUnits * pixelsPerUnit));
		// This gain takes sprites from their true pixel size to wantPx. wantPx is held between 3.5
		// px and 24% of the smaller side, so tiny or huge sprites stay readable.
		sizeGain = wantPx / (sizeUnits * pixelsPerUnit);
		timeGain = Math.min(6f, Math.max(1f, avgLifeMs / 1500f));
		float avgRate = (type.rateMin + type.rateMax) / 2f;
		// Rate values count 1/64 of a particle per 20 ms cycle, and life / 20 is the lifetime in
		// cycles, so the product is the steady-state live count.
		float expectedAlive = avgRate / 64f * (avgLifeMs / 20f);
		rateGain = expectedAlive < 1f
			? 20f
			: Math.min(20f, Math.max(1f, 30f / expectedAlive));
		originX = this.width / 2f;
		// Emitters with non-negative speed start low on the card, others high.
		originY = type.speedMin + type.speedMax >= 0 ? this.height * 0.74f : this.height * 0.26f;
		spawnRadius = minDim * 0.13f / pixelsPerUnit;
		mask = maskFor(type);
	}

	/** The image to display. */
	public BufferedImage image()
	{
		return image;
	}

	/** Live particle count, for the editor's HUD. */
	public int particleCount()
	{
		return count;
	}

	public void reset()
	{
		count = 0;
		spawnAcc = 0f;
		cycleAgeMs = 0f;
		burstDone = false;
	}

	/** Pre-roll the emitter so the first frames aren't empty. */
	public void warmUp()
	{
		for (int i = 0; i < 30; i++)
		{
			step(20f);
		}
	}

	/** Advance the simulation by one render step (wall-clock ms). */
	public void step(float rawDtMs)
	{
		float dtMs = rawDtMs * timeGain;
		emit(dtMs);
		// Scale the simulation dt by the emitter's playback speed.
		float dt = (type.timeScale == 100 || type.timeScale <= 0) ? dtMs : dtMs * (type.timeScale / 100f);
		for (int i = 0; i < count; i++)
		{
			age[i] += dt;
			// Expiry is checked before the delay. A delayed particle still ages and can die before
			// it ever moves or draws.
			if (age[i] >= life[i])
			{
				remove(i);
				// remove() moves the last particle into slot i, so that slot has to be visited
				// again.
				i--;
				continue;
			}
			if (delay[i] > 0f)
			{
				delay[i] -= dt;
				continue;
			}
			// Speed-over-life: ramp linearly from the spawn speed toward endSpeed over the
			// first speedRampPct of life, then hold.
			if (type.endSpeed != -1)
			{
				float dur = life[i] * type.speedRampPct / 100f;
				// The increment is (endSpeed - start) / dur per ms. Over dur ms it adds up to
				// endSpeed - start, plus at most one extra step of overshoot on the final frame.
				if (dur > 0f && age[i] <= dur)
					speed[i] += (type.endSpeed - speedStart[i]) / dur * dt;
			}
			applyEffectors(i, dt);
			// Gravity and wind accelerate the velocity.
			if (type.gravity != 0f)
			{
				velY[i] += type.gravity * 0.00015f * dt;
			}
			if (type.windX != 0f)
			{
				velX[i] += type.windX * 0.00015f * dt;
			}
			if (type.windZ != 0f)
			{
				velZ[i] += type.windZ * 0.00015f * dt;
			}
			// Motion along the direction at the current speed, plus the accumulated velocity.
			float step = speed[i] / 6.871738E11f * dt;
			posX[i] += dirX[i] * step + velX[i] * dt;
			posY[i] += dirY[i] * step + velY[i] * dt;
			posZ[i] += dirZ[i] * step + velZ[i] * dt;
			// Drag slows the particle by its distance from its spawn point: linearly in
			// mode 1, by the squared distance in mode 2.
			if (type.dragMode == 1 || type.dragMode == 2)
			{
				float ddx = posX[i] - homeX[i];
				float ddy = posY[i] - homeY[i];
				float ddz = posZ[i] - homeZ[i];
				float dist2 = ddx * ddx + ddy * ddy + ddz * ddz;
				// Drag strength is defined per 20 ms cycle, so dt is turned into cycles first.
				float cycles = dt / 20f;
				if (type.dragMode == 1)
				{
					float dist = (float) Math.sqrt(dist2);
					speed[i] -= speed[i] * (type.dragStrength * dist * cycles) / 262144f;
				}
				else
				{
					speed[i] -= speed[i] * (type.dragStrength * dist2 * 16f * cycles) / 268435456f;
				}
			}
			// Clump pulls the position toward the emitter origin.
			if (type.clump > 0)
			{
				// The pull is a share of the current offset taken every step, capped at 1, which
				// snaps the particle to the origin. Any clump of 100 or more fully collapses the
				// offset each step.
				float pull = Math.min(1f, type.clump / 100f);
				posX[i] -= posX[i] * pull;
				posY[i] -= posY[i] * pull;
				posZ[i] -= posZ[i] * pull;
			}
			// Drop particles that have left the card.
			float sx = screenX(i), sy = screenY(i), pad = Math.max(4f, sizeStart[i] * pixelsPerUnit);
			if (sx < -pad || sx > width + pad || sy < -pad || sy > height + pad)
			{
				remove(i);
				i--;
			}
		}
	}

	/** Stamp every live particle into the pixel buffer. */
	public void render()
	{
		Arrays.fill(pixels, background);
		boolean additive = !type.normalBlend;
		float alphaScale = CELL_GAIN * ENGINE_BRIGHTNESS * (type.alphaBoost > 0 ? type.alphaBoost : 1f);
		int maxPx = (int) (Math.min(width, height) * 0.34f);
		for (int i = 0; i < count; i++)
		{
			if (delay[i] > 0f)
			{
				continue;
			}
			// Life is at least 20 ms when spawned, so this division never divides by zero.
			float lifeFrac = age[i] / life[i];
			// Size-over-life: lerp the spawn size toward endSize over the ramp window.
			float size = sizeStart[i];
			if (type.endSize != -1)
			{
				float dur = type.sizeRampPct / 100f;
				float f = dur > 0f ? Math.min(1f, lifeFrac / dur) : 1f;
				size += (sizeToUnits(type.endSize) * (type.scale <= 0 ? 1f : type.scale / 100f) - size) * f;
			}
			int px = Math.max(2, Math.min(maxPx, Math.round(size * pixelsPerUnit * sizeGain)));
			// Lerp the spawn colour toward the target over the colour phase window, and
			// alpha over the fade window.
			int c0 = colStart[i];
			int target = type.hasColourTarget ? type.colourTargetArgb : c0;
			float cf = type.colourPhasePct / 100f;
			float fc = cf > 0f ? Math.min(1f, lifeFrac / cf) : 1f;
			float af = type.alphaFadePct / 100f;
			float fa = af > 0f ? Math.min(1f, lifeFrac / af) : 1f;
			int cr = (int) lerp(c0 >> 16 & 255, target >> 16 & 255, fc);
			int cg = (int) lerp(c0 >> 8 & 255, target >> 8 & 255, fc);
			int cb = (int) lerp(c0 & 255, target & 255, fc);
			// Alpha lerps over the fade window while RGB uses the colour window, so the two can
			// finish at different times.
			float alpha = Math.min(1f, lerp(c0 >>> 24, target >>> 24, fa) / 255f * alphaScale);
			// Anything under about 1/255 would change no pixel, so it is skipped.
			if (alpha <= 0.004f)
			{
				continue;
			}
			blit(Math.round(screenX(i)), Math.round(screenY(i)), px, cr, cg, cb, alpha, additive);
		}
	}

	/**
	 * Composite one mask-shaped sprite centred at screen pixel (cx, cy) over the buffer,
	 * either additively or as alpha-over.
	 */
	private void blit(int cx, int cy, int size, int cr, int cg, int cb, float alpha, boolean additive)
	{
		int left = cx - size / 2;
		int top = cy - size / 2;
		int x0 = Math.max(0, left), x1 = Math.min(width, left + size);
		int y0 = Math.max(0, top), y1 = Math.min(height, top + size);
		for (int y = y0; y < y1; y++)
		{
			// Scale the pixel's offset inside the sprite to mask space. The offset is below size,
			// so the index stays in 0..MASK_SIZE-1.
			int my = (y - top) * MASK_SIZE / size;
			int row = y * width;
			int mrow = my * MASK_SIZE;
			for (int x = x0; x < x1; x++)
			{
				int coverage = mask[mrow + (x - left) * MASK_SIZE / size] & 0xFF;
				if (coverage == 0)
				{
					continue;
				}
				float a = alpha * (coverage / 255f);
				int dst = pixels[row + x];
				int dr = dst >> 16 & 255, dg = dst >> 8 & 255, db = dst & 255;
				int nr, ng, nb;
				if (additive)
				{
					// The additive path clamps each channel at 255. The alpha-over path stays in
					// 0..255 because a is at most 1.
					nr = Math.min(255, dr + (int) (cr * a));
					ng = Math.min(255, dg + (int) (cg * a));
					nb = Math.min(255, db + (int) (cb * a));
				}
				else
				{
					nr = (int) (dr + (cr - dr) * a);
					ng = (int) (dg + (cg - dg) * a);
					nb = (int) (db + (cb - db) * a);
				}
				pixels[row + x] = 0xFF000000 | nr << 16 | ng << 8 | nb;
			}
		}
	}

	private void emit(float dtMs)
	{
		// Duty cycle: emit only in the matching part of each period; a non-looping
		// emitter stops after the first period.
		if (type.dutyPeriod > 0 && type.dutyActive >= 0 && type.dutyPeriod != 32767)
		{
			cycleAgeMs += dtMs;
			float periodMs = type.dutyPeriod * 20f;
			float activeMs = type.dutyActive * 20f;
			float phase = cycleAgeMs % periodMs;
			if (!type.dutyLoop && cycleAgeMs > periodMs)
			{
				return;
			}
			// dutyPhase picks which side to emit on: true emits inside the active part, false
			// emits outside it.
			if (type.dutyPhase != (phase <= activeMs))
			{
				return;
			}
		}
		// Initial burst, once.
		if (!burstDone)
		{
			burstDone = true;
			// The burst is capped at the pool size. spawn() also stops silently at MAX_PARTICLES.
			for (int i = 0; i < Math.min(type.burst, MAX_PARTICLES); i++)
			{
				spawn();
			}
		}
		// The spawn accumulator is in 1/64 particle units, and whole particles are drained out of
		// it. For example, a rate of 64 with a rateGain of 1 spawns one particle per 20 ms.
		float rate = type.rateMin + rng.nextFloat() * Math.max(0, type.rateMax - type.rateMin);
		spawnAcc += rate * rateGain * (dtMs / 20f);
		int n = (int) (spawnAcc / 64f);
		if (n > 0)
		{
			spawnAcc -= n * 64f;
			for (int i = 0; i < n; i++)
			{
				spawn();
			}
		}
	}

	private void spawn()
	{
		// Once the pool is full, new spawns are dropped rather than replacing live particles.
		if (count >= MAX_PARTICLES)
		{
			return;
		}
		int i = count++;
		// Spawn on a flat disc around the origin; home remembers the spawn point for drag.
		double sa = rng.nextFloat() * Math.PI * 2;
		// Taking the square root of the uniform draw spreads points evenly over the disc area
		// instead of bunching them at the centre.
		double sr = spawnRadius * Math.sqrt(rng.nextFloat());
		posX[i] = homeX[i] = (float) (Math.cos(sa) * sr);
		posY[i] = homeY[i] = 0f;
		posZ[i] = homeZ[i] = (float) (Math.sin(sa) * sr);
		velX[i] = velY[i] = velZ[i] = 0f;

		// Launch along the base axis (flipped when flipDir is set), or at a random
		// direction inside the configured yaw/pitch cone around it.
		float nx = 0f, ny = -1f, nz = 0f;
		if (type.flipDir != 0)
		{
			ny = 1f;
		}
		if (type.coneYawRange > 0 || type.conePitchRange > 0)
		{
			// Angles are in units of 0x4000 per full turn.
			int baseYaw = (int) (Math.atan2(nz, nx) * (0x4000 / (2 * Math.PI)));
			int basePitch = (int) (Math.atan2(ny, Math.sqrt((double) nx * nx + (double) nz * nz))
				* (0x4000 / (2 * Math.PI)));
			int yawSpan = type.coneYawRange - type.coneYawBase;
			int pitchSpan = type.conePitchRange - type.conePitchBase;
			int yawBase = baseYaw + type.coneYawBase - (yawSpan >> 1);
			int pitchBase = basePitch + type.conePitchBase - (pitchSpan >> 1);
			// Yaw wraps to a full turn (0x3FFF). Pitch wraps to half a turn (0x1FFF), which keeps
			// sin(pr) non-negative.
			int yaw = (yawBase + (int) (rng.nextFloat() * yawSpan)) & 0x3FFF;
			int pitch = (pitchBase + (int) (rng.nextFloat() * pitchSpan)) & 0x1FFF;
			double yr = yaw * (2 * Math.PI / 0x4000), pr = pitch * (2 * Math.PI / 0x4000);
			double dx = Math.cos(yr) * Math.sin(pr);
			double dn = -Math.cos(pr);
			double de = Math.sin(pr) * Math.sin(yr);
			double len = Math.max(1e-6, Math.sqrt(dx * dx + dn * dn + de * de));
			dirX[i] = (float) (dx / len * 32767);
			dirY[i] = (float) (dn / len * 32767);
			dirZ[i] = (float) (de / len * 32767);
		}
		else
		{
			dirX[i] = nx * 32767f;
			dirY[i] = ny * 32767f;
			dirZ[i] = nz * 32767f;
		}
		float sp = type.speedMin + rng.nextFloat() * Math.max(0, type.speedMax - type.speedMin);
		speed[i] = sp;
		speedStart[i] = sp;
		float lifeCycles = type.lifeMin + rng.nextFloat() * Math.max(0, type.lifeMax - type.lifeMin);
		life[i] = Math.max(20f, lifeCycles * 20f);
		age[i] = 0f;
		// startDelay is counted in the same ms as the sim dt. Until it drains, the particle
		// neither moves nor draws.
		delay[i] = type.startDelay;
		// Spawn size, scaled by the emitter's scale percentage when set.
		sizeStart[i] = sizeToUnits(type.sizeMin + rng.nextFloat() * Math.max(0, type.sizeMax - type.sizeMin))
			* (type.scale <= 0 ? 1f : type.scale / 100f);
		colStart[i] = randomColour();
	}

	/**
	 * Apply the emitter's three effector lists, then keep the direction within int16
	 * range by halving it and doubling the speed.
	 */
	private void applyEffectors(int i, float dtMs)
	{
		ParticleConfigs c = ParticleFx.getConfigs();
		if (c == null)
		{
			return;
		}
		float cycles = dtMs / 20f;
		applyEffectorList(c, type.effectorsA, i, cycles);
		applyEffectorList(c, type.effectorsB, i, cycles);
		applyEffectorList(c, type.effectorsC, i, cycles);
		// Effectors push direction past the int16 range. Halving the direction while doubling the
		// speed keeps the step length the same.
		while (Math.abs(dirX[i]) > 32767f || Math.abs(dirY[i]) > 32767f || Math.abs(dirZ[i]) > 32767f)
		{
			dirX[i] *= 0.5f;
			dirY[i] *= 0.5f;
			dirZ[i] *= 0.5f;
			speed[i] *= 2f;
		}
	}

	private void applyEffectorList(ParticleConfigs c, int[] effectorIds, int i, float cycles)
	{
		if (effectorIds == null)
		{
			return;
		}
		for (int effectorId : effectorIds)
		{
			ParticleEffectorType e = c.effectors.get(effectorId);
			// Directional effectors are skipped in this preview.
			if (e == null || e.directional)
			{
				continue;
			}
			if (e.applyToPosition)
			{
				// Position forces are in 1/16384 unit per cycle. Other forces add to the
				// int16-scaled direction.
				posX[i] += e.forceX / 16384f * cycles;
				posY[i] += e.forceY / 16384f * cycles;
				posZ[i] += e.forceZ / 16384f * cycles;
			}
			else
			{
				dirX[i] += e.forceX * cycles;
				dirY[i] += e.forceY * cycles;
				dirZ[i] += e.forceZ * cycles;
			}
		}
	}

	/**
	 * A random spawn colour between the minimum and maximum ARGB: one shared draw for
	 * all channels when sharedColourRandom is set, otherwise one draw per channel.
	 */
	private int randomColour()
	{
		int min = type.colourMinArgb;
		int max = type.colourMaxArgb;
		if (min == max)
		{
			return min;
		}
		float ts, tr, tg, tb;
		if (type.sharedColourRandom)
		{
			ts = tr = tg = tb = rng.nextFloat();
		}
		else
		{
			ts = rng.nextFloat();
			tr = rng.nextFloat();
			tg = rng.nextFloat();
			tb = rng.nextFloat();
		}
		return lerpArgb(min, max, ts, tr, tg, tb);
	}

	private void remove(int i)
	{
		// Swap-remove keeps the live particles packed in 0..count-1 but does not preserve their
		// order.
		int last = --count;
		posX[i] = posX[last];
		posY[i] = posY[last];
		posZ[i] = posZ[last];
		homeX[i] = homeX[last];
		homeY[i] = homeY[last];
		homeZ[i] = homeZ[last];
		dirX[i] = dirX[last];
		dirY[i] = dirY[last];
		dirZ[i] = dirZ[last];
		velX[i] = velX[last];
		velY[i] = velY[last];
		velZ[i] = velZ[last];
		speed[i] = speed[last];
		speedStart[i] = speedStart[last];
		age[i] = age[last];
		life[i] = life[last];
		sizeStart[i] = sizeStart[last];
		delay[i] = delay[last];
		colStart[i] = colStart[last];
	}

	// Isometric projection factor; the vertical axis enters at half weight.
	private static final float ISO = 0.7071f;

	private float screenX(int i)
	{
		return originX + (posX[i] - posZ[i]) * ISO * pixelsPerUnit;
	}

	private float screenY(int i)
	{
		// screenY adds depth at half the weight of X, which gives a 2:1 isometric look.
		return originY + (posY[i] + (posX[i] + posZ[i]) * ISO * 0.5f) * pixelsPerUnit;
	}

	/** Converts a raw size value to units (raw / 16384). */
	private static float sizeToUnits(float sizeRaw)
	{
		return sizeRaw / 16384f;
	}

	private static float lerp(int a, int b, float t)
	{
		return a + (b - a) * t;
	}

	private static int lerpArgb(int c0, int c1, float ta, float tr, float tg, float tb)
	{
		int a = lerpChannel(c0 >>> 24, c1 >>> 24, ta);
		int r = lerpChannel(c0 >> 16 & 255, c1 >> 16 & 255, tr);
		int g = lerpChannel(c0 >> 8 & 255, c1 >> 8 & 255, tg);
		int b = lerpChannel(c0 & 255, c1 & 255, tb);
		return a << 24 | r << 16 | g << 8 | b;
	}

	private static int lerpChannel(int a, int b, float t)
	{
		int v = (int) (a + (b - a) * t);
		return Math.min(255, Math.max(0, v));
	}

	/**
	 * The sprite mask: a texture PNG from disk for a square sprite with a texture id when
	 * one is available, otherwise a generated built-in shape.
	 */
	private static byte[] maskFor(ParticleEmitterType type)
	{
		if (type.sprite == 0 && type.textureId >= 0)
		{
			byte[] art = textureMask(type.textureId);
			if (art != null)
			{
				return art;
			}
		}
		// The sprite index is clamped into the built-in range, so any out-of-range sprite still
		// gets a mask.
		return SHAPE_MASKS.computeIfAbsent(
			Math.max(0, Math.min(ParticleShapes.BUILTIN.length - 1, type.sprite)),
			s -> ParticleShapes.generate(s, MASK_SIZE));
	}

	/** A cached external sprite PNG as an alpha mask, or null when missing. */
	private static byte[] textureMask(int textureId)
	{
		byte[] cached = TEXTURE_MASKS.get(textureId);
		if (cached != null)
		{
			// An empty array caches a failed load, so a missing file is only checked once.
			return cached.length == 0 ? null : cached;
		}
		byte[] m = new byte[0];
		try
		{
			File f = new File(new File(System.getProperty("user.home"),
				".runelite/particles/textures"), "tex_" + textureId + ".png");
			if (f.isFile())
			{
				BufferedImage img = ImageIO.read(f);
				if (img != null)
				{
					m = pngToMask(img);
				}
			}
		}
		catch (Exception ignored) { }
		TEXTURE_MASKS.put(textureId, m);
		return m.length == 0 ? null : m;
	}

	/** PNG -> MASK_SIZE x MASK_SIZE alpha mask (alpha-weighted luminance area-average). */
	private static byte[] pngToMask(BufferedImage img)
	{
		byte[] mask = new byte[MASK_SIZE * MASK_SIZE];
		int iw = img.getWidth(), ih = img.getHeight();
		for (int y = 0; y < MASK_SIZE; y++)
		{
			int sy0 = y * ih / MASK_SIZE;
			// At least one source pixel is used per cell, even when the image is smaller than
			// MASK_SIZE.
			int sy1 = Math.max(sy0 + 1, (y + 1) * ih / MASK_SIZE);
			for (int x = 0; x < MASK_SIZE; x++)
			{
				int sx0 = x * iw / MASK_SIZE;
				int sx1 = Math.max(sx0 + 1, (x + 1) * iw / MASK_SIZE);
				long sum = 0;
				int n = 0;
				for (int sy = sy0; sy < sy1; sy++)
				{
					for (int sx = sx0; sx < sx1; sx++)
					{
						int argb = img.getRGB(sx, sy);
						int a = argb >>> 24;
						int lum = ((argb >> 16 & 255) + (argb >> 8 & 255) + (argb & 255)) / 3;
						// Luminance is weighted by alpha, so transparent or dark pixels give low
						// coverage.
						sum += a * lum / 255;
						n++;
					}
				}
				mask[y * MASK_SIZE + x] = (byte) (sum / Math.max(1, n));
			}
		}
		return mask;
	}

}
