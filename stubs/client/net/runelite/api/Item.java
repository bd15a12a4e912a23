// Stands in for RuneLite's Item and TileItem: an item id and quantity in a container slot or on a tile.
package net.runelite.api;

public final class Item {
    private final int id;
    private final int quantity;

    public Item(int id, int quantity) {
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
