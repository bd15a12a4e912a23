/*
 * Builds a DebugSnapshot from the given settings and graphics context.
 */
package com.raldanor.core.debug;

import java.awt.Graphics2D;

@FunctionalInterface
public interface DebugSnapshotProvider {
    DebugSnapshot snapshot(DebugSettings settings, Graphics2D graphics);
}
