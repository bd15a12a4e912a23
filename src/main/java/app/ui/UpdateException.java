/*
 * Checked exception for updater failures, with a message and an optional cause.
 */
package app.ui;

public final class UpdateException extends Exception {
    UpdateException(String message) {
        super(message);
    }

    UpdateException(String message, Throwable cause) {
        super(message, cause);
    }
}
