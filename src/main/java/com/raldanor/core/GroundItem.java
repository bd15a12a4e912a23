/*
 * Records one item lying in the scene: its id, name, stack quantity, world location and option
 * texts, as read from the client's scene.
 */
package com.raldanor.core;

import java.util.List;

public record GroundItem(int id, String name, int quantity, WorldPoint location, List<String> actions) {
    /**
     * A null name becomes empty, a null location WorldPoint.ZERO, and actions an immutable copy.
     */
    public GroundItem {
        name = name == null ? "" : name;
        location = location == null ? WorldPoint.ZERO : location;
        actions = List.copyOf(actions == null ? List.of() : actions);
    }
}
