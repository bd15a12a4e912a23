// Stands in for RuneLite's OverlayManager: the overlays the client's canvas paints.
package net.runelite.client.ui.overlay;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OverlayManager {
    /**
     * Changed on the event thread and read by each paint.
     */
    private final List<Overlay> overlays = new CopyOnWriteArrayList<>();

    public boolean add(Overlay overlay) {
        // Duplicates are added and true is always returned here, unlike RuneLite's manager, which
        // refuses an overlay already added.
        return overlays.add(overlay);
    }

    public boolean remove(Overlay overlay) {
        return overlays.remove(overlay);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }
}
