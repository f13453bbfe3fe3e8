/*
 * Tests how ParticleConfigs loads emitters, effectors, the test setup and weather zones from the
 * config directory, and how it reloads them on later polls. It also covers making emitters from
 * presets and resetting them to their bundled stock copies. The .dev marker written by
 * ParticleFiles decides which copy of a locked emitter wins. Without the marker the stock 403
 * replaces the file's copy; with it the file's 403 stands.
 */
package obhd.hd.particles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ParticleConfigsTest
{
	@AfterEach
	void cleanUp() throws Exception
	{
		// The marker and emitters.json sit in the static DIR shared by every test, so each test
		// ends without them; the other files written here stay.
		ParticleFiles.dev(false);
		Files.deleteIfExists(ParticleConfigs.DIR.resolve("emitters.json"));
	}

	@Test
	void loadsAndReloadsConfigsWithLockedEmittersOverridingTheFile() throws Exception
	{
		ParticleFiles.dev(false);
		// The file's 403 gets rateMin 1 and a dark-coloured 500 gets rateMin 7, so the asserts can
		// tell the locked copy (rateMin 19) from the file's own.
		Path emitters = ParticleFiles.write("emitters.json", "[" + ParticleFiles.CAPE_SPARKLE.replace("\"rateMin\":640", "\"rateMin\":1")
			+ ",\n{\"id\":500,\"colourStart\":\"#FF000000\",\"colourEnd\":\"#FF000000\",\"rateMin\":7}]");
		ParticleFiles.write("effectors.json", "[{\"id\":3}]");
		ParticleFiles.write("test.json", "{\"emitterIds\":[500],\"heightOffset\":-50}");
		ParticleFiles.write("weather.json", "[{\"regions\":[12850],\"emitter\":695,\"tiles\":[[3250,3250,0]]}]");
		ParticleConfigs c = new ParticleConfigs();
		c.poll();
		assertEquals(19, c.emitters.get(403).rateMin, "locked 403 replaces the file's copy");
		assertEquals(7, c.emitters.get(500).rateMin);
		assertTrue(c.emitters.get(500).normalBlend, "dark colours blend normally");
		assertTrue(c.effectors.containsKey(3));
		assertEquals(-50, c.test.heightOffset);
		assertEquals(1, c.weather.size());
		assertEquals(12850, c.weather.get(0).regions[0]);
		assertEquals(3250, c.weather.get(0).tiles.get(0)[0]);

		// with the dev marker the file's own 403 stands; the change is seen on the next poll
		ParticleFiles.dev(true);
		Files.writeString(emitters, "[" + ParticleFiles.CAPE_SPARKLE.replace("\"rateMin\":640", "\"rateMin\":1") + "]");
		// The modification time is pushed 10 s ahead and the test sleeps 2.1 s, so the poll that
		// follows finds the file changed.
		Files.setLastModifiedTime(emitters, FileTime.fromMillis(System.currentTimeMillis() + 10_000));
		Thread.sleep(2100);
		c.poll();
		assertEquals(1, c.emitters.get(403).rateMin);
		assertFalse(c.emitters.containsKey(500), "ids gone from the file go from the set");

		// Deleting a config file drops its config: after the next poll the test setup is null.
		Files.delete(ParticleConfigs.DIR.resolve("test.json"));
		Thread.sleep(2100);
		c.poll();
		assertNull(c.test);
	}

	@Test
	void presetsCreateCustomIdsAndStockResetsRestoreTheBundledConfig() throws Exception
	{
		ParticleFiles.dev(true);
		ParticleFiles.write("emitters.json", "[" + ParticleFiles.CAPE_SPARKLE + "]");
		ParticleConfigs c = new ParticleConfigs();
		c.poll();
		// Preset emitters get ids counting up from 10000, one per call, whether or not the preset
		// name is known, and both end up in emitters.json.
		assertEquals(10000, c.createFromPreset("Fire"));
		assertEquals(10001, c.createFromPreset("No such preset"));
		assertEquals(3, c.emitters.get(10000).sprite);
		assertEquals(40, c.emitters.get(10001).lifeMin, "an unknown preset keeps the blank defaults");
		String saved = Files.readString(ParticleConfigs.DIR.resolve("emitters.json"));
		assertTrue(saved.indexOf("\"id\":403") < saved.indexOf("\"id\":10000"), "saved in id order");
		assertTrue(saved.contains("\"id\":10001"));

		// 695 is not in the file yet has a stock copy, while 10000 has none, so resetting it
		// returns false. Resetting twice around an edit shows each reset hands out a fresh copy.
		assertTrue(c.hasStock(695));
		assertFalse(c.resetToStock(10000));
		assertTrue(c.resetToStock(403));
		assertEquals(19, c.emitters.get(403).rateMin);
		c.emitters.get(403).rateMin = 5;
		assertTrue(c.resetToStock(403));
		assertEquals(19, c.emitters.get(403).rateMin, "the stock copy is not shared with the live one");
	}

	@Test
	void labelsComeFromLabels667()
	{
		// Escaped quotes in the JSON label are decoded; an id with no entry gives null.
		ParticleFiles.write("labels667.json", "{\"403\": \"Comp \\\"cape\\\" sparkle\", \"7\":\"Fire\"}");
		assertEquals("Comp \"cape\" sparkle", ParticleConfigs.labelFor(403));
		assertNull(ParticleConfigs.labelFor(8));
	}
}
