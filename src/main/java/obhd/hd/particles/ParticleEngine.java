package obhd.hd.particles;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.runelite.api.Client;
import net.runelite.api.Model;
import net.runelite.api.NPC;
import net.runelite.api.Perspective;
import net.runelite.api.Player;
import net.runelite.api.Projection;
import net.runelite.api.Renderable;
import net.runelite.api.WorldEntity;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.kit.KitType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The simulation engine.
 * <p>
 * The particle store is struct-of-arrays (float arrays): per-particle object
 * creation is avoided (GC churn), and SoA keeps the hot per-frame update loops
 * cache-friendly.
 * <p>
 * Per-frame work: spawn this frame's new particles from the active emitter
 * instances, then move & age existing particles, applying effector forces,
 * drag and huddle. Emitters are cached INSTANCES — their spawn accumulator and
 * one-off burst persist across frames (per-frame recreation would re-burst and
 * lose the rate accumulator).
 */
public class ParticleEngine
{
	private static final Logger log = LoggerFactory.getLogger(ParticleEngine.class);

	public static final int MAX_PARTICLES = 50000;

	private static final float BRIGHTNESS = 0.4f;

	// A marker face has -1 transparency + -2 priority; its texture id names the emitter.
	private static final int MARKER_TRANSPARENCY = -1;
	private static final int MARKER_PRIORITY = -2;

	/** 16384-unit angle → radians. */
	private static final float ANGLE_TO_RAD = 0.0003834952f;

	/** 16384-entry sin/cos tables, scaled by 16384. */
	private static final int[] SIN_667 = new int[1 << 14];
	private static final int[] COS_667 = new int[1 << 14];

	// ---- config ----
	private final ParticleConfigs configs = new ParticleConfigs();

	private final Random random = new Random();

	// ---- particle SoA store (world-space 3D) ----
	private final float[] posX = new float[MAX_PARTICLES];
	private final float[] posY = new float[MAX_PARTICLES];
	private final float[] posZ = new float[MAX_PARTICLES];
	private final float[] dirX = new float[MAX_PARTICLES];
	private final float[] dirY = new float[MAX_PARTICLES];
	private final float[] dirZ = new float[MAX_PARTICLES];
	private final float[] speed = new float[MAX_PARTICLES];
	private final float[] speedStart = new float[MAX_PARTICLES];
	// accumulated environment velocity (gravity + wind), separate from surface-
	// emission motion; treated as a position delta each frame and ramped with dt
	private final float[] velEX = new float[MAX_PARTICLES];
	private final float[] velEY = new float[MAX_PARTICLES];
	private final float[] velEZ = new float[MAX_PARTICLES];
	// emission anchor — the drag/clump point
	private final float[] homeX = new float[MAX_PARTICLES];
	private final float[] homeY = new float[MAX_PARTICLES];
	private final float[] homeZ = new float[MAX_PARTICLES];
	private final float[] sizeStart = new float[MAX_PARTICLES];
	private final float[] age = new float[MAX_PARTICLES];
	private final float[] life = new float[MAX_PARTICLES];
	private final int[] colourStart = new int[MAX_PARTICLES];
	private final ParticleEmitterType[] type = new ParticleEmitterType[MAX_PARTICLES];
	// ground top-Y under each particle's emitter at spawn — "hit floor?" collides with it
	private final float[] floorY = new float[MAX_PARTICLES];
	private int count;

	/** How far (units) a particle may sink below its floor before it dies. */
	private static final float FLOOR_GRACE = 6.0f;

	// ---- cached emitter instances (accumulator + burst state persist) ----
	private final Map<Long, EmitterInstance> emitterInstances = new HashMap<>();
	private long frameStamp;

	/** Render-time actor coords, keyed like the scan keys; cleared every frame. */
	private final ConcurrentHashMap<Long, int[]> renderAnchors = new ConcurrentHashMap<>();
	public volatile int dbgAnchorCount;
	public volatile int dbgLocalHeightDelta;

	/** Render hook: record where an actor was drawn this frame. */
	public void noteActorRender(Renderable r, int x, int y, int z)
	{
		long key;
		if (r instanceof Player)
		{
			// Players use their id shifted into bits 20 and up; NPCs also set bit 46. The low 20
			// bits stay free for face indices, so key | face stays unique per actor face.
			key = ((long) ((Player) r).getId()) << 20;
		}
		else if (r instanceof NPC)
		{
			key = 0x400000000000L | (((long) ((NPC) r).getIndex()) << 20);
		}
		else
		{
			return;
		}
		// Arrays are reused across frames and written in place; the map can be written from the
		// render hook while the update thread reads it.
		int[] a = renderAnchors.computeIfAbsent(key, k -> new int[3]);
		a[0] = x;
		a[1] = y;
		a[2] = z;
	}

	/** Per-emitter-id clump anchor sums for this frame: {sumX, sumY, sumZ, n}. */
	private final Map<Integer, float[]> clumpAccum = new HashMap<>();

	// ---- preview model (placed in the world) ----
	private Model previewModel;
	private LocalPoint previewLoc;
	private int previewOrient;
	private int previewTileHeight;
	/** Face index → emitter id attached to that face of the preview model. */
	private final Map<Integer, Integer> previewAttachments = new ConcurrentHashMap<>();

	public void setPreview(Model model, LocalPoint loc, int orientation, int tileHeight)
	{
		previewModel = model;
		previewLoc = loc;
		previewOrient = orientation;
		previewTileHeight = tileHeight;
	}

	public Map<Integer, Integer> getPreviewAttachments()
	{
		return previewAttachments;
	}

	public Model getPreviewModel()
	{
		return previewModel;
	}

	/** An emitter pinned to a barycentric point (u, v) on a preview face. */
	public static final class PointAttachment
	{
		public int face;
		public volatile int emitterId;
		public float u;
		public float v;
	}

	private final List<PointAttachment> previewPoints = new CopyOnWriteArrayList<>();

	public List<PointAttachment> getPreviewPoints()
	{
		return previewPoints;
	}

