// Stands in for RuneLite's LocalPoint: a point of the loaded scene, in 128ths of a tile.
package net.runelite.api.coords;

public final class LocalPoint {
    private final int x;
    private final int y;

    public LocalPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
