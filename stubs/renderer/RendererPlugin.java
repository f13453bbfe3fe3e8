// Stand-in for the GPU renderer plugin of the full client, which is not rebuilt: it makes the
// calls that renderer makes into the particle system, its editor, the era ground and texture
// tables and the evdero helpers, at start-up, every frame and at shut-down. No GL.
package renderer;

import javax.inject.Inject;

import net.runelite.api.Actor;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Perspective;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.events.BeforeRender;
import net.runelite.client.callback.Hooks;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;

import evdero.ExpandedMapLoading;
import evdero.RendererLifecycle;
import evdero.RingRebuild;
import evdero.SceneExtentProbe;
import ob530.TextureMaterials;
import obhd.hd.particles.ParticleFx;
import obhd.hd.particles.ParticleTuner;
import obhd.hd.scene.EraGround;
import obhd.hd.scene.MaterialManager;
import obhd.hd.scene.materials.Material;
import obhd.hd.scene.tile_overrides.TileOverride;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PluginDescriptor(name = "Renderer (stand-in)", description = "Plays the GPU renderer's part")
public class RendererPlugin extends Plugin
{
	private static final Logger log = LoggerFactory.getLogger(RendererPlugin.class);

	private static final String NAME = "renderer";
	/** The expanded map loading chunks this renderer's config asks for (-Drenderer.expandedMapLoading). */
	static final int EXPANDED_MAP_LOADING = Integer.getInteger("renderer.expandedMapLoading", 1);
	static final int DRAW_DISTANCE = 25;
	static final int VANILLA_TEXTURES = 256;

	@Inject
	private Client client;

	@Inject
	private Hooks hooks;

	private boolean started;

	@Override
	protected void startUp()
	{
		tryStart();
	}

	/** Starts once logged in; until then each attempt notes the deferral. */
	private void tryStart()
	{
		if (client.getGameState() != GameState.LOGGED_IN)
		{
			RendererLifecycle.noteStartUpDeferred(NAME, "waiting for login (" + client.getGameState() + ")");
			return;
		}
		started = true;
		RendererLifecycle.noteStartUp(NAME);
		ExpandedMapLoading.reset();
		RingRebuild.reset();
		SceneExtentProbe.reset();
		EraGround.registerMaterials(MaterialManager.MATERIAL_MAP, new Material[VANILLA_TEXTURES]);
		TileOverride[] tileOverrides = EraGround.buildOverrides();
		TextureMaterials textureMaterials = new TextureMaterials();
		textureMaterials.reload();
		float[] specularExponents = textureMaterials.specArray(VANILLA_TEXTURES);
		int specular = 0;
		for (float e : specularExponents)
		{
			specular += e > 0 ? 1 : 0;
		}
		log.info("[{}] started: {} materials, {} tile overrides, {} specular textures",
			NAME, MaterialManager.MATERIAL_MAP.size(), tileOverrides.length, specular);
		ParticleTuner.start(this);
	}

	/** A frame: the helpers' checks, the render hook for each actor drawn, then the particles. */
	@Subscribe
	public void onBeforeRender(BeforeRender event)
	{
		if (!started)
		{
			tryStart();
			return;
		}
		ExpandedMapLoading.enforce(NAME, client, EXPANDED_MAP_LOADING);
		RingRebuild.poll(client);
		SceneExtentProbe.poll(NAME, client, DRAW_DISTANCE, EXPANDED_MAP_LOADING);
		WorldView wv = client.getTopLevelWorldView();
		for (Actor a : wv.players())
		{
			noteRender(wv, a);
		}
		for (Actor a : wv.npcs())
		{
			noteRender(wv, a);
		}
		ParticleFx.draw(client, null, null);
	}

	private void noteRender(WorldView wv, Actor a)
	{
		LocalPoint lp = a.getLocalLocation();
		if (lp != null && hooks.draw(a, false))
		{
			ParticleFx.noteActorRender(a, lp.getX(), Perspective.getTileHeight(client, lp, wv.getPlane()), lp.getY());
		}
	}

	@Override
	protected void shutDown()
	{
		ParticleTuner.stop();
		ParticleFx.destroy();
		RendererLifecycle.noteShutDown(NAME);
	}
}
