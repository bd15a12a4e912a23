/*
 * Defines the hooks that a script implements. Every hook gets a ScriptContext, and onLoop's result
 * sets the wait before the next call.
 */
package com.raldanor.api;

import java.util.Map;

/**
 * A script run by the ScriptController. Only manifest and onLoop are required; the other hooks do
 * nothing unless a script overrides them.
 */
public interface BotScript {
    ScriptManifest manifest();

    /**
     * String settings the script offers; empty unless overridden.
     */
    default Map<String, String> defaultConfig() {
        return Map.of();
    }

    default void onStart(ScriptContext context) {
    }

    ScriptLoopResult onLoop(ScriptContext context);

    default void onPause(ScriptContext context) {
    }

    default void onResume(ScriptContext context) {
    }

    default void onStop(ScriptContext context) {
    }
}
