package obhd.hd.particles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ParticleTuning {
	public static volatile boolean particlesEnabled = true;

	public static volatile float speedScale = 1f;
	public static volatile float sizeScale = 1f;
	public static volatile float rateScale = 1f;
	public static volatile float lifeScale = 1f;
	public static volatile float alphaScale = 1f;
	public static volatile float effectorScale = 1f;

	public static volatile boolean freeze = false;
	public static volatile boolean pauseSpawning = false;

	public static volatile boolean testEnabled = false;
	public static volatile int testEmitterId = 0;
	public static volatile int testHeightOffset = -100;

	public static volatile int maxParticles = 25000;
	public static volatile boolean playerParticles = true;
	public static volatile boolean npcParticles = true;

	public static volatile boolean forceHidePlayer = false;

	/** Mirror of forceHidePlayer (kept in sync by the panel). */
	public static volatile boolean suppressLocalPlayer = false;

	/** When on, left-clicks drop a permanent test emitter on the clicked tile instead of walking. */
	public static volatile boolean placeTestOnClick = false;

	/**
	 * When on, left-click/drag paints the ground tiles that get weather snow.
	 * With any painted, the zone snows ONLY there.
	 */
	public static volatile boolean paintSnowTiles = false;

	/** Particle diagnostics. */
	public static volatile boolean particleDebug = true;

	/** Brush radius (tiles) for the paint tool: 0 = single tile. */
	public static volatile int snowBrushRadius = 1;

	/** Placed test emitters. */
	public static final List<int[]> tileSpawns =
			Collections.synchronizedList(new ArrayList<>());

	/**
	 * Resets only the scale multipliers and the freeze/pause flags. Test, performance and weather
	 * settings are left as they are.
	 */
	public static void reset() {
		speedScale = 1f;
		sizeScale = 1f;
		rateScale = 1f;
		lifeScale = 1f;
		alphaScale = 1f;
		effectorScale = 1f;
		freeze = false;
		pauseSpawning = false;
	}
}
