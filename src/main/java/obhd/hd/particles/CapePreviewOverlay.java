package obhd.hd.particles;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import net.runelite.api.Client;
import net.runelite.api.Model;
import net.runelite.api.ModelData;
import net.runelite.api.Player;
import net.runelite.api.kit.KitType;
import net.runelite.api.widgets.Widget;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

/**
 * Live 3D cape preview in the plugin panel: the worn cape model (or a default
 * cape model), recoloured through {@link CapeRecolour}, drawn with a small
 * software rasterizer, with particle sparkles spawned from the model's
 * marker faces.
 */
public class CapePreviewOverlay extends Overlay
{
	private static final int INTERFACE = 970;
	private static final int PANEL_COMP = 57;
	// default cape model, used when the worn cape has no known worn model
	private static final int CAPE_MODEL = 65110;
	// supersample scale for anti-aliasing, box-downsampled when blitting.
	private static final int SS = 3;

	private final Client client;
	private Model model;
	private int shownModelId = -1;
	private short[] rawCols;
	// cached render: the blitted image + recolour table it was built from
	private BufferedImage cached;
	private int[] cachedTable;
	private int cachedW, cachedH;

	public CapePreviewOverlay(Client client)
	{
		this.client = client;
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ABOVE_WIDGETS);
	}

	@Override
	public Dimension render(Graphics2D g)
	{
		Widget panel = client.getWidget(INTERFACE, PANEL_COMP);
		if (panel == null || panel.isHidden())
		{
			return null;
		}
		int modelId = CAPE_MODEL;
		Player lp = client.getLocalPlayer();
		if (lp != null && lp.getPlayerComposition() != null)
		{
			int capeObj = lp.getPlayerComposition().getEquipmentId(KitType.CAPE);
			int[] idx = capeObj > 0 ? ParticleItemEditor.wornModelFor(capeObj) : null;
			if (idx != null && idx[0] > 0)
			{
				modelId = idx[0];
			}
		}

		// The model is reloaded only when the chosen model id changes; a new model drops the
		// cached render so the next frame rebuilds it.
		if (model == null || shownModelId != modelId)
		{
			ModelData md = client.loadModelData(modelId);
			if (md == null)
			{
				return null;
			}
			// The unlit face colours are kept before lighting, because recolour areas are looked
			// up by unlit colour while the lit model carries shaded colours.
			rawCols = md.getFaceColors().clone();
			// ambient, contrast, x, y, z
			model = md.light(94, 768, -50, -10, -50);
			shownModelId = modelId;
			cached = null;
		}

		// re-render only when the panel size or recolour table changed
		Rectangle bounds = panel.getBounds();
		int[] table = CapeRecolour.currentTable();
		// The table is compared by reference: CapeRecolour makes a new array on every varp change,
		// so any pick change forces a re-render even though the array is empty.
		if (cached == null || cachedTable != table || cachedW != bounds.width || cachedH != bounds.height)
		{
			// supersample, then box-downsample for anti-aliasing
			BufferedImage big = new BufferedImage(Math.max(1, bounds.width * SS), Math.max(1, bounds.height * SS), BufferedImage.TYPE_INT_ARGB);
			renderModel(big, new Rectangle(0, 0, bounds.width * SS, bounds.height * SS), table);
			cached = boxDownsample(big, bounds.width, bounds.height);
			cachedTable = table;
			cachedW = bounds.width;
			cachedH = bounds.height;
		}
		g.drawImage(cached, bounds.x, bounds.y, null);
		drawSparkles(g, bounds);
		return null;
	}

	// --- particle preview -------------------------------------------------------
	// A small imitation of an emitter: spawn driven by rate, move by velocity
	// over age, tint and fade across the life, death at lifespan.
	private final List<float[]> sparks = new ArrayList<>();
	private final Random rng = new Random();
	private long lastMs;
	private float spawnAcc;
	// emitter texture, tinted to the emitter's colour phases
	private BufferedImage sparkTex;
	private BufferedImage[] tintFrames;
	private long tintKey = Long.MIN_VALUE;

	// particle-unit -> panel-pixel scale, updated by each model render
	private float pxPerUnit = 0.8f;
	// model faces flagged as particle emitters: panel-space triangle corners
	// to spawn from. Rebuilt by each model render.
	private final List<float[]> markerPts = new ArrayList<>();
	private int[] phaseArgb = {0x3CFFFFFF, 0x3CFFFFFF, 0x3CFFFFFF};

	// tint the emitter texture to the start/mid/end colour keyframes (argb):
	// pre-rendered colour frames, sampled by life phase
	private void ensureTints(ParticleEmitterType t)
	{
		if (sparkTex == null)
		{
			try
			{
				// The texture is read once; if it fails, sparkTex stays null and the read is tried
				// again on every frame.
				sparkTex = ImageIO.read(new File(System.getProperty("user.home"), ".runelite/particles/textures/tex_744.png"));
			}
			catch (Exception e)
			{
				// no texture -> no sparkles
				return;
			}
		}
		int s = parseArgb(t.colourStart, 0x3CFFFFFF), m = parseArgb(t.colourMid, s), e = parseArgb(t.colourEnd, s);
		// Packing key from the three colours; the shifted parts overlap, so different colour sets
		// can give the same key and keep stale tint frames.
		long key = ((long) s << 32) ^ ((long) m << 16) ^ e;
		if (tintFrames != null && key == tintKey)
		{
			return;
		}
		tintKey = key;
		phaseArgb = new int[]{s, m, e};
		tintFrames = new BufferedImage[8];
		for (int i = 0; i < 8; i++)
		{
			float f = i / 7f;
			// start -> mid -> end across the spark's life
			int argb = f < 0.5f ? lerpRgb(s & 0xFFFFFF, m & 0xFFFFFF, f * 2) : lerpRgb(m & 0xFFFFFF, e & 0xFFFFFF, (f - 0.5f) * 2);
			BufferedImage img = new BufferedImage(sparkTex.getWidth(), sparkTex.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D tg = img.createGraphics();
			tg.drawImage(sparkTex, 0, 0, null);
			// SrcIn: keep the texture's alpha shape, fill with the phase colour
			tg.setComposite(AlphaComposite.SrcIn);
			tg.setColor(new Color(argb));
			tg.fillRect(0, 0, img.getWidth(), img.getHeight());
			tg.dispose();
			tintFrames[i] = img;
		}
	}

	static int parseArgb(String s, int def)
	{
		try
		{
			// The first character is skipped as a prefix. Eight hex digits parse as a long and are
			// then cut to an int, so alpha can reach 0xFF; null or bad text gives the default.
			return (int) Long.parseLong(s.substring(1), 16);
		}
		catch (Exception e)
		{
			return def;
		}
	}

	private void drawSparkles(Graphics2D g, Rectangle bounds)
	{
		if (markerPts.isEmpty())
		{
			return;
		}
		ParticleEmitterType t = ParticleFx.getEmitterType(403);
		if (t == null)
		{
			return;
		}
		ensureTints(t);
		if (tintFrames == null)
		{
			return;
		}
		long now = System.currentTimeMillis();
		// The first frame assumes 16 ms, and a gap is capped at 50 ms so a stalled or hidden panel
		// does not spawn or move a burst of sparks at once.
		float rawDt = lastMs == 0 ? 16 : Math.min(50, now - lastMs);
		lastMs = now;
		float ts = t.timeScale <= 0 ? 1f : t.timeScale / 100f;
		float dt = rawDt * ts;
		final float spawnScale = 1f, speedScale = 1f, sizeScale = 1f;

		// spawn count scales with the number of marker faces
		float rate = (t.rateMin + t.rateMax) / 2f;
		// Spawning uses the unscaled frame time, so timeScale changes movement and ageing but not
		// the spawn rate. With 64 marker faces, a mean rate of 10 and a 20 ms frame this adds 10
		// sparks.
		spawnAcc += rate * (rawDt / 20f) * spawnScale * markerPts.size() / 64f;
		while (spawnAcc >= 1f)
		{
			spawnAcc -= 1f;
			// At 400 live sparks spawning stops for this frame, and the credit already taken is
			// not given back.
			if (sparks.size() >= 400)
			{
				break;
			}
			// spawn on a marker face (uniform over the triangle)
			float[] seg = markerPts.get(rng.nextInt(markerPts.size()));
			float u = rng.nextFloat(), v = rng.nextFloat();
			// A (u, v) point past the diagonal is folded back inside the triangle, which keeps
			// samples uniform without rejecting any.
			if (u + v > 1f)
			{
				u = 1 - u;
				v = 1 - v;
			}
			float sx = seg[0] + u * (seg[2] - seg[0]) + v * (seg[4] - seg[0]);
			float sy = seg[1] + u * (seg[3] - seg[1]) + v * (seg[5] - seg[1]);
			// Life is in milliseconds at 20 ms per unit and never less than 100 ms.
			float life = Math.max(100, (t.lifeMin + rng.nextFloat() * Math.max(0, t.lifeMax - t.lifeMin)) * 20f);
			float spd = (t.speedMin + rng.nextFloat() * Math.max(0, t.speedMax - t.speedMin)) / 262144f / 20f * speedScale * pxPerUnit;
			double ang = rng.nextFloat() * Math.PI * 2;
			float vx = (float) Math.cos(ang) * Math.abs(spd) * 0.35f;
			// random direction plus a constant downward drift
			float vy = (float) Math.sin(ang) * Math.abs(spd) * 0.2f + Math.abs(spd) * 0.25f;
			float size = Math.max(5f, (t.sizeMin + rng.nextFloat() * Math.max(0, t.sizeMax - t.sizeMin)) / 16384f * sizeScale * (t.scale <= 0 ? 1f : t.scale / 100f) * pxPerUnit);
			// Spark layout: x, y, age, life, vx, vy, size; x and y are relative to the panel
			// origin.
			sparks.add(new float[]{sx, sy, 0, life, vx, vy, size});
		}

		float gravity = 1f;
		Composite old = g.getComposite();
		Shape oldClip = g.getClip();
		// sparkles never draw outside the panel
		g.clip(bounds);
		Iterator<float[]> it = sparks.iterator();
		RenderingHints.Key interp = RenderingHints.KEY_INTERPOLATION;
		Object oldInterp = g.getRenderingHint(interp);
		g.setRenderingHint(interp, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		while (it.hasNext())
		{
			float[] s = it.next();
			s[2] += dt; // age
			if (s[2] >= s[3])
			{
				it.remove();
				continue;
			}
			// drop sparks that reach the panel edges
			if (s[0] < 2 || s[0] > bounds.width - 2 || s[1] < 2 || s[1] > bounds.height - 6)
			{
				it.remove();
				continue;
			}
			s[0] += s[4] * dt;
			s[1] += s[5] * dt * gravity;
			// phase fraction across the spark's life
			float f = s[2] / s[3];
			// alpha follows the keyframe alphas, separately from the tint frames
			float as = (phaseArgb[0] >>> 24) / 255f, am = (phaseArgb[1] >>> 24) / 255f, ae = (phaseArgb[2] >>> 24) / 255f;
			float a = f < 0.5f ? as + (am - as) * f * 2 : am + (ae - am) * (f - 0.5f) * 2;
			// deterministic per-spark flicker over time
			float flick = 0.7f + 0.3f * (float) Math.sin(s[2] * 0.02 + s[4] * 5000f);
			// boosted alpha with a fade towards the end of the life
			a = Math.min(1f, a * 3f) * flick * (1 - f * 0.5f);
			// Nearly invisible sparks are skipped for drawing but are still kept alive.
			if (a <= 0.02f)
			{
				continue;
			}
			int x = bounds.x + (int) s[0];
			int y = bounds.y + (int) s[1];
			int sz = Math.max(4, (int) (s[6] * sizeScale));
			// For f in [0, 1) this picks frame 0 to 7, and the clamp covers f rounding up to 1.
			BufferedImage frame = tintFrames[Math.min(7, (int) (f * 8))];
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(1f, a)));
			g.drawImage(frame, x - sz / 2, y - sz / 2, sz, sz, null);
		}
		g.setComposite(old);
		g.setClip(oldClip);
		// A hint that was unset before is left on bilinear.
		if (oldInterp != null)
		{
			g.setRenderingHint(interp, oldInterp);
		}
	}

	private static int lerpRgb(int a, int b, float f)
	{
		int r = (int) ((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * f);
		int gg = (int) ((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * f);
		int bl = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * f);
		return r << 16 | gg << 8 | bl;
	}

	private static BufferedImage boxDownsample(BufferedImage big, int w, int h)
	{
		int[] src = ((DataBufferInt) big.getRaster().getDataBuffer()).getData();
		BufferedImage small = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB);
		int[] dst = ((DataBufferInt) small.getRaster().getDataBuffer()).getData();
		int bw = big.getWidth();
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				int a = 0, r = 0, gg = 0, b = 0;
				for (int sy = 0; sy < SS; sy++)
				{
					// Reads the SS x SS block at (x*SS, y*SS) in the big image; big must be at
					// least w*SS by h*SS.
					int row = (y * SS + sy) * bw + x * SS;
					for (int sx = 0; sx < SS; sx++)
					{
						int p = src[row + sx];
						// alpha-weighted so transparent gaps don't bleed black in
						int pa = p >>> 24;
						a += pa;
						r += ((p >> 16) & 0xFF) * pa;
						gg += ((p >> 8) & 0xFF) * pa;
						b += (p & 0xFF) * pa;
					}
				}
				int n = SS * SS;
				// Alpha is the block mean and colour the alpha-weighted mean. A block with 5 of 9
				// opaque white pixels gives alpha 141 and stays white.
				dst[y * w + x] = a == 0 ? 0 : (a / n) << 24 | ((r / a) << 16) | ((gg / a) << 8) | (b / a);
			}
		}
		return small;
	}

	// software raster of the lit model with the cape recolour applied,
	// z-buffered per pixel over the projected faces.
	private void renderModel(BufferedImage img, Rectangle bounds, int[] table)
	{
		// Marker points are rebuilt here, so sparks spawn only after a model render has run at
		// least once.
		markerPts.clear();
		float[] vx = model.getVerticesX(), vy = model.getVerticesY(), vz = model.getVerticesZ();
		int vc = model.getVerticesCount();

		// fixed tilt: pitched down a little, orthographic - no perspective.
		double yaw = 0.0, pitch = 0.25;
		float sy = (float) Math.sin(yaw), cy = (float) Math.cos(yaw);
		float sp = (float) Math.sin(pitch), cp = (float) Math.cos(pitch);
		float[] px = new float[vc], py = new float[vc], pz = new float[vc];
		float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (int i = 0; i < vc; i++)
		{
			// rotate yaw then pitch
			float x1 = vx[i] * cy + vz[i] * sy;
			float z1 = vz[i] * cy - vx[i] * sy;
			float y1 = vy[i] * cp - z1 * sp;
			float z2 = vy[i] * sp + z1 * cp;
			px[i] = x1;
			py[i] = y1;
			pz[i] = z2;
			minX = Math.min(minX, x1);
			maxX = Math.max(maxX, x1);
			minY = Math.min(minY, y1);
			maxY = Math.max(maxY, y1);
		}
		// fit the projected model into the target box
		float scale = 0.92f * Math.min(bounds.width / Math.max(1f, maxX - minX),
			bounds.height / Math.max(1f, maxY - minY));
		// Marker points and spark speed are in panel pixels, so the supersample factor is divided
		// out.
		pxPerUnit = scale / SS;
		int cxs = bounds.x + bounds.width / 2 - (int) ((minX + maxX) / 2f * scale);
		int cys = bounds.y + bounds.height / 2 - (int) ((minY + maxY) / 2f * scale);

		int faceCount = model.getFaceCount();
		int[] ta = model.getFaceIndices1(), tb = model.getFaceIndices2(), tc = model.getFaceIndices3();
		int[] cA = model.getFaceColors1(), cB = model.getFaceColors2(), cC = model.getFaceColors3();
		byte[] tran = model.getFaceTransparencies();
		short[] texs = model.getFaceTextures();
		int w = img.getWidth(), h = img.getHeight();
		int[] pix = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
		float[] zbuf = new float[w * h];
		Arrays.fill(zbuf, -Float.MAX_VALUE);

		for (int f = 0; f < faceCount; f++)
		{
			// particle marker faces (near-full transparency or texture id >= 200)
			// are collected as spawn triangles in panel space, not drawn
			boolean markerFace = (tran != null && (tran[f] & 0xFF) >= 0xFE) || (texs != null && texs[f] >= 200);
			if (markerFace)
			{
				markerPts.add(new float[]{
					(px[ta[f]] * scale + cxs) / SS, (py[ta[f]] * scale + cys) / SS,
					(px[tb[f]] * scale + cxs) / SS, (py[tb[f]] * scale + cys) / SS,
					(px[tc[f]] * scale + cxs) / SS, (py[tc[f]] * scale + cys) / SS});
				continue;
			}
			int hsl = cA[f];
			// Faces with an out-of-range colour or cC of -2 are not drawn; cC of -1 means a flat
			// face using cA for all corners.
			if (hsl < 0 || hsl > 0xFFFF || cC[f] == -2)
			{
				continue;
			}
			int c0 = hsl, c1 = cC[f] == -1 ? hsl : cB[f], c2 = cC[f] == -1 ? hsl : cC[f];
			// The recolour is chosen by the face's unlit colour, but it is applied to the lit
			// corner colours.
			if (table != null && rawCols != null && f < rawCols.length)
			{
				int area = CapeRecolour.areaOfUnlit(rawCols[f] & 0xFFFF);
				if (area >= 0)
				{
					c0 = CapeRecolour.apply(area, c0);
					c1 = CapeRecolour.apply(area, c1);
					c2 = CapeRecolour.apply(area, c2);
				}
			}
			// Only c1 and c2 are clamped; c0 passed the range check above, and apply keeps
			// out-of-range input as it is.
			int r0 = CapeRecolour.hsl16ToRgb(c0), r1 = CapeRecolour.hsl16ToRgb(Math.max(0, Math.min(0xFFFF, c1))), r2 = CapeRecolour.hsl16ToRgb(Math.max(0, Math.min(0xFFFF, c2)));

			int i0 = ta[f], i1 = tb[f], i2 = tc[f];
			float x0 = cxs + px[i0] * scale, y0 = cys + py[i0] * scale, z0 = pz[i0];
			float x1 = cxs + px[i1] * scale, y1 = cys + py[i1] * scale, z1 = pz[i1];
			float x2 = cxs + px[i2] * scale, y2 = cys + py[i2] * scale, z2 = pz[i2];

			// backface cull (screen-space winding): hide faces tilted away
			float area = (x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0);
			// Only one winding is drawn; degenerate faces with zero area are dropped too, which
			// also keeps inv finite.
			if (area <= 0)
			{
				continue;
			}

			int minPx = Math.max(0, (int) Math.floor(Math.min(x0, Math.min(x1, x2))));
			int maxPx = Math.min(w - 1, (int) Math.ceil(Math.max(x0, Math.max(x1, x2))));
			int minPy = Math.max(0, (int) Math.floor(Math.min(y0, Math.min(y1, y2))));
			int maxPy = Math.min(h - 1, (int) Math.ceil(Math.max(y0, Math.max(y1, y2))));

			float inv = 1f / area;
			for (int yi = minPy; yi <= maxPy; yi++)
			{
				for (int xi = minPx; xi <= maxPx; xi++)
				{
					float fx = xi + 0.5f, fy = yi + 0.5f;
					float w0 = ((x1 - fx) * (y2 - fy) - (x2 - fx) * (y1 - fy)) * inv;
					float w1 = ((x2 - fx) * (y0 - fy) - (x0 - fx) * (y2 - fy)) * inv;
					float w2 = 1f - w0 - w1;
					if (w0 < 0 || w1 < 0 || w2 < 0)
					{
						continue;
					}
					float z = w0 * z0 + w1 * z1 + w2 * z2;
					int idx = yi * w + xi;
					// The larger z wins, so that is the side nearest the viewer.
					if (z > zbuf[idx])
					{
						zbuf[idx] = z;
						int rr = (int) (w0 * ((r0 >> 16) & 0xFF) + w1 * ((r1 >> 16) & 0xFF) + w2 * ((r2 >> 16) & 0xFF));
						int gg = (int) (w0 * ((r0 >> 8) & 0xFF) + w1 * ((r1 >> 8) & 0xFF) + w2 * ((r2 >> 8) & 0xFF));
						int bb = (int) (w0 * (r0 & 0xFF) + w1 * (r1 & 0xFF) + w2 * (r2 & 0xFF));
						pix[idx] = 0xFF000000 | rr << 16 | gg << 8 | bb;
					}
				}
			}
		}
	}
}
