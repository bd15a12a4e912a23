package com.raldanor.api;

/**
 * A menu option by its 1-based position and its text.
 */
public record ActionOption(int index, String actionName) {
}
