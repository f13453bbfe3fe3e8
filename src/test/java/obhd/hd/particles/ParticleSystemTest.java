/*
 * Checks that all particle sources reach the renderer together. The test writes six emitters with
 * distinct colours and switches on the test emitter, a tile spawn and a weather zone. It then runs
 * client frames and reads back the colours of the drawn instances. Freezing must keep the particle
 * count, and turning every source off must let it fall to zero. The static ParticleTuning state
 * and the weather file are reset after each test.
 */
package obhd.hd.particles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.client.Launcher;
import net.runelite.client.SmallWorld;
import net.runelite.client.plugins.PluginManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import renderer.RendererPlugin;

class ParticleSystemTest
{
	static String emitter(int id, String argb)
	{
		// replace swaps every occurrence, so colourStart and colourEnd both take argb.
		return ParticleFiles.CAPE_SPARKLE.replace("\"id\":403", "\"id\":" + id).replace("#FFFFFFFF", argb);
	}

	@AfterEach
	void cleanUp()
	{
		ParticleFx.destroy();
		ParticleTuning.testEnabled = false;
		ParticleTuning.tileSpawns.clear();
		ParticleTuning.reset();
		ParticleFiles.dev(false);
		ParticleFiles.write("weather.json", "[]");
	}

	/** The colours of the instances the renderer stand-in took this frame. */
	private static Set<String> colours()
	{
		ParticleRenderer r = ParticleRenderer.active();
		Set<String> seen = new HashSet<>();
		float[] d = r.getInstances();
		for (int i = 0; i < r.getInstanceCount(); i++)
		{
			// Each instance takes nine floats, with red, green and blue at offsets 4 to 6.
			// Rounding turns #FFFF0000 into "100" and white into "111".
			seen.add(Math.round(d[i * 9 + 4]) + "" + Math.round(d[i * 9 + 5]) + Math.round(d[i * 9 + 6]));
		}
		return seen;
	}

	@Test
	void markerFacesTestEmitterTileSpawnsAndWeatherFeedTheRenderer() throws Exception
	{
		ParticleFiles.dev(true);
		ParticleFiles.write("emitters.json", "[" + String.join(",\n", emitter(403, "#FFFFFFFF"), emitter(157, "#FFFF0000"), emitter(158, "#FF00FFFF"),
			emitter(500, "#FF00FF00"), emitter(501, "#FF0000FF"), emitter(502, "#FFFFFF00")) + "]");
		ParticleFiles.write("weather.json", "[{\"regions\":[12850],\"emitter\":502,\"perSecond\":200,\"radius\":3,\"height\":300}]");
		ParticleTuning.testEnabled = true;
		ParticleTuning.testEmitterId = 500;
		// The first two values are the world tile and the fourth is the emitter id (501, blue).
		ParticleTuning.tileSpawns.add(new int[]{SmallWorld.BASE_X + 50, SmallWorld.BASE_Y + 50, 0, 501, 0});

		Client client = SmallWorld.create();
		Launcher host = new Launcher(client);
		host.getInjector().getInstance(PluginManager.class).load(RendererPlugin.class);
		client.setGameState(GameState.LOADING);
		for (int i = 0; i < 40; i++)
		{
			// The frames are spaced 15 ms apart, so particles build up over about 0.6 s of wall
			// time.
			host.frame(i % 30 == 0);
			Thread.sleep(15);
		}
		int count = ParticleFx.getParticleCount();
		assertTrue(count > 0);
		// Every live particle is drawn: the renderer's instance count equals the engine's count.
		assertEquals(count, ParticleRenderer.active().getInstanceCount());
		// white cape sentinel, red NPC alias 404 -> 157, cyan boat rider alias 405 -> 158, green test emitter,
		// blue tile spawn, yellow weather
		assertEquals(Set.of("111", "100", "011", "010", "001", "110"), colours());

		// With freeze on, two frames 30 ms apart must neither add nor remove particles.
		ParticleTuning.freeze = true;
		host.frame(false);
		Thread.sleep(30);
		host.frame(false);
		assertEquals(count, ParticleFx.getParticleCount(), "frozen");
		ParticleTuning.freeze = false;

		// with every source switched off, the live particles die out and nothing new spawns
		ParticleTuning.testEnabled = false;
		ParticleTuning.tileSpawns.clear();
		ParticleTuning.suppressLocalPlayer = true;
		ParticleTuning.npcParticles = false;
		ParticleFiles.write("weather.json", "[]");
		// 3.5 s of frames lets the particles alive now expire; on failure, the message lists the
		// colours still drawn.
		long end = System.currentTimeMillis() + 3500;
		while (System.currentTimeMillis() < end)
		{
			host.frame(false);
			Thread.sleep(15);
		}
		// These are static, so they are restored before the assert can fail and leave them set.
		ParticleTuning.suppressLocalPlayer = false;
		ParticleTuning.npcParticles = true;
		assertEquals(0, ParticleFx.getParticleCount(), colours().toString());
	}
}
