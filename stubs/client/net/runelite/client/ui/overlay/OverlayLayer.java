// Stands in for RuneLite's OverlayLayer; only the constant the project names.
package net.runelite.client.ui.overlay;

public enum OverlayLayer {
    ABOVE_WIDGETS
}
