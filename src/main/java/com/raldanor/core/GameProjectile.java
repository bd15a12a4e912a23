package com.raldanor.core;

public record GameProjectile(
        int id,
        int x,
        int y,
        int z,
        int remainingCycles,
        int startCycle,
        int endCycle,
        int slope,
        int startHeight,
        int endHeight,
        WorldPoint location
) {
    public GameProjectile {
        // Only location is defaulted. The numeric fields, including the cycles, are stored
        // unchecked.
        location = location == null ? WorldPoint.ZERO : location;
    }
}
