package obhd.hd.particles;

import java.util.Arrays;
import java.util.WeakHashMap;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.Model;
import net.runelite.api.Player;
import net.runelite.api.events.ClientTick;
import net.runelite.api.events.GameTick;
import net.runelite.api.kit.KitType;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.overlay.OverlayManager;

@PluginDescriptor(
        name = "Comp Cape Customiser",
        description = "Live preview + colour sync for the completionist cape customiser",
        enabledByDefault = true,
        hidden = true
)
public class CapeCustomiserPlugin extends Plugin
{
    @Inject
    private Client client;

    @Inject
    private OverlayManager overlayManager;

    private CapePreviewOverlay overlay;

    @Override
    protected void startUp()
    {
        overlay = new CapePreviewOverlay(client);
        overlayManager.add(overlay);
    }

    @Override
    protected void shutDown()
    {
        if (overlay != null)
        {
            overlayManager.remove(overlay);
        }
        overlay = null;
    }

    @Subscribe
    public void onGameTick(GameTick tick)
    {
        CapeRecolour.poll(client);
    }

    // CPU-renderer fallback. When the worn cape is colourable and the cape
    // recolour is active, rewrite this model's per-face colours to the chosen
    // palette each frame. Non-destructive: the cape's face colours are first
    // restored from a pristine copy, so the rewrite never compounds.
    private final WeakHashMap<int[], int[][]> capeOriginals = new WeakHashMap<>();

    @Subscribe
    public void onClientTick(ClientTick tick)
    {
        // On the GPU renderer this fallback does nothing.
        if (client.isGpu())
        {
            return;
        }
        Player p = client.getLocalPlayer();
        if (p == null || p.getPlayerComposition() == null)
        {
            return;
        }
        // Colourable cape ids sit at 60000 and above.
        int capeId = p.getPlayerComposition().getEquipmentId(KitType.CAPE);
        if (capeId < 60000)
        {
            return;
        }
        Model m = p.getModel();
        if (m == null)
        {
            return;
        }
        byte[] trans = m.getFaceTransparencies();
        byte[] prio = m.getFaceRenderPriorities();
        if (trans == null || prio == null)
        {
            return;
        }
        // Locate the cape face range from the sentinel marker faces
        // (transparency 255 AND priority 254). Needed even when inactive, so the
        // original colours are still restored.
        int firstMarker = -1;
        int markers = 0;
        int fc = m.getFaceCount();
        for (int f = 0; f < fc; f++)
        {
            if ((trans[f] & 0xff) == 255 && (prio[f] & 0xff) == 254)
            {
                if (firstMarker == -1) firstMarker = f;
                markers++;
            }
        }
        if (firstMarker < 0)
        {
            return;
        }
        // The cape faces are [start, end): the 846 faces before the first marker
        // plus the markers themselves. Everything in this range gets restored
        // from the pristine original every frame, so nothing leaks or compounds.
        int start = Math.max(0, firstMarker - 846);
        // With a first marker at 900 and 3 markers, end is 903, giving n = 849 faces.
        int end = Math.min(fc, firstMarker + markers);
        int[] c1 = m.getFaceColors1();
        int[] c2 = m.getFaceColors2();
        int[] c3 = m.getFaceColors3();
        int n = end - start;
        // Keyed by the model's colour-1 array, so each distinct model gets its own pristine copy;
        // weak keys let discarded models drop their entry.
        int[][] orig = capeOriginals.get(c1);
        // A cached copy whose length no longer matches the current range is stale, so the current
        // colours are taken as the new originals instead of being restored.
        if (orig == null || orig[0].length != n)
        {
            orig = new int[][]{Arrays.copyOfRange(c1, start, end),
                    Arrays.copyOfRange(c2, start, end), Arrays.copyOfRange(c3, start, end)};
            capeOriginals.put(c1, orig);
        }
        else
        {
            // Restore before any rewrite, so the recolour always starts from the original colours
            // and never compounds frame to frame.
            System.arraycopy(orig[0], 0, c1, start, n);
            System.arraycopy(orig[1], 0, c2, start, n);
            System.arraycopy(orig[2], 0, c3, start, n);
        }
        // Restoring above still ran, so turning the recolour off returns the cape to its original
        // colours on the next frame.
        if (!CapeRecolour.active())
        {
            return;
        }
        // Derive each area's final colour from the original lit colour. Only
        // colours CapeRecolour classifies as a known area lit colour (via
        // areaOfLit) with a picked colour are rewritten; everything else is left.
        for (int f = start; f < end; f++)
        {
            int area = CapeRecolour.areaOfLit(c1[f]);
            // A pick of 0 means no colour has been chosen for that area, so the face keeps its
            // restored colour.
            if (area < 0 || CapeRecolour.pickFor(area) == 0)
            {
                continue;
            }
            c1[f] = CapeRecolour.apply(area, c1[f]);
            // Only values in 0..65535 are rewritten; anything outside that range is left
            // untouched.
            if (c2[f] >= 0 && c2[f] <= 65535) c2[f] = CapeRecolour.apply(area, c2[f]);
            if (c3[f] >= 0 && c3[f] <= 65535) c3[f] = CapeRecolour.apply(area, c3[f]);
        }
    }

}
