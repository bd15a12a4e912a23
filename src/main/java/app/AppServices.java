/*
 * Groups the auth configuration with the AuthClient and Updater that both read it, so every caller
 * shares one config. create reads the environment first, then builds both clients from that same
 * config.
 */
package app;

import app.ui.AuthClient;
import app.ui.AuthConfig;
import app.ui.Updater;

/**
 * The auth settings and the two clients built from them, created once at startup.
 */
public record AppServices(AuthConfig config, AuthClient authClient, Updater updater) {
    /**
     * Invalid auth settings, such as plain HTTP to a host outside localhost, surface as the
     * IllegalArgumentException that main shows.
     */
    public static AppServices create() {
        AuthConfig config = AuthConfig.fromEnvironment();
        return new AppServices(config, new AuthClient(config), new Updater(config));
    }
}
