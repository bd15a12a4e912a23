// Stands in for RuneLite's Overlay: something the client's canvas renders every frame.
package net.runelite.client.ui.overlay;

import java.awt.Dimension;
import java.awt.Graphics2D;

public abstract class Overlay {
    /**
     * Position, layer and priority are stored but never read in this stub, whereas RuneLite's
     * renderer uses all three.
     */
    private OverlayPosition position = OverlayPosition.DYNAMIC;
    private OverlayLayer layer = OverlayLayer.ABOVE_WIDGETS;
    private OverlayPriority priority = OverlayPriority.HIGHEST;

    public abstract Dimension render(Graphics2D graphics);

    public String getName() {
        return getClass().getSimpleName();
    }

    public void setPosition(OverlayPosition position) {
        this.position = position;
    }

    public void setLayer(OverlayLayer layer) {
        this.layer = layer;
    }

    public void setPriority(OverlayPriority priority) {
        this.priority = priority;
    }
}
