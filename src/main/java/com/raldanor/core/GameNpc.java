package com.raldanor.core;

import java.util.List;

public record GameNpc(
        int index,
        int id,
        String name,
        int combatLevel,
        int healthPercent,
        int animation,
        int graphicsId,
        boolean dead,
        boolean interactingWithLocalPlayer,
        WorldPoint location,
        List<String> actions
) {
    /**
     * Null name, location and actions become empty, WorldPoint.ZERO and an empty list. Numbers are
     * stored unchecked; named fills them with -1.
     */
    public GameNpc {
        name = name == null ? "" : name;
        location = location == null ? WorldPoint.ZERO : location;
        actions = List.copyOf(actions == null ? List.of() : actions);
    }

    public static GameNpc named(String name, int index, WorldPoint location) {
        return new GameNpc(index, -1, name, -1, -1, -1, -1, false, false, location, List.of());
    }
}
