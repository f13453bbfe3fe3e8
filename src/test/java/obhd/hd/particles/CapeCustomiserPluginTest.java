/*
 * Loads the cape customiser plugin into a simulated client and checks that a colour pick in a varp
 * recolours only one area of the local player's cape, that later frames do not compound it, that
 * the preview overlay draws only inside its widget, and that clearing the varp restores every face
 * colour.
 */
package obhd.hd.particles;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Model;
import net.runelite.api.widgets.Widget;
import net.runelite.client.Launcher;
import net.runelite.client.SmallWorld;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayManager;

import org.junit.jupiter.api.Test;

class CapeCustomiserPluginTest
{
	/** Hue 40, saturation 5, lightness 60. */
	private static final int PICK = 40 << 10 | 5 << 7 | 60;

	@Test
	void picksRecolourTheWornCapeEachTickAndClearingRestoresIt() throws Exception
	{
		Client client = SmallWorld.create();
		Launcher host = new Launcher(client);
		host.getInjector().getInstance(PluginManager.class).load(CapeCustomiserPlugin.class);
		client.setGameState(GameState.LOADING);
		host.frame(true);
		Model m = client.getLocalPlayer().getModel();
		int[] original = m.getFaceColors1().clone();
		int firstCape = m.getFaceCount() - 3 - 846;

		// The pick goes in the upper 16 bits with the lower half zero; the checks below expect
		// area 0 to take it and area 1 to keep its colours.
		client.setVarpValue(CapeRecolour.VARP_HSL_A, PICK << 16);
		host.frame(true);
		host.frame(false);
		host.frame(false);
		int[] c1 = m.getFaceColors1();
		// The shifts read hue from bits 10 to 15 and saturation from bits 7 to 9, so PICK, 40 <<
		// 10 | 5 << 7 | 60 = 41660, reads back as hue 40 and saturation 5; lightness is not
		// compared.
		assertEquals(40, c1[firstCape] >> 10 & 63, "area 0 takes the pick's hue");
		assertEquals(5, c1[firstCape] >> 7 & 7);
		assertEquals(original[firstCape + 54], c1[firstCape + 54], "area 1 has no pick");
		assertEquals(original[0], c1[0], "the body is left alone");
		int once = c1[firstCape];
		host.frame(false);
		assertEquals(once, c1[firstCape], "restored before each rewrite, so it never compounds");

		Widget panel = client.getWidget(970, 57);
		panel.setHidden(false);
		BufferedImage img = new BufferedImage(765, 503, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		host.getInjector().getInstance(OverlayManager.class).render(g, OverlayLayer.ABOVE_WIDGETS);
		g.dispose();
		Rectangle b = panel.getBounds();
		int inside = 0, outside = 0;
		// Counts pixels with nonzero alpha inside and outside the widget bounds.
		for (int y = 0; y < img.getHeight(); y++)
		{
			for (int x = 0; x < img.getWidth(); x++)
			{
				if (img.getRGB(x, y) >>> 24 != 0)
				{
					if (b.contains(x, y)) inside++;
					else outside++;
				}
			}
		}
		assertTrue(inside > 500, "the preview draws the cape inside the widget: " + inside);
		assertEquals(0, outside);

		client.setVarpValue(CapeRecolour.VARP_HSL_A, 0);
		host.frame(true);
		host.frame(false);
		assertArrayEquals(original, m.getFaceColors1());
	}
}
