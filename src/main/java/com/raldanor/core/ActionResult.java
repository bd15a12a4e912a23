package com.raldanor.core;

/**
 * Outcome of a request. A rejected result carries its reason in message.
 */
public record ActionResult(boolean accepted, String message) {
    public static ActionResult accepted(String message) {
        return new ActionResult(true, message);
    }

    public static ActionResult rejected(String message) {
        return new ActionResult(false, message);
    }
}
