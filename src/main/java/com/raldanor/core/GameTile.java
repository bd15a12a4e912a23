/*
 * Pairs a tile's location with its flags and never holds a null location.
 */
package com.raldanor.core;

public record GameTile(WorldPoint location, int flags) {
    public GameTile {
        location = location == null ? WorldPoint.ZERO : location;
    }
}
