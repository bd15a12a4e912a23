package com.raldanor.core;

public record GameGraphicsObject(int id, WorldPoint location) {
    public GameGraphicsObject {
        // A null location becomes WorldPoint.ZERO, so location is never null.
        location = location == null ? WorldPoint.ZERO : location;
    }
}
