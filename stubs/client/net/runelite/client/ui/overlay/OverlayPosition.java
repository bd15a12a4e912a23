// Stands in for RuneLite's OverlayPosition; only the constant the project names.
package net.runelite.client.ui.overlay;

public enum OverlayPosition {
    DYNAMIC
}
