package obhd.hd.particles;

import java.awt.Dimension;
import java.awt.Graphics2D;

import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

/** Draws the item editor's placed emitters and its move/rotate and direction gizmos over the scene. */
public class ParticlePlacementOverlay extends Overlay
{
	private final ParticleItemEditor itemEditor;

	public ParticlePlacementOverlay(ParticleItemEditor itemEditor)
	{
		this.itemEditor = itemEditor;
		// A dynamic overlay above the scene draws over the 3D world and below the widgets.
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ABOVE_SCENE);
	}

	@Override
	public Dimension render(Graphics2D g)
	{
		// Placements go first so the gizmo is drawn on top of them.
		itemEditor.renderPlacements(g);
		itemEditor.renderGizmo(g);
		// Returning null means the overlay claims no bounds.
		return null;
	}
}
