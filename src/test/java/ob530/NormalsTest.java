package ob530;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class NormalsTest
{
	@Test
	void packsOctahedralBytesAndKeepsZeroForNoNormal()
	{
		// A zero vector and a NaN component both give NO_NORMAL.
		assertEquals(Normals.NO_NORMAL, Normals.pack(0, 0, 0));
		assertEquals(Normals.NO_NORMAL, Normals.pack(Float.NaN, 0, 1));
		assertEquals(1, Normals.pack(0, 0, 1), "straight +Z is biased off the no-normal value");
		// +X puts 127 in the high x byte and 0 in the low y byte.
		assertEquals(127 << 8, Normals.pack(1, 0, 0));
		// -127 as an unsigned byte is 0x81.
		assertEquals(0x81, Normals.pack(0, -1, 0), "x byte 0, y byte -127");
		// -Z folds onto the outer triangles, so it differs from +Z with the same x and y
		assertNotEquals(Normals.pack(0.5f, 0.5f, 1), Normals.pack(0.5f, 0.5f, -1));
		// -Z folds to the corner, x and y bytes both 127.
		assertEquals(127 << 8 | 127, Normals.pack(0, 0, -1));
		// counter-clockwise triangle in the XY plane faces +Z
		assertEquals(Normals.pack(0, 0, 1), Normals.packFaceNormal(0, 0, 0, 1, 0, 0, 0, 1, 0));
		// The same triangle wound the other way faces -Z.
		assertEquals(Normals.pack(0, 0, -1), Normals.packFaceNormal(0, 0, 0, 0, 1, 0, 1, 0, 0));
	}

	@Test
	void undoVanillaShadingLightensFacesTowardTheLightAndCapsBySaturation()
	{
		// lightness 40, grey: target 37*3+10 = 121; fully facing the light reaches it
		assertEquals(121, Normals.undoVanillaShading(40, 1, 1, 1));
		// facing away leaves the lightness, keeping hue and saturation bits
		int hsl = 21 << 10 | 40;
		// Hue sits from bit 10, saturation in bits 7..9, lightness in bits 0..6. This is hue 21,
		// saturation 0, lightness 40.
		assertEquals(hsl, Normals.undoVanillaShading(hsl, -1, -1, -1));
		assertEquals(hsl, Normals.undoVanillaShading(hsl, 0, 0, 0));
		// saturated colours are capped near 55
		int sat = 21 << 10 | 7 << 7 | 40;
		// Saturation 7 caps lightness at 55, not the grey target of 121.
		assertEquals(21 << 10 | 7 << 7 | 55, Normals.undoVanillaShading(sat, 1, 1, 1));
	}
}
