/*
 * Holds the enabled overlay types, a distance limit and a names flag as an immutable value; with
 * and withObjects return changed copies.
 */
package com.raldanor.core.debug;

import java.util.EnumSet;
import java.util.Set;

public record DebugSettings(
        Set<DebugOverlayType> enabledTypes,
        int maxDistance,
        boolean namesEnabled
) {
    public DebugSettings {
        // Set.copyOf stores an unmodifiable set, so every change goes through a new instance.
        enabledTypes = enabledTypes == null || enabledTypes.isEmpty()
                ? Set.of()
                : Set.copyOf(enabledTypes);
        // Zero and negative distances are raised to 1.
        maxDistance = Math.max(1, maxDistance);
    }

    public static DebugSettings disabled() {
        return new DebugSettings(Set.of(), 104, true);
    }

    public boolean enabled(DebugOverlayType type) {
        return enabledTypes.contains(type);
    }

    public boolean anyEnabled() {
        return !enabledTypes.isEmpty();
    }

    public DebugSettings with(DebugOverlayType type, boolean enabled) {
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so the empty case
        // starts from noneOf.
        var updated = enabledTypes.isEmpty()
                ? EnumSet.noneOf(DebugOverlayType.class)
                : EnumSet.copyOf(enabledTypes);
        if (enabled) {
            updated.add(type);
        } else {
            updated.remove(type);
        }
        return new DebugSettings(updated, maxDistance, namesEnabled);
    }

    /**
     * Switches the four objectTypes on or off together and leaves other types unchanged.
     */
    public DebugSettings withObjects(boolean enabled) {
        var updated = enabledTypes.isEmpty()
                ? EnumSet.noneOf(DebugOverlayType.class)
                : EnumSet.copyOf(enabledTypes);
        if (enabled) {
            updated.addAll(DebugOverlayType.objectTypes());
        } else {
            updated.removeAll(DebugOverlayType.objectTypes());
        }
        return new DebugSettings(updated, maxDistance, namesEnabled);
    }
}