	private void scanPreview()
	{
		if (previewModel == null || previewLoc == null)
		{
			return;
		}
		// Preview keys use a high bit that actor keys never reach, so preview faces cannot share
		// emitter instances with players or NPCs.
		long keyBase = 0x1000000000000000L;
		scanActorModel(previewModel, previewLoc, previewOrient, previewTileHeight, keyBase);
		if (previewAttachments.isEmpty() && previewPoints.isEmpty())
		{
			return;
		}
		float[] vx = previewModel.getVerticesX();
		float[] vy = previewModel.getVerticesY();
		float[] vz = previewModel.getVerticesZ();
		int[] f1 = previewModel.getFaceIndices1();
		int[] f2 = previewModel.getFaceIndices2();
		int[] f3 = previewModel.getFaceIndices3();
		if (vx == null || f1 == null)
		{
			return;
		}
		// 0.0030679615 is 2 * PI / 2048, e.g. 512 becomes PI / 2.
		double angle = previewOrient * 0.0030679615; // game angle (0..2047) → radians
		float sin = (float) Math.sin(angle);
		float cos = (float) Math.cos(angle);
		int faceCount = previewModel.getFaceCount();

		// whole-face attachments: the face itself is the spawn triangle
		for (Map.Entry<Integer, Integer> a : previewAttachments.entrySet())
		{
			int face = a.getKey();
			if (face < 0 || face >= faceCount)
			{
				continue;
			}
			ParticleEmitterType t = configs.emitters.get(a.getValue());
			if (t == null)
			{
				continue;
			}
			// Separate key ranges (0x18.., 0x19.., 0x20.., 0x21..) keep face attachments, point
			// attachments, the test emitter and tile spawns apart from each other.
			EmitterInstance e = instance(0x1800000000000000L | face, t);
			setTriVertex(e.tri, 0, vx[f1[face]], vy[f1[face]], vz[f1[face]], sin, cos, previewLoc.getX(),
				previewTileHeight, previewLoc.getY());
			setTriVertex(e.tri, 3, vx[f2[face]], vy[f2[face]], vz[f2[face]], sin, cos, previewLoc.getX(),
				previewTileHeight, previewLoc.getY());
			setTriVertex(e.tri, 6, vx[f3[face]], vy[f3[face]], vz[f3[face]], sin, cos, previewLoc.getX(),
				previewTileHeight, previewLoc.getY());
			accumulateClump(a.getValue(), e.tri);
		}

		// point attachments: a small copy of the face shrunk toward the point
		int pi = 0;
		for (PointAttachment pa : previewPoints)
		{
			// idx is taken before the skip checks, so each point keeps its list position as a key
			// even when an earlier entry is skipped.
			int idx = pi++;
			if (pa.face < 0 || pa.face >= faceCount)
			{
				continue;
			}
			ParticleEmitterType t = configs.emitters.get(pa.emitterId);
			if (t == null)
			{
				continue;
			}
			// w is the weight of the first vertex; u and v weight the second and third. A point
			// with u + v > 1 falls outside the face.
			float w = 1f - pa.u - pa.v;
			float pxx = vx[f1[pa.face]] * w + vx[f2[pa.face]] * pa.u + vx[f3[pa.face]] * pa.v;
			float pxy = vy[f1[pa.face]] * w + vy[f2[pa.face]] * pa.u + vy[f3[pa.face]] * pa.v;
			float pxz = vz[f1[pa.face]] * w + vz[f2[pa.face]] * pa.u + vz[f3[pa.face]] * pa.v;
			EmitterInstance e = instance(0x1900000000000000L | idx, t);
			// Corners are pulled to 10% of their distance from the point, so the spawn triangle
			// keeps the face's orientation and normal but clusters round the point.
			float shrink = 0.1f;
			int[][] corners = {{f1[pa.face], 0}, {f2[pa.face], 3}, {f3[pa.face], 6}};
			for (int[] c : corners)
			{
				float cxv = pxx + (vx[c[0]] - pxx) * shrink;
				float cyv = pxy + (vy[c[0]] - pxy) * shrink;
				float czv = pxz + (vz[c[0]] - pxz) * shrink;
				setTriVertex(e.tri, c[1], cxv, cyv, czv, sin, cos, previewLoc.getX(), previewTileHeight,
					previewLoc.getY());
			}
			accumulateClump(pa.emitterId, e.tri);
		}
	}

	/** One live emitter segment: a single source triangle, dropped once its
	 * model stops being scanned. */
	private static class EmitterInstance
	{
		ParticleEmitterType type;
		float spawnAccumulator; // fractional toSpawn/64 accumulator
		boolean burstDone;      // one-off burst fired
		long lastSeenFrame;     // scan frame that refreshed `tri`
		float cycleAgeMs;       // duty-cycle clock
		final float[] tri = new float[9]; // latest world-space triangle
		float floorY = Float.NaN; // ground top-Y under the triangle (spawn-collision floor)
		boolean weatherFall;     // weather: dir forced downward, speed as |speed|
	}

	/** Live particle count — for the overlay/diagnostics. */
	public int getParticleCount()
	{
		return count;
	}

	/** Config access for the debug overlay (counts, browsing). */
	public ParticleConfigs getConfigs()
	{
		return configs;
	}

