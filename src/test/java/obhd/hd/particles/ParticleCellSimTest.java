/*
 * Checks the particle preview simulator and the built-in sprite masks: particles render only in
 * the emitter's colour over the background, drag keeps each particle's X at its own spawn point,
 * and each of the six shapes gives its own mask with glow solid at the centre and ring hollow
 * there.
 */
package obhd.hd.particles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import com.google.gson.Gson;

import org.junit.jupiter.api.Test;

class ParticleCellSimTest
{
	@Test
	void previewShowsTheEmitterColourWhereItsParticlesAre()
	{
		// Swaps the sample's white colour for opaque red and uses sprite 4, the ring, so any lit
		// pixel that is not pure red shows another colour got in.
		ParticleEmitterType t = new Gson().fromJson(ParticleFiles.CAPE_SPARKLE.replace("#FFFFFFFF", "#FFFF0000"), ParticleEmitterType.class);
		t.sprite = 4;
		t.derive();
		ParticleCellSim sim = new ParticleCellSim(t, 96, 96, 0x000000);
		sim.warmUp();
		sim.render();
		assertTrue(sim.particleCount() > 0);
		BufferedImage img = sim.image();
		int red = 0, other = 0;
		for (int y = 0; y < 96; y++)
		{
			for (int x = 0; x < 96; x++)
			{
				int rgb = img.getRGB(x, y);
				if ((rgb & 0xFFFFFF) == 0) continue;
				if ((rgb >> 16 & 255) > 0 && (rgb & 0xFFFF) == 0) red++;
				else other++;
			}
		}
		assertTrue(red > 20, "red particles drawn: " + red);
		assertEquals(0, other, "only the emitter's colour over the background");
	}

	@Test
	void dragKeepsEachParticlesOwnSpawnPointWhenOthersExpire() throws Exception
	{
		ParticleEmitterType t = new Gson().fromJson(ParticleFiles.CAPE_SPARKLE, ParticleEmitterType.class);
		t.dragMode = 1;
		t.lifeMin = 5;
		t.derive();
		ParticleCellSim sim = new ParticleCellSim(t, 96, 96, 0x000000);
		sim.warmUp();
		// Straight up with no wind or clump, so a particle's X stays that of its spawn point.
		float[] posX = field(sim, "posX"), homeX = field(sim, "homeX");
		for (int i = 0; i < sim.particleCount(); i++)
		{
			assertEquals(posX[i], homeX[i], "particle " + i);
		}
	}

	private static float[] field(ParticleCellSim sim, String name) throws Exception
	{
		java.lang.reflect.Field f = ParticleCellSim.class.getDeclaredField(name);
		f.setAccessible(true);
		return (float[]) f.get(sim);
	}

	@Test
	void builtInShapesGiveDistinctMasks()
	{
		assertEquals(6, ParticleShapes.BUILTIN.length);
		byte[] glow = ParticleShapes.generate(0, 32), ring = ParticleShapes.generate(4, 32);
		int centre = 16 * 32 + 16;
		assertEquals(32 * 32, glow.length);
		assertTrue((glow[centre] & 255) > 200, "glow peaks at the centre");
		assertEquals(0, glow[0], "and is clear in the corners");
		assertTrue((ring[centre] & 255) < 10, "a ring is hollow");
		// Row 16, column 5 lies at radius about 0.678 from the 15.5 centre, 0.022 from the 0.7
		// band; falloff over 0.18 gives t about 0.878 and a value near 0.96, so about 245.
		assertTrue((ring[16 * 32 + 5] & 255) > 150, "and solid on its band");
		for (int s = 0; s < 6; s++)
		{
			for (int o = s + 1; o < 6; o++)
			{
				assertTrue(!java.util.Arrays.equals(ParticleShapes.generate(s, 32), ParticleShapes.generate(o, 32)));
			}
		}
	}
}
