/*
 * Immutable tile coordinate on a plane. Distance is Chebyshev, so a diagonal step counts as one,
 * and points on different planes, or a null point, report Integer.MAX_VALUE.
 */
package com.raldanor.core;

public record WorldPoint(int x, int y, int plane) {
    public static final WorldPoint ZERO = new WorldPoint(0, 0, 0);

    public int distanceTo(WorldPoint other) {
        if (other == null || plane != other.plane()) {
            return Integer.MAX_VALUE;
        }
        return Math.max(Math.abs(x - other.x()), Math.abs(y - other.y()));
    }
}
