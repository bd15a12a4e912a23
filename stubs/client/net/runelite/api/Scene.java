// Stands in for RuneLite's Scene: the loaded tiles, by plane, then scene x, then scene y.
package net.runelite.api;

public final class Scene {
    private final Tile[][][] tiles;

    Scene(Tile[][][] tiles) {
        this.tiles = tiles;
    }

    /**
     * A tile the world puts nothing on is null.
     */
    public Tile[][][] getTiles() {
        return tiles;
    }
}
