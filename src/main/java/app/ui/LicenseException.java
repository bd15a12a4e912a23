/*
 * Carries the reason a login was refused; AuthDialog shows getMessage in the danger colour and
 * lets the user try again.
 */
package app.ui;

/**
 * Checked licence failure; its message is what the login dialog shows.
 */
public final class LicenseException extends Exception {
    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
