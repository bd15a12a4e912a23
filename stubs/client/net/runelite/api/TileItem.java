// Stands in for RuneLite's TileItem: an item lying on a tile.
package net.runelite.api;

public final class TileItem {
    private final int id;
    private final int quantity;

    TileItem(int id, int quantity) {
        this.id = id;
        this.quantity = quantity;
    }

    public int getId() {
        return id;
    }

    public int getQuantity() {
        return quantity;
    }
}