	/** Advance the simulation by one frame. */
	public void update(Client client, float dtMs)
	{
		// A zero, negative or huge frame time (for example after a pause) is treated as one 20 ms
		// tick, so the accumulators and ramps cannot jump.
		if (dtMs <= 0 || dtMs > 1000f)
		{
			dtMs = 20f;
		}

		if (ParticleTuning.freeze)
		{
			return; // freeze: leave the sim where it sits
		}

		configs.poll();
		frameStamp++;
		// Must be cleared before the scans, since each scan adds centroids and spawn and update
		// read the sums as this frame's anchors.
		clumpAccum.clear(); // shared clump anchors rebuild each frame

		// dev actions (see requestRefresh/requestClearAll): clear-all is immediate,
		// refresh-one compacts that id's live particles away so they respawn fresh
		if (pendingClearAll)
		{
			pendingClearAll = false;
			count = 0;
		}
		int refresh = pendingRefreshId;
		if (refresh >= 0)
		{
			pendingRefreshId = -1;
			// i advances only when nothing is removed, because a swap-remove puts an unchecked
			// particle into slot i.
			for (int i = 0; i < count; )
			{
				if (type[i] != null && type[i].id == refresh)
				{
					remove(i);
				}
				else
				{
					i++;
				}
			}
		}

		scanActors(client);           // sets clump anchors for this frame's particles
		scanPreview();                // the previewed model, in the world
		updateTestEmitters(client);
		updateTileSpawns(client);
		updateWeather(client, dtMs);
		// Anchors are only read by the scan above; clearing them after the scan means each frame
		// uses the coords the render hook wrote since the last update.
		renderAnchors.clear();        // per-frame; noteActorRender repopulates after the actor draws
		// Instances not refreshed by a scan in the current or previous frame are dropped, so a
		// model that disappears stops emitting within a frame and its accumulator and burst state
		// are lost.
		emitterInstances.values().removeIf(e -> frameStamp - e.lastSeenFrame > 1); // segment died with its model

		// ---- spawn phase: active emitter instances feed new particles ----
		if (!ParticleTuning.pauseSpawning)
		{
			for (EmitterInstance e : emitterInstances.values())
			{
				emit(e, dtMs);
			}
		}

		// ---- update phase (every frame): move, age, ramp, effectors, death ----
		for (int i = 0; i < count; )
		{
			ParticleEmitterType t = type[i];
			// timeScale 100 (or any non-positive value) means real time; 50 ages and moves the
			// particle at half speed, e.g. dtMs 20 gives td 10.
			float td = (t.timeScale != 100 && t.timeScale > 0) ? (dtMs * (t.timeScale / 100f)) : dtMs;
			age[i] += td;
			// Age is checked before any motion, so a particle never moves in the frame it expires.
			if (age[i] >= life[i])
			{
				// remove() swaps the last particle into slot i, so i is not advanced and the
				// swapped-in particle is processed this same pass.
				remove(i);
				continue;
			}

			// speed ramp (end speed, reached over speedRampPct % of life)
			if (t.endSpeed != -1)
			{
				float ramp = life[i] * t.speedRampPct / 100f;
				if (ramp > 0 && age[i] <= ramp)
				{
					// The step size is fixed from speedStart, so after ramp ms of linear change
					// speed lands on endSpeed; speedRampPct 0 skips the ramp entirely.
					speed[i] += ((t.endSpeed - speedStart[i]) / ramp) * td;
				}
			}

			applyEffectors(t, i, td);

			// Gravity/wind accumulate into a SEPARATE env velocity (velE*) rather than dir,
			// so they pull even on particles moving the other way.
			if (t.gravity != 0)
			{
				velEY[i] += t.gravity * 0.00015f * ParticleTuning.effectorScale * td; // +gravity = DOWN (+Y down)
			}
			if (t.windX != 0)
			{
				velEX[i] += t.windX * 0.00015f * ParticleTuning.effectorScale * td;
			}
			if (t.windZ != 0)
			{
				velEZ[i] += t.windZ * 0.00015f * ParticleTuning.effectorScale * td;
			}

			// move along travel dir + accumulated environment velocity, per elapsed ms
			float sp = speed[i] * ParticleTuning.speedScale / 6.871738E11f * td;
			posX[i] += dirX[i] * sp + velEX[i] * td;
			posY[i] += dirY[i] * sp + velEY[i] * td;
			posZ[i] += dirZ[i] * sp + velEZ[i] * td;

			// hit the floor → die (no bounce)
			float surf = floorY[i];
			// +Y is down, so a larger Y is deeper. With a floor at 1000 the particle dies once Y
			// passes 1006; a NaN floor never compares true, so such particles never die this way.
			if (posY[i] > surf + FLOOR_GRACE)
			{
				remove(i);
				continue;
			}

			// drag: MODE 1 brakes linearly with distance, MODE 2 quadratically.
			// Distance is from the particle's emission anchor (home).
			if (t.dragMode == 1 || t.dragMode == 2)
			{
				float dx = posX[i] - homeX[i];
				float dy = posY[i] - homeY[i];
				float dz = posZ[i] - homeZ[i];
				float dist2 = dx * dx + dy * dy + dz * dz;
				float ticks = td / 20f; // per-tick rate, time-scaled
				if (t.dragMode == 1)
				{
					float dist = (float) Math.sqrt(dist2);
					speed[i] -= speed[i] * ((t.dragStrength * dist) * ticks) / 262144f;   // mode 1
				}
				else
				{
					speed[i] -= speed[i] * ((t.dragStrength * dist2 * 16f) * ticks) / 268435456f; // mode 2
				}
			}

			// huddle / clump — pull this particle toward the emitter's centroid
			if (t.clump > 0)
			{
				float cx = homeX[i], cy = homeY[i], cz = homeZ[i]; // fallback: its own anchor
				float[] acc = clumpAccum.get(t.id); // shared this-frame anchor
				if (acc != null && acc[3] > 0)
				{
					// Every triangle of this emitter id adds its centroid, so one id placed on
					// several actors huddles toward their shared mean rather than toward each one.
					cx = acc[0] / acc[3]; cy = acc[1] / acc[3]; cz = acc[2] / acc[3];
				}
				// clump 100 or more snaps the particle onto the anchor every frame; clump 25
				// closes a quarter of the gap per frame, whatever the frame time.
				float f = Math.min(1f, t.clump / 100f);
				posX[i] += (cx - posX[i]) * f;
				posY[i] += (cy - posY[i]) * f;
				posZ[i] += (cz - posZ[i]) * f;
			}

			i++;
		}
	}

	/** Dev-UI edit hook: drop every live particle of this emitter id so it
	 * respawns with the current config. Applied next frame, on the
	 * engine-driving thread. */
	private volatile int pendingRefreshId = -1;
	/** Dev-UI: clear the whole store next frame. */
	private volatile boolean pendingClearAll;
	public void requestRefresh(int emitterId) { pendingRefreshId = emitterId; }
	public void requestClearAll() { pendingClearAll = true; }

	/** Swap-remove particle i from the parallel arrays. */
	private void remove(int i)
	{
		int last = --count;
		posX[i] = posX[last];
		posY[i] = posY[last];
		posZ[i] = posZ[last];
		dirX[i] = dirX[last];
		dirY[i] = dirY[last];
		dirZ[i] = dirZ[last];
		velEX[i] = velEX[last];
		velEY[i] = velEY[last];
		velEZ[i] = velEZ[last];
		homeX[i] = homeX[last];
		homeY[i] = homeY[last];
		homeZ[i] = homeZ[last];
		speed[i] = speed[last];
		speedStart[i] = speedStart[last];
		sizeStart[i] = sizeStart[last];
		age[i] = age[last];
		life[i] = life[last];
		colourStart[i] = colourStart[last];
		type[i] = type[last];
		floorY[i] = floorY[last];
	}

	// ---- scan loop: live actors → their model's particle-marker tris ----
	private void scanActors(Client client)
	{
		WorldView top = client.getTopLevelWorldView();
		if (top == null)
		{
			return;
		}

		// base coords: the top-level world
		scanWorldView(client, top, top, null);

		// worldentities: each carries its own sub-worldview (a boat's riders and any
		// actor standing on it live there) plus a transform of its local coords
		// to the main world.
		int weCount = 0, weRiders = 0;
		for (WorldEntity we : top.worldEntities())
		{
			weCount++;
			WorldView sub = we.getWorldView();
			if (sub == null)
			{
				continue;
			}
			for (Player pp : sub.players())
			{
				weRiders++;
			}
			scanWorldView(client, sub, top, we);
		}

		// Log how many actors live on worldentities, at most once a second.
		if (ParticleTuning.particleDebug && (weCount > 0 || weRiders > 0))
		{
			long now = System.currentTimeMillis();
			if (now - lastWeDbgMs > 1000)
			{
				lastWeDbgMs = now;
				log.info("[particles] worldEntities={} riders={} lastRiderMarkerFaces={}",
						weCount, weRiders, dbgLastMarkerFaces);
			}
		}
	}

