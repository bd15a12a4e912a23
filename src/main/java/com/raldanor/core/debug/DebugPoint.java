/*
 * Label screen point; NONE uses Integer.MIN_VALUE coordinates to mean absent.
 */
package com.raldanor.core.debug;

public record DebugPoint(int x, int y) {
    public static final DebugPoint NONE = new DebugPoint(Integer.MIN_VALUE, Integer.MIN_VALUE);

    public boolean present() {
        return x != Integer.MIN_VALUE && y != Integer.MIN_VALUE;
    }
}
