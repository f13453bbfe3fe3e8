/*
 * Checks that TextureMaterials, on reload, reads the specular exponents of the look named in the
 * look file, keeping positive ones, and that it goes inactive with zero exponents under the osrs
 * look or the look 530 data.
 */
package ob530;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TextureMaterialsTest
{
	@Test
	void readsPositiveSpecularExponentsOfTheCurrentLook()
	{
		Dumps.dump("look-569", "texture-materials.tsv",
			"# def\tname\ta\tb\tspec\n1\tx\t0\t0\t16\n2\tx\t0\t0\t0\n3\tx\t0\t0\t-4\nshort\trow\n9\tx\t0\t0\t8\n1\tx\t0\t0\t0\n");
		Dumps.look("569");
		TextureMaterials tm = new TextureMaterials();
		tm.reload();
		assertTrue(tm.isActive());
		assertEquals(16, tm.specExponent(1), "a later zero exponent leaves the earlier one");
		assertEquals(0, tm.specExponent(2));
		assertEquals(0, tm.specExponent(3));
		// specArray(4) covers ids 0 to 3, so only id 1 is set and id 9 falls outside it.
		assertArrayEquals(new float[]{0, 16, 0, 0}, tm.specArray(4));

		Dumps.look("osrs");
		tm.reload();
		assertFalse(tm.isActive());
		assertEquals(0, tm.specExponent(1));
	}

	@Test
	void aBrokenDumpLeavesTheTableInactive()
	{
		Dumps.dump("look530", "texture-materials.tsv", "1\tx\t0\t0\t16\nbad\tx\t0\t0\tnope\n");
		Dumps.look("530");
		TextureMaterials tm = new TextureMaterials();
		tm.reload();
		assertFalse(tm.isActive());
		assertEquals(0, tm.specExponent(1));
	}
}
