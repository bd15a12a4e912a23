/*
 * Holds the delay that onLoop returns; afterMillis is a named factory for it.
 */
package com.raldanor.api;

/**
 * How long the controller waits before the next onLoop.
 */
public record ScriptLoopResult(long delayMillis) {
    public static ScriptLoopResult afterMillis(long delayMillis) {
        return new ScriptLoopResult(delayMillis);
    }
}