	private long lastWeDbgMs = 0;
	// per-frame debug for the drawer (read on the render thread)
	public volatile int dbgLastMarkerFaces = 0;
	public volatile boolean dbgLastHadAnchor = false;

	/** Scan one worldview's players/npcs. {@code we} is the worldentity this
	 * view belongs to (null for the top-level world). */
	private void scanWorldView(Client client, WorldView wv, WorldView topWv, WorldEntity we)
	{
		if (ParticleTuning.playerParticles)
		{
			Player local = ParticleTuning.suppressLocalPlayer ? client.getLocalPlayer() : null;
			for (Player p : wv.players())
			{
				if (p == local)
				{
					continue; // local player suppressed
				}
				// Live cape: markers carrying the 403 sentinel use this player's cape emitter.
				int capeOv = -1;
				if (p.getPlayerComposition() != null)
				{
					int capeId = p.getPlayerComposition().getEquipmentId(KitType.CAPE);
					capeOv = CAPE_EMITTERS.getOrDefault(capeId, -1);
				}
				emitterOverride = capeOv;
				long key = ((long) p.getId()) << 20;
				LocalPoint loc = p.getLocalLocation(); int o = p.getCurrentOrientation();
				// actor is ON a worldentity → map the render-hook coords through the
				// sub-world's projection to the main world; without them, fall back to
				// lp-through-worldentity.
				int[] aw = renderAnchors.get(key); WorldView hw = wv;
				if (we != null)
				{
					aw = projectToMainWorld(wv, aw);
					if (aw == null)
					{
						LocalPoint m = we.transformToMainWorld(loc);
						if (m != null) loc = m;
					}
					// Rotation composes with the entity's own heading; & 2047 wraps into the
					// 0..2047 angle range.
					o = (o + we.getOrientation()) & 2047;
					hw = topWv;
				}
				// When a render anchor exists its Y already holds the drawn height, so the
				// tile-height lookup is skipped.
				int th = aw != null ? aw[1] : heightAt(client, hw, loc);
				if (p == client.getLocalPlayer()) { dbgAnchorCount = renderAnchors.size(); dbgLocalHeightDelta = aw != null ? (aw[1] - heightAt(client, hw, loc)) : Integer.MIN_VALUE; }
				scanActorModel(p.getModel(), loc, o, th, key, aw);
				// Reset after each player so the cape override never reaches the next player or
				// any NPC.
				emitterOverride = -1;
			}
		}
		if (ParticleTuning.npcParticles)
		{
			for (NPC n : wv.npcs())
			{
				long key = 0x400000000000L | (((long) n.getIndex()) << 20);
				LocalPoint loc = n.getLocalLocation(); int o = n.getCurrentOrientation();
				int[] aw = renderAnchors.get(key); WorldView hw = wv;
				if (we != null)
				{
					aw = projectToMainWorld(wv, aw);
					if (aw == null)
					{
						LocalPoint m = we.transformToMainWorld(loc);
						if (m != null) loc = m;
					}
					o = (o + we.getOrientation()) & 2047;
					hw = topWv;
				}
				scanActorModel(n.getModel(), loc, o, aw != null ? aw[1] : heightAt(client, hw, loc), key, aw);
			}
		}
	}

	/** Map a render-time anchor from a worldentity sub-world into the top-level
	 * world. Null in → null out (caller falls back). */
	private static int[] projectToMainWorld(WorldView wv, int[] aw)
	{
		if (aw == null) return null;
		Projection proj = wv.getMainWorldProjection();
		if (proj == null) return null;
		float[] m = proj.project(aw[0], aw[1], aw[2]);
		// Coordinates are truncated to ints; a short or null result makes the caller fall back to
		// the transformed tile location.
		return (m == null || m.length < 3) ? null : new int[]{ (int) m[0], (int) m[1], (int) m[2] };
	}

	/** Ground tile height at a local point, on the view's plane. */
	private int heightAt(Client client, WorldView wv, LocalPoint lp)
	{
		if (lp == null)
		{
			return 0;
		}
		return Perspective.getTileHeight(client, lp, wv.getPlane());
	}

	/** Per-scan override for the 403 sentinel — set to the actor's live cape, -1 = none. */
	private int emitterOverride = -1;

	/** Cape item id → emitter that replaces the 403 sentinel on that player's markers. */
	private static final Map<Integer, Integer> CAPE_EMITTERS;

	/** Marker emitter id aliases. */
	private static final Map<Integer, Integer> MARKER_ALIASES;

	/** Walk one actor's model faces and (re)spawn into its marker emitters. */
	private void scanActorModel(Model m, LocalPoint p, int orient, int h, long key)
	{
		scanActorModel(m, p, orient, h, key, null);
	}

	/** @param anchor the actor's render-time coords when captured this frame, else
	 *        null (the tile origin and {@code h} are used instead). */
	private void scanActorModel(Model m, LocalPoint p, int orient, int h, long key, int[] anchor)
	{
		if (m == null || p == null)
		{
			return;
		}
		float ox = anchor != null ? anchor[0] : p.getX();
		float oy = anchor != null ? anchor[1] : h;
		float oz = anchor != null ? anchor[2] : p.getY();
		dbgLastHadAnchor = anchor != null;

		int dbgMarkers = 0;
		byte[] trans = m.getFaceTransparencies();
		byte[] prio = m.getFaceRenderPriorities();
		short[] texA = m.getFaceTextures(); // marker texture = emitter id
		if (trans == null || prio == null || texA == null)
		{
			return;
		}
		float[] vx = m.getVerticesX(), vy = m.getVerticesY(), vz = m.getVerticesZ();
		int[] a3 = m.getFaceIndices1(), b3 = m.getFaceIndices2(), c3 = m.getFaceIndices3();

		// game angle (0..2047) → radians; sin/cos once per actor
		double rad = orient * 0.0030679615;
		float s = (float) Math.sin(rad), cS = (float) Math.cos(rad);

		int nf = m.getFaceCount();
		for (int f = 0; f < nf; f++)
		{
			if (trans[f] != MARKER_TRANSPARENCY || prio[f] != MARKER_PRIORITY)
			{
				continue;
			}
			dbgMarkers++;
			// The mask reads the texture id as unsigned, so ids above 32767 do not go negative.
			int emitterId = texA[f] & 0xffff;
			// Sentinel substitution comes before aliasing, so a cape emitter id can itself be
			// aliased.
			if (emitterOverride != -1 && emitterId == 403)
			{
				emitterId = emitterOverride;
			}
			emitterId = MARKER_ALIASES.getOrDefault(emitterId, emitterId);
			ParticleEmitterType t = configs.emitters.get(emitterId);
			if (t == null)
			{
				continue;
			}
			// The face index is ORed into the low 20 bits of the actor key, which holds only for
			// models with fewer than 2^20 faces.
			EmitterInstance e = instance(key | f, t); // persistent: no re-burst
			e.floorY = oy; // spawn-over surface = the ground top this actor stands on
			setTriVertex(e.tri, 0, vx[a3[f]], vy[a3[f]], vz[a3[f]], s, cS, ox, oy, oz);
			setTriVertex(e.tri, 3, vx[b3[f]], vy[b3[f]], vz[b3[f]], s, cS, ox, oy, oz);
			setTriVertex(e.tri, 6, vx[c3[f]], vy[c3[f]], vz[c3[f]], s, cS, ox, oy, oz);
			accumulateClump(emitterId, e.tri); // huddle anchor; the spawn phase draws from the instance
		}
		dbgLastMarkerFaces = dbgMarkers;
	}

