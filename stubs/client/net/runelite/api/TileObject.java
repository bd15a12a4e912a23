// Stands in for RuneLite's TileObject and its four kinds (game object, wall, decoration, ground
// object): an object on a tile, named and given actions by its object definition.
package net.runelite.api;

public final class TileObject {
    private final int id;

    TileObject(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
