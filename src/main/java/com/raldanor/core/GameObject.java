package com.raldanor.core;

import java.util.List;

public record GameObject(
        int id,
        String name,
        String type,
        WorldPoint location,
        List<String> actions,
        long identifier
) {
    /**
     * Without an identifier it defaults to 0.
     */
    public GameObject(int id, String name, String type, WorldPoint location, List<String> actions) {
        this(id, name, type, location, actions, 0L);
    }

    /**
     * Null strings become empty and a null location becomes WorldPoint.ZERO. Actions are copied
     * immutable.
     */
    public GameObject {
        name = name == null ? "" : name;
        type = type == null ? "" : type;
        location = location == null ? WorldPoint.ZERO : location;
        actions = List.copyOf(actions == null ? List.of() : actions);
    }
}