	/** Add a triangle's centroid to its emitter's shared clump anchor. */
	private void accumulateClump(int emitterId, float[] tri)
	{
		float[] acc = clumpAccum.computeIfAbsent(emitterId, k -> new float[4]);
		acc[0] += (tri[0] + tri[3] + tri[6]) / 3f;
		acc[1] += (tri[1] + tri[4] + tri[7]) / 3f;
		acc[2] += (tri[2] + tri[5] + tri[8]) / 3f;
		acc[3] += 1f;
	}

	private void setTriVertex(float[] t, int i, float vx, float vy, float vz,
										float s, float c, float ox, float oy, float oz)
	{
		// Rotation about Y by the orientation in the XZ plane; Y is added unrotated, so with +Y
		// down a model's vertical offset passes straight through.
		float rx = vx * c + vz * s, rz = vz * c - vx * s; // Y-rotate by orientation
		float x = ox + rx, y = oy + vy, z = oz + rz;
		t[i] = x; t[i + 1] = y; t[i + 2] = z;
	}

	/** Test emitter: spawn one configured emitter type on a small triangle at
	 * the local player, so particles appear without touching geometry. */
	private void updateTestEmitters(Client client)
	{
		if (!ParticleTuning.testEnabled)
		{
			return;
		}
		Player local = client.getLocalPlayer();
		if (local == null)
		{
			return;
		}
		LocalPoint lp = local.getLocalLocation();
		WorldView top = client.getTopLevelWorldView();
		if (lp == null || top == null)
		{
			return;
		}

		int y = heightAt(client, top, lp) + ParticleTuning.testHeightOffset;
		ParticleEmitterType type = configs.emitters.get(ParticleTuning.testEmitterId);
		if (type == null)
		{
			return;
		}
		EmitterInstance inst = instance(0x2000_0000_0000_0000L, type);
		float cx = lp.getX(), cz = lp.getY();
		inst.tri[0] = cx - 16f;
		inst.tri[1] = y;
		inst.tri[2] = cz - 16f;
		inst.tri[3] = cx + 16f;
		inst.tri[4] = y;
		inst.tri[5] = cz - 16f;
		inst.tri[6] = cx;
		inst.tri[7] = y;
		inst.tri[8] = cz + 24f;
	}

	/**
	 * Fixed world-tile emitters from ParticleTuning.tileSpawns
	 * ({worldX, worldY, plane, emitterId, heightOffset}); only those on the
	 * current plane spawn.
	 */
	private void updateTileSpawns(Client client)
	{
		List<int[]> cfg = ParticleTuning.tileSpawns;
		if (cfg.isEmpty())
		{
			return;
		}
		WorldView top = client.getTopLevelWorldView();
		if (top == null)
		{
			return;
		}

		int[][] snapshot;
		synchronized (cfg)
		{
			// Copying under the list's lock means edits from other threads cannot break the
			// iteration; the index i then keys each entry's instance.
			snapshot = cfg.toArray(new int[0][]); // never iterate the live list
		}
		for (int i = 0; i < snapshot.length; i++)
		{
			int[] entry = snapshot[i];
			if (entry[2] != top.getPlane())
			{
				continue;
			}
			LocalPoint lp = LocalPoint.fromWorld(top, entry[0], entry[1]);
			if (lp == null)
			{
				continue;
			}
			ParticleEmitterType type = configs.emitters.get(entry[3]);
			if (type == null)
			{
				continue;
			}
			int y = heightAt(client, top, lp) + entry[4];
			EmitterInstance inst = instance(0x2100000000000000L | i, type);
			// a small flat triangle around the tile centre
			inst.tri[0] = lp.getX() - 16f;
			inst.tri[1] = y;
			inst.tri[2] = lp.getY() - 16f;
			inst.tri[3] = lp.getX() + 16f;
			inst.tri[4] = y;
			inst.tri[5] = lp.getY() - 16f;
			inst.tri[6] = lp.getX();
			inst.tri[7] = y;
			inst.tri[8] = lp.getY() + 24f;
		}
	}

	/** Fetch (or create) the emitter instance for a key; a type change starts a fresh one. */
	private EmitterInstance instance(long key, ParticleEmitterType t)
	{
		EmitterInstance e = emitterInstances.get(key);
		// Identity comparison: a new type object for the same key, e.g. after a config reload,
		// starts a fresh instance with a new burst and a zero accumulator.
		if (e == null || e.type != t)
		{
			e = new EmitterInstance();
			e.type = t;
			emitterInstances.put(key, e);
		}
		e.lastSeenFrame = frameStamp;
		return e;
	}

	/** Shared scratch emitter for weather spawns. */
	private final EmitterInstance weatherEmitter = new EmitterInstance();

	/** Local player's region id, for the overlay. */
	public volatile int dbgRegionId = -1;

	/** Number of additive-blend instances at the front of the last fill
	 * ({@link #fillInstanceData}). */
	private int additiveCount;

	static
	{
		double unit = 0.0003834951969714103d; // PI / 8192
		for (int i = 0; i < (1 << 14); i++)
		{
			SIN_667[i] = (int) (Math.sin(i * unit) * 16384);
			COS_667[i] = (int) (Math.cos(i * unit) * 16384);
		}
		CAPE_EMITTERS = Map.ofEntries(
			Map.entry(60020, 500), Map.entry(60094, 501), Map.entry(60095, 502),
			Map.entry(60029, 503), Map.entry(60054, 504), Map.entry(60055, 505), Map.entry(60056, 506),
			Map.entry(60057, 507), Map.entry(60058, 508), Map.entry(60059, 509), Map.entry(60060, 510),
			Map.entry(60061, 511), Map.entry(60062, 512), Map.entry(60063, 513), Map.entry(60064, 514),
			Map.entry(60103, 515));
		MARKER_ALIASES = Map.of(
			404, 157, 405, 158, 406, 159, 407, 690, 408, 691,
			409, 692, 410, 693, 411, 2179, 412, 694);
	}

