// Stands in for RuneLite's OverlayPriority; only the constant the project names.
package net.runelite.client.ui.overlay;

public enum OverlayPriority {
    HIGHEST
}
