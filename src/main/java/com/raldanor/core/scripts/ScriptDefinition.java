package com.raldanor.core.scripts;

import com.raldanor.api.BotScript;
import com.raldanor.api.ScriptManifest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/// Immutable discovery metadata paired with the factory used to create a fresh script instance.
public record ScriptDefinition(
    ScriptManifest manifest,
    Map<String, String> defaultConfig,
    Supplier<BotScript> factory
) {
    /// Creates an immutable copy of the default script configuration.
    public ScriptDefinition {
        // Later changes to the caller's map do not show here, and the keys keep their declared
        // order for the settings table.
        defaultConfig = Collections.unmodifiableMap(new LinkedHashMap<>(defaultConfig));
    }

    /// Creates a new instance of the script represented by this definition.
    ///
    /// @return the script instance produced by the factory
    public BotScript create() { return factory.get(); }
}
