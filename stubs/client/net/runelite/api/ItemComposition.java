// Stands in for RuneLite's ItemComposition: an item's name and inventory actions by position.
package net.runelite.api;

public final class ItemComposition {
    private final String name;
    private final String[] inventoryActions;

    ItemComposition(String name, String[] inventoryActions) {
        this.name = name;
        this.inventoryActions = inventoryActions;
    }

    public String getName() {
        return name;
    }

    public String[] getInventoryActions() {
        return inventoryActions.clone();
    }
}
