/*
 * Bundles the settings used with the collected overlay elements, panel text and unsupported
 * entries as one immutable result.
 */
package com.raldanor.core.debug;

import java.util.List;

public record DebugSnapshot(
        DebugSettings settings,
        List<DebugElement> elements,
        List<String> panels,
        List<String> unsupported
) {
    public DebugSnapshot {
        // A null settings falls back to DebugSettings.disabled(), and null lists become empty
        // unmodifiable lists.
        settings = settings == null ? DebugSettings.disabled() : settings;
        elements = List.copyOf(elements == null ? List.of() : elements);
        panels = List.copyOf(panels == null ? List.of() : panels);
        unsupported = List.copyOf(unsupported == null ? List.of() : unsupported);
    }

    public static DebugSnapshot empty(DebugSettings settings) {
        return new DebugSnapshot(settings, List.of(), List.of(), List.of());
    }
}
