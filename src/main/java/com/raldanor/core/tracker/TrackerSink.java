/*
 * Single-method callback that receives each TrackerState a caller hands it.
 */
package com.raldanor.core.tracker;

@FunctionalInterface
public interface TrackerSink {
    void update(TrackerState state);
}
