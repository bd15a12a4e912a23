/*
 * Lists the states that a script can be in.
 */
package com.raldanor.api;

public enum ScriptState {
    STOPPED,
    RUNNING,
    PAUSED,
    ERROR
}
