/*
 * Tests the authentication rules: AuthConfig checks its base URI and timeout and resolves paths
 * against the base, LicenseGrant matches permissions and expires, and SessionProperties grants
 * permissions through the active grant. grant builds a grant with fixed identity fields, the given
 * expiry in both expiry positions and the given permissions. clearSession resets the static
 * session after every test so no grant carries over into the next test.
 */
package app.ui;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuthRulesTest {
    /**
     * expiresAt is passed for both expiry arguments.
     */
    static LicenseGrant grant(String expiresAt, String... permissions) {
        return new LicenseGrant("u1", "tester", "Tester", "acct", "token", "device", expiresAt, expiresAt,
                Set.of(permissions), URI.create("http://localhost/"), 60);
    }

    @AfterEach
    void clearSession() {
        SessionProperties.clear();
    }

    @Test
    void authConfigAllowsPlainHttpOnlyOnLoopbackAndDropsTrailingSlashes() {
        Duration timeout = Duration.ofSeconds(1);
        // Trailing slashes on the base are dropped, so resolving "auth/login" yields a single
        // slash between api and auth.
        var local = new AuthConfig(URI.create("http://127.0.0.1:8080/api//"), timeout, "1", true);
        assertEquals("http://127.0.0.1:8080/api/auth/login", local.resolve("auth/login").toString());
        // HTTPS is accepted for a non-loopback host.
        new AuthConfig(URI.create("https://auth.example/api"), timeout, "1", true);
        var remote = assertThrows(IllegalArgumentException.class,
                () -> new AuthConfig(URI.create("http://auth.example/api"), timeout, "1", true));
        assertEquals("Auth API must use HTTPS outside localhost", remote.getMessage());
        // With the last flag false, plain HTTP to a remote host is accepted, so that flag controls
        // the HTTPS check.
        new AuthConfig(URI.create("http://auth.example/api"), timeout, "1", false);
        // A zero timeout is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> new AuthConfig(URI.create("http://localhost/"), Duration.ZERO, "1", true));
    }

    @Test
    void grantPermissionsMatchExactlyOrByWildcard() {
        // Permissions are trimmed and matched without regard to case, so " Script.* " covers
        // script.run and script.run.fast but not "scripts".
        var grant = grant("2999-01-01T00:00:00Z", " Script.* ", "dashboard");
        assertTrue(grant.allows("script.run"));
        assertTrue(grant.allows("script.run.fast"));
        assertTrue(grant.allows("DASHBOARD"));
        assertFalse(grant.allows("scripts"));
        assertFalse(grant.allows("admin.panel"));
        // An "admin" permission allows any name.
        assertTrue(grant("2999-01-01T00:00:00Z", "admin").allows("anything"));
        assertFalse(grant.hasExpired());
        assertTrue(grant("2000-01-01T00:00:00Z").hasExpired());
        // An expiry that cannot be parsed counts as expired.
        assertTrue(grant("not a date").hasExpired());
    }

    @Test
    void sessionPermitsOnlyGrantedScopesUntilItExpires() {
        // With no session applied, every permission is allowed.
        assertTrue(SessionProperties.isPermitted("script.run"));
        SessionProperties.applySession(grant("2999-01-01T00:00:00Z", "script.*"));
        assertTrue(SessionProperties.isPermitted("script.run"));
        assertFalse(SessionProperties.isPermitted("tracker.view"));
        // A grant that ends 10 s from now already denies everything, even with "*", so a nearly
        // expired session counts as expired.
        SessionProperties.applySession(grant(Instant.now().plusSeconds(10).toString(), "*"));
        assertFalse(SessionProperties.isPermitted("script.run"));
        // Clearing the session brings back the permit-all behaviour.
        SessionProperties.clear();
        assertTrue(SessionProperties.isPermitted("script.run"));
    }
}
