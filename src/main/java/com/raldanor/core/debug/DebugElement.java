/*
 * Describes one debug overlay entry: its type, id, label text, world location, label point and the
 * shapes to draw.
 */
package com.raldanor.core.debug;

import com.raldanor.core.WorldPoint;

import java.awt.Shape;
import java.util.List;

public record DebugElement(
        DebugOverlayType type,
        int id,
        String label,
        String details,
        WorldPoint location,
        DebugPoint labelPoint,
        List<Shape> shapes
) {
    /**
     * Nulls become empty text, WorldPoint.ZERO, DebugPoint.NONE or an empty list, and shapes is
     * copied into an unmodifiable list.
     */
    public DebugElement {
        label = label == null ? "" : label;
        details = details == null ? "" : details;
        location = location == null ? WorldPoint.ZERO : location;
        labelPoint = labelPoint == null ? DebugPoint.NONE : labelPoint;
        shapes = List.copyOf(shapes == null ? List.of() : shapes);
    }
}
