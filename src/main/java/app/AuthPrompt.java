/*
 * Lets the login dialog sign in and check for updates without touching Swing. login first stores
 * the remember choices through AuthPreferences and then hands off to the AuthClient.
 * checkForUpdate passes straight through to the Updater.
 */
package app;

import app.ui.AuthPreferences;
import app.ui.LicenseException;
import app.ui.LicenseGrant;
import app.ui.UpdateException;
import app.ui.Updater;

import java.util.function.Consumer;

/**
 * The auth dialog's work without Swing; both calls block, so the dialog runs them off the event
 * thread.
 */
public final class AuthPrompt {
    private final AppServices services;

    public AuthPrompt(AppServices services) {
        this.services = services;
    }

    /**
     * The remember choices are saved before AuthClient.login, which zeroes authCode.
     */
    public LicenseGrant login(String username, char[] authCode, boolean rememberUsername, boolean rememberAuthCode)
            throws LicenseException {
        // Saving runs even when the login then fails, so the remember choices persist after a
        // rejected code.
        AuthPreferences.save(username, authCode, rememberUsername, rememberAuthCode);
        return services.authClient().login(username, authCode);
    }

    /**
     * Progress text goes to status on the calling thread.
     */
    public Updater.UpdateResult checkForUpdate(Consumer<String> status) throws UpdateException {
        return services.updater().checkForUpdate(status);
    }
}
