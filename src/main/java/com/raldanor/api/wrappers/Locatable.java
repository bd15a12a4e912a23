/*
 * Gives any wrapper that has a world location its coordinates and distances. Each default method
 * delegates to getWorldLocation, and distance uses WorldPoint.distanceTo.
 */
package com.raldanor.api.wrappers;

import com.raldanor.core.WorldPoint;

public interface Locatable {
    WorldPoint getWorldLocation();

    default int getWorldX() {
        return getWorldLocation().x();
    }

    default int getWorldY() {
        return getWorldLocation().y();
    }

    default int getPlane() {
        return getWorldLocation().plane();
    }

    default int distanceTo(WorldPoint other) {
        return getWorldLocation().distanceTo(other);
    }
}
