/*
 * Tracks an adapter's lifecycle; the embedded adapter starts at DISCONNECTED.
 */
package com.raldanor.core;

public enum ServerRuntimeState {
    DISCONNECTED,
    LAUNCHING,
    RUNNING,
    CONNECTED,
    STOPPED,
    ERROR
}