	/** Weather: each active zone (by region, or by tile list) spawns falling
	 * particles at its per-second rate, around the player or on its tiles. */
	private void updateWeather(Client client, float dtMs)
	{
		Player p = client.getLocalPlayer();
		if (p == null)
		{
			return;
		}
		int region = p.getWorldLocation().getRegionID();
		dbgRegionId = region;
		List<ParticleConfigs.WeatherZone> zones = configs.weather;
		if (zones.isEmpty())
		{
			return; // no weather zones configured
		}
		WorldView top = client.getTopLevelWorldView();
		LocalPoint ply = p.getLocalLocation();
		if (top == null || ply == null) return;
		for (ParticleConfigs.WeatherZone zone : zones)
		{
			boolean tileMode = zone.tiles != null && !zone.tiles.isEmpty();
			if (!tileMode)
			{
				if (zone.regions == null)
				{
					continue;
				}
				boolean active = false;
				for (int r : zone.regions)
				{
					if (r == region)
					{
						active = true;
						break;
					}
				}
				if (!active)
				{
					continue;
				}
			}
			ParticleEmitterType et = configs.emitters.get(zone.emitter);
			if (et == null)
			{
				continue; // emitter absent from the loaded set: no spawn
			}
			// Fractional spawns carry over between frames; 10 per second at 20 ms frames adds 0.2
			// a frame, so one particle every fifth frame.
			zone.accum += zone.perSecond * dtMs / 1000f * ParticleTuning.rateScale;
			int radius = zone.radius * 128;
			while (zone.accum >= 1f)
			{
				zone.accum -= 1f;
				int sx, sz;
				if (tileMode)
				{
					int[] v;
					try
					{
						v = zone.tiles.get(random.nextInt(zone.tiles.size()));
					}
					catch (RuntimeException race)
					{
						continue; // tile list edited concurrently
					}
					// Entries with only two values apply on any plane; a third value limits the
					// tile to that plane.
					if (v == null || v.length < 2 || v.length >= 3 && v[2] != top.getPlane())
					{
						continue; // wrong level: the tile simply isn't rolled here
					}
					LocalPoint lp = LocalPoint.fromWorld(top, v[0], v[1]);
					if (lp == null)
					{
						continue;
					}
					// random point within the tile
					sx = lp.getX() + random.nextInt(128) - 64;
					sz = lp.getY() + random.nextInt(128) - 64;
				}
				else
				{
					sx = ply.getX() + (int) ((random.nextFloat() * 2f - 1f) * radius);
					sz = ply.getY() + (int) ((random.nextFloat() * 2f - 1f) * radius);
				}
				// Points outside these local bounds are skipped before the height lookup.
				if (sx < 128 || sz < 128 || sx > 13184 || sz > 13184)
				{
					continue; // outside the scene
				}
				int ground = Perspective.getTileHeight(client, new LocalPoint(sx, sz, top.getId()), top.getPlane());
				// With +Y down, subtracting height spawns the particle above the ground.
				float y = ground - zone.height;
				float[] tri = weatherEmitter.tri;
				tri[0] = sx;
				tri[1] = y;
				tri[2] = sz;
				tri[3] = sx + 12;
				tri[4] = y;
				tri[5] = sz;
				tri[6] = sx;
				tri[7] = y;
				tri[8] = sz + 12;
				// One shared instance serves every weather spawn: it is overwritten before each
				// spawn() and never placed in emitterInstances, so it is never removed or emitted
				// from by the spawn phase.
				weatherEmitter.type = et;
				weatherEmitter.floorY = ground;
				weatherEmitter.weatherFall = true;
				spawn(weatherEmitter, et);
			}
		}
	}

	/** Spawn this frame's particles for one emitter: duty cycle, one-off burst, then rate. */
	private void emit(EmitterInstance e, float dtMs)
	{
		ParticleEmitterType t = e.type;
		float dtCycles = dtMs / 20f;
		if (t.dutyPeriod > 0 && t.dutyActive >= 0 && t.dutyPeriod != 32767)
		{
			e.cycleAgeMs += dtMs;
			// Duty period and window are counted in 20 ms ticks; period 50 with active 10 means
			// 1000 ms cycles with the first 200 ms in the window.
			float periodMs = t.dutyPeriod * 20f;
			float activeMs = t.dutyActive * 20f;
			float phase = e.cycleAgeMs % periodMs;
			if (!t.dutyLoop && e.cycleAgeMs > periodMs)
			{
				return; // single-shot duty cycle finished
			}
			boolean inWindow = phase <= activeMs;
			// dutyPhase chooses which part emits: true spawns only inside the active window, false
			// only outside it.
			if (t.dutyPhase != inWindow)
			{
				return;
			}
		}
		// The burst fires once per instance, which is why instances persist across frames.
		if (!e.burstDone)
		{
			e.burstDone = true;
			for (int i = 0; i < t.burst; i++)
			{
				spawn(e, t);
			}
		}
		float rate = t.rateMin + random.nextFloat() * Math.max(0, t.rateMax - t.rateMin);
		// Rate is counted in 1/64ths of a particle per 20 ms tick; rate 128 at a 20 ms frame
		// spawns 2 particles, and the remainder is kept.
		e.spawnAccumulator += rate * dtCycles * ParticleTuning.rateScale;
		int n = (int) (e.spawnAccumulator / 64f);
		if (n > 0)
		{
			e.spawnAccumulator -= n * 64f;
			for (int i = 0; i < n; i++)
			{
				spawn(e, t);
			}
		}
	}

