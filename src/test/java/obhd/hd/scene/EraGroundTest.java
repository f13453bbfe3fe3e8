/*
 * Tests EraGround end to end. It reads a ground-map TSV from a look's dump and ranks ground defs
 * by how many non-water layer rows use them. It registers materials for the top 24 only while the
 * look is 530, and builds one tile override per def and texture period. A small hand-made map lets
 * each material and layer id be traced.
 */
package obhd.hd.scene;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import ob530.Dumps;
import obhd.hd.scene.areas.Area;
import obhd.hd.scene.materials.Material;
import obhd.hd.scene.tile_overrides.TileOverride;

import org.junit.jupiter.api.Test;

class EraGroundTest
{
	@Test
	void registersTheTop24DefsAndBuildsOneOverridePerDefAndPeriod()
	{
		// 30 defs used by one overlay each, def 0 by underlays too; def 40 only as water
		StringBuilder tsv = new StringBuilder("# kind\tid\tdef\tscale\twater\n");
		// Defs 0–19 get two overlay rows and defs 20–29 get one, with row ids d * 2 + n. Def 0
		// also has two underlays (scales 90 and 250), so it ranks first with four uses.
		for (int d = 0; d < 30; d++)
		{
			for (int n = 0; n <= (d >= 20 ? 0 : 1); n++)
			{
				tsv.append("o\t").append(d * 2 + n).append('\t').append(d).append("\t128\t0\n");
			}
		}
		tsv.append("u\t0\t0\t90\t0\nu\t1\t0\t250\t0\nu\t2\t40\t128\t1\n");
		Dumps.dump("look530", "ground-map.tsv", tsv.toString());
		Dumps.look("osrs");
		EraGround.reload();
		// Materials are registered while the look is 530; the final check under 667 shows nothing
		// is registered for other looks.
		Dumps.look("530");

		Map<String, Material> materials = MaterialManager.MATERIAL_MAP;
		materials.clear();
		Material claimed = new Material().name("CLAIMED");
		Material[] vanilla = new Material[64];
		vanilla[1] = claimed;
		// Vanilla slot 1 is filled beforehand to show that registration leaves an existing mapping
		// alone.
		EraGround.registerMaterials(materials, vanilla);
		assertEquals(24, materials.size());
		Material def0 = materials.get("ERA_GROUND_0");
		assertEquals(0, def0.vanillaTextureIndex);
		assertTrue(def0.isFallbackVanillaMaterial);
		assertSame(def0, vanilla[0]);
		assertSame(claimed, vanilla[1], "an existing vanilla mapping is kept");
		assertNull(materials.get("ERA_GROUND_40"), "water rows are never ranked");

		TileOverride[] overrides = EraGround.buildOverrides();
		assertEquals(26, overrides.length, "23 defs with one period, def 0 with 64 (90 snapped down), 128 and 256");
		TileOverride first = overrides[0];
		assertEquals("ERA_GROUND_0_64", first.name);
		assertSame(Area.ALL, first.area);
		assertSame(def0, first.groundMaterial.material);
		// Period 64 gives a uvScale of 2, and underlay row 0 shows up as layer id 1.
		assertEquals(2f, first.uvScale);
		assertArrayEquals(new int[]{1}, first.underlayIds);
		assertNull(first.overlayIds);
		TileOverride mixed = overrides[1];
		assertEquals("ERA_GROUND_0_128", mixed.name);
		assertArrayEquals(new int[]{1, 2}, mixed.overlayIds, "layer ids are row ids plus one");
		assertSame(first.groundMaterial, mixed.groundMaterial);
		assertTrue(mixed.blended);

		// enabled is static, so the finally block restores it even when the assert fails.
		EraGround.enabled = false;
		try
		{
			assertEquals(0, EraGround.buildOverrides().length);
		}
		finally
		{
			EraGround.enabled = true;
		}
		Dumps.look("667");
		Map<String, Material> none = new HashMap<>();
		EraGround.registerMaterials(none, new Material[64]);
		assertFalse(none.containsKey("ERA_GROUND_0"));
	}
}
