// Stands in for RuneLite's ItemContainer: a container's items, the array index being the slot.
package net.runelite.api;

public final class ItemContainer {
    private final Item[] items;

    ItemContainer(Item[] items) {
        this.items = items;
    }

    public Item[] getItems() {
        return items.clone();
    }
}