	/** Spawn one particle at a random point of the emitter's triangle. */
	private void spawn(EmitterInstance e, ParticleEmitterType t)
	{
		// The lower of the fixed array size and the tuning cap applies; spawns past it are dropped
		// silently.
		if (count >= Math.min(MAX_PARTICLES, ParticleTuning.maxParticles))
		{
			return;
		}
		int i = count++;
		floorY[i] = e.floorY;
		float[] tri = e.tri;

		// uniform barycentric sample
		float u = random.nextFloat();
		float v = random.nextFloat();
		// Folding samples that fall past the diagonal back into the triangle keeps the
		// distribution uniform over its area.
		if (u + v > 1f)
		{
			u = 1f - u;
			v = 1f - v;
		}
		float w = 1f - u - v;
		float sx = tri[0] * w + tri[3] * u + tri[6] * v;
		float sy = tri[1] * w + tri[4] * u + tri[7] * v;
		float sz = tri[2] * w + tri[5] * u + tri[8] * v;
		// Home is the shared clump anchor when one exists this frame, otherwise the triangle's own
		// centroid; drag measures distance from it.
		float[] shared = clumpAccum.get(t.id);
		if (shared != null && shared[3] > 0)
		{
			homeX[i] = shared[0] / shared[3];
			homeY[i] = shared[1] / shared[3];
			homeZ[i] = shared[2] / shared[3];
		}
		else
		{
			homeX[i] = (tri[0] + tri[3] + tri[6]) / 3f;
			homeY[i] = (tri[1] + tri[4] + tri[7]) / 3f;
			homeZ[i] = (tri[2] + tri[5] + tri[8]) / 3f;
		}
		posX[i] = sx;
		posY[i] = sy;
		posZ[i] = sz;

		// face normal; degenerate faces emit straight up (-Y)
		float ax = tri[3] - tri[0];
		float ay = tri[4] - tri[1];
		float az = tri[5] - tri[2];
		float bx = tri[6] - tri[0];
		float by = tri[7] - tri[1];
		float bz = tri[8] - tri[2];
		float nx = ay * bz - az * by;
		float ny = az * bx - ax * bz;
		float nz = ax * by - ay * bx;
		float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
		if (len < 1e-6f)
		{
			nx = 0f;
			ny = -1f;
			nz = 0f;
			len = 1f;
		}
		nx /= len;
		ny /= len;
		nz /= len;
		// near-horizontal faces pointing down are flipped to emit upward
		if (ny > 0f && Math.abs(ny) > 0.9f)
		{
			nx = -nx;
			ny = -ny;
			nz = -nz;
		}
		if (t.flipDir != 0)
		{
			nx = -nx;
			ny = -ny;
			nz = -nz;
		}
		if (t.surfaceOffset != 0)
		{
			posX[i] += nx * t.surfaceOffset;
			posY[i] += ny * t.surfaceOffset;
			posZ[i] += nz * t.surfaceOffset;
			homeX[i] += nx * t.surfaceOffset;
			homeY[i] += ny * t.surfaceOffset;
			homeZ[i] += nz * t.surfaceOffset;
		}
		if (t.liftY != 0)
		{
			// Y is down, so lifting subtracts; home moves too, so drag distance is not changed by
			// the lift.
			posY[i] -= t.liftY;
			homeY[i] -= t.liftY;
		}

		if (t.coneYawRange <= 0 && t.conePitchRange <= 0)
		{
			dirX[i] = nx * 32767f;
			dirY[i] = ny * 32767f;
			dirZ[i] = nz * 32767f;
		}
		else
		{
			// random direction in a yaw/pitch cone around the normal (16384-unit angles)
			int inx = (int) (nx * 32767f);
			int iny = (int) (ny * 32767f);
			int inz = (int) (nz * 32767f);
			// 2607.59... is 16384 / (2 * PI), so atan2 radians become 16384-unit angles; a half
			// turn (PI) maps to 8192.
			int yawOfN = (int) (Math.atan2(inz, inx) * 2607.5945876176133);
			int pitchOfN = (int) (Math.atan2(iny, Math.sqrt((double) inx * inx + (double) inz * inz))
				* 2607.5945876176133);
			int yawRange = t.coneYawRange - t.coneYawBase;
			int yawCenter = t.coneYawBase + yawOfN - (yawRange >> 1);
			int pitchRange = t.conePitchRange - t.conePitchBase;
			int pitchCenter = t.conePitchBase + pitchOfN - (pitchRange >> 1);
			// Precedence: the addition runs before the mask, so the whole sum wraps into 0..16383
			// and negative centres still index the table.
			int yaw = (int) (yawRange * random.nextFloat()) + yawCenter & 0x3fff;
			// Pitch is masked to 0..8191 (half the table), so it spans 0..PI and the sine of it is
			// never negative; yaw wraps over the full 16384 range.
			int pitch = pitchCenter + (int) (pitchRange * random.nextFloat()) & 0x1fff;
			// Table entries are scaled by 16384, so the product is scaled by 2^28 and the shift by
			// 13 leaves it scaled by 32768, the same as dy below.
			int dx = COS_667[yaw] * SIN_667[pitch] >> 13;
			// The doubling brings the cosine term to the same 32768 scale as dx and dz; the sign
			// makes pitch 0 point up (-Y), and the vector is renormalised below.
			int dy = -(COS_667[pitch] << 1);
			int dz = SIN_667[pitch] * SIN_667[yaw] >> 13;
			float dl = (float) Math.sqrt((double) dx * dx + (double) dy * dy + (double) dz * dz);
			// Guards the divide; an all-zero vector would otherwise turn the direction into NaN.
			if (dl < 1f)
			{
				dl = 1f;
			}
			dirX[i] = dx / dl * 32767f;
			dirY[i] = dy / dl * 32767f;
			dirZ[i] = dz / dl * 32767f;
		}
		velEX[i] = 0f;
		velEY[i] = 0f;
		velEZ[i] = 0f;
		float sp = t.speedMin + random.nextFloat() * Math.max(0, t.speedMax - t.speedMin);
		speedStart[i] = sp;
		speed[i] = sp;
		if (e.weatherFall)
		{
			// weather always falls: positive speed, downward dir with a minimum slope
			speed[i] = speedStart[i] = Math.abs(sp);
			dirY[i] = Math.abs(dirY[i]);
			// 12000 is about 0.37 of the 32767 scale, so weather falls steeply even when the cone
			// would send it sideways.
			if (dirY[i] < 12000f)
			{
				dirY[i] = 12000f;
			}
		}
		float lifeCycles = t.lifeMin + random.nextFloat() * Math.max(0, t.lifeMax - t.lifeMin);
		// Life is counted in 20 ms ticks, and one tick is the minimum so a particle never expires
		// the frame it spawns.
		life[i] = Math.max(20f, lifeCycles * 20f * ParticleTuning.lifeScale);
		age[i] = 0f;
		sizeStart[i] = sizeToUnits(t.sizeMin + random.nextFloat() * Math.max(0, t.sizeMax - t.sizeMin))
			* (t.scale / 100f);
		colourStart[i] = randomColour(t);
		type[i] = t;
	}

	private void applyEffectors(ParticleEmitterType t, int i, float dtMs)
	{
		applyEffectorList(t.effectorsA, i, dtMs);
		applyEffectorList(t.effectorsB, i, dtMs);
		applyEffectorList(t.effectorsC, i, dtMs);
	}

