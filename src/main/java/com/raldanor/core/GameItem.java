package com.raldanor.core;

import java.util.List;

public record GameItem(
        int slot,
        int id,
        String name,
        int quantity,
        int price,
        List<String> actions
) {
    public GameItem(int slot, int id, String name, int quantity, List<String> actions) {
        this(slot, id, name, quantity, 0, actions);
    }

    /**
     * A null name becomes empty, and negative quantity and price clamp to 0. Actions become an
     * immutable copy, empty when null.
     */
    public GameItem {
        name = name == null ? "" : name;
        quantity = Math.max(quantity, 0);
        price = Math.max(price, 0);
        actions = List.copyOf(actions == null ? List.of() : actions);
    }

    public static GameItem named(String name, int slot) {
        return new GameItem(slot, -1, name, 1, 0, List.of());
    }
}
