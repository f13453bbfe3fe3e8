// Stand-in for the GPU particle renderer, which is not rebuilt here: it takes the engine's
// instance data each frame and keeps it (no GL).
package obhd.hd.particles;

import java.util.HashMap;
import java.util.Map;

public class ParticleRenderer
{
	/** Texture id -> sprite layer; layers 0..5 are the built-in shapes, textures follow. */
	private static final Map<Integer, Integer> TEXTURE_LAYERS = new HashMap<>();

	/** The renderer that is set up, for the host canvas to draw from. */
	private static volatile ParticleRenderer active;

	private boolean ready;
	private float[] instances = new float[0];
	private int instanceCount;

	public void initialize()
	{
		ready = true;
		active = this;
	}

	public static ParticleRenderer active()
	{
		return active;
	}

	public boolean isReady()
	{
		return ready;
	}

	/** Takes this frame's instances (9 floats each, additive ones first). */
	public void draw(ParticleEngine engine, float[] viewProjMatrix, float[] viewMatrix)
	{
		int need = engine.getParticleCount() * 9;
		if (instances.length < need)
		{
			instances = new float[need];
		}
		instanceCount = engine.fillInstanceData(instances);
	}

	public float[] getInstances()
	{
		return instances;
	}

	public int getInstanceCount()
	{
		return instanceCount;
	}

	public void destroy()
	{
		ready = false;
		if (active == this)
		{
			active = null;
		}
		instances = new float[0];
		instanceCount = 0;
	}

	/** The sprite layer a texture is uploaded to; no texture (-1) draws the built-in glow, layer 0. */
	public static synchronized int layerForTexture(int textureId)
	{
		if (textureId < 0)
		{
			return 0;
		}
		return TEXTURE_LAYERS.computeIfAbsent(textureId, t -> ParticleShapes.BUILTIN.length + TEXTURE_LAYERS.size());
	}
}