	private void applyEffectorList(int[] ids, int i, float dtMs)
	{
		if (ids == null)
		{
			return;
		}
		float cycles = dtMs / 20f * ParticleTuning.effectorScale;
		for (int id : ids)
		{
			ParticleEffectorType e = configs.effectors.get(id);
			// Directional effectors are skipped in this pass.
			if (e == null || e.directional)
			{
				continue;
			}
			if (e.applyToPosition)
			{
				// Position forces step the particle directly, scaled down by 16384; the other kind
				// adds to dir, which is stored at 32767 scale.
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
		// keep dir within 16-bit range, moving the excess into speed
		while (Math.abs(dirX[i]) > 32767f || Math.abs(dirY[i]) > 32767f || Math.abs(dirZ[i]) > 32767f)
		{
			dirX[i] *= 0.5f;
			dirY[i] *= 0.5f;
			dirZ[i] *= 0.5f;
			speed[i] *= 2f;
		}
	}

	private static float sizeToUnits(float sizeRaw)
	{
		return sizeRaw / 16384f * ParticleTuning.sizeScale;
	}

	private float randAngle(int base, int range)
	{
		if (range <= 0)
		{
			return base * ANGLE_TO_RAD;
		}
		return (base + random.nextFloat() * range) * ANGLE_TO_RAD;
	}

	/** Tilt unit vector n by pitch, around an axis chosen by yaw. */
	private float[] perturb(float nx, float ny, float nz, float yaw, float pitch)
	{
		float ux, uy, uz;
		if (Math.abs(ny) < 0.99f)
		{
			ux = -nz;
			uy = 0f;
			uz = nx;
		}
		else
		{
			ux = 1f;
			uy = 0f;
			uz = 0f;
		}
		float ul = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
		ux /= ul;
		uy /= ul;
		uz /= ul;
		float vx2 = ny * uz - nz * uy;
		float vy2 = nz * ux - nx * uz;
		float vz2 = nx * uy - ny * ux;
		float sinP = (float) Math.sin(pitch);
		float cosP = (float) Math.cos(pitch);
		float sinY = (float) Math.sin(yaw);
		float cosY = (float) Math.cos(yaw);
		float tx = ux * cosY + vx2 * sinY;
		float ty = uy * cosY + vy2 * sinY;
		float tz = uz * cosY + vz2 * sinY;
		return new float[]{nx * cosP + tx * sinP, ny * cosP + ty * sinP, nz * cosP + tz * sinP};
	}

	private int randomColour(ParticleEmitterType t)
	{
		int min = t.colourMinArgb;
		int max = t.colourMaxArgb;
		if (min == max)
		{
			return min;
		}
		if (t.sharedColourRandom)
		{
			float f = random.nextFloat();
			// One shared factor moves every channel together, so colours stay on the straight line
			// from min to max.
			return lerpArgb(min, max, f, f, f, f);
		}
		return lerpArgb(min, max, random.nextFloat(), random.nextFloat(), random.nextFloat(), random.nextFloat());
	}

	private static int lerpArgb(int c0, int c1, float ta, float tr, float tg, float tb)
	{
		// Alpha uses >>> so the top byte is read unsigned.
		int a = lerpChannel(c0 >>> 24, c1 >>> 24, ta);
		int r = lerpChannel(c0 >> 16 & 0xff, c1 >> 16 & 0xff, tr);
		int g = lerpChannel(c0 >> 8 & 0xff, c1 >> 8 & 0xff, tg);
		int b = lerpChannel(c0 & 0xff, c1 & 0xff, tb);
		return a << 24 | r << 16 | g << 8 | b;
	}

	private static int lerpChannel(int a, int b, float t)
	{
		return Math.min(255, Math.max(0, (int) (a + (b - a) * t)));
	}

	public int getAdditiveCount()
	{
		return additiveCount;
	}

	/** Write instance data (9 floats each): additive-blend particles first, then
	 * normal-blend ones. Returns the number written. */
	public int fillInstanceData(float[] out)
	{
		// Output is capped by whole 9-float slots, so particles that do not fit are left out.
		int n = Math.min(count, out.length / 9);
		int w = 0;
		for (int pass = 0; pass < 2; pass++)
		{
			boolean wantNormal = pass == 1;
			if (pass == 1)
			{
				// Everything written in pass 0 is additive, so w at this point marks where
				// normal-blend particles begin.
				additiveCount = w;
			}
			for (int i = 0; i < n; i++)
			{
				if (type[i].normalBlend == wantNormal)
				{
					w = writeInstance(out, w, i);
				}
			}
		}
		return w;
	}

	/** Instance layout: x, y, z, size, r, g, b, a, sprite layer. */
	private int writeInstance(float[] out, int w, int i)
	{
		ParticleEmitterType t = type[i];
		float lifeFrac = age[i] / life[i];
		float size = sizeStart[i];
		if (t.endSize != -1)
		{
			float dur = t.sizeRampPct / 100f;
			// sizeRampPct 0 means the end size applies from spawn onward.
			float f = dur > 0 ? Math.min(1f, lifeFrac / dur) : 1f;
			size += (sizeToUnits(t.endSize) * (t.scale / 100f) - size) * f;
		}
		int c0 = colourStart[i];
		int target = t.hasColourTarget ? t.colourTargetArgb : c0;
		float colourDur = t.colourPhasePct / 100f;
		float fc = colourDur > 0 ? Math.min(1f, lifeFrac / colourDur) : 1f;
		float alphaDur = t.alphaFadePct / 100f;
		float fa = alphaDur > 0 ? Math.min(1f, lifeFrac / alphaDur) : 1f;
		float r = lerpF(c0 >> 16 & 0xff, target >> 16 & 0xff, fc) / 255f;
		float g = lerpF(c0 >> 8 & 0xff, target >> 8 & 0xff, fc) / 255f;
		float b = lerpF(c0 & 0xff, target & 0xff, fc) / 255f;
		// Alpha is capped at 1 after the brightness, tuning scale and per-type boost are applied.
		float a = Math.min(1f,
			lerpF(c0 >>> 24, target >>> 24, fa) / 255f * ParticleTuning.alphaScale * BRIGHTNESS
				* (t.alphaBoost > 0 ? t.alphaBoost : 1f));
		int o = w * 9;
		out[o] = posX[i];
		out[o + 1] = posY[i];
		out[o + 2] = posZ[i];
		out[o + 3] = size;
		out[o + 4] = r;
		out[o + 5] = g;
		out[o + 6] = b;
		out[o + 7] = a;
		// A non-zero sprite picks the layer directly; otherwise the layer is looked up from the
		// texture id.
		out[o + 8] = t.sprite != 0 ? t.sprite : ParticleRenderer.layerForTexture(t.textureId);
		return w + 1;
	}

	private static float lerpF(int a, int b, float t)
	{
		return a + (b - a) * t;
	}

	public void clear()
	{
		// Instances go too, so bursts fire again and accumulators restart; the preview and the
		// pending dev requests are kept.
		count = 0;
		emitterInstances.clear();
	}
}
