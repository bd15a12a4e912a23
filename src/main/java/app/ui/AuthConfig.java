/*
 * Immutable settings for the auth API. The compact constructor rejects a missing base URI or a
 * non-positive timeout, fills a blank version from the build, and strips trailing slashes. When
 * allowInsecureRemote is true, it accepts only https, or http to a loopback name. fromEnvironment
 * builds an instance from system properties or environment variables, and resolve appends endpoint
 * paths to the normalised base.
 */
package app.ui;

import java.net.URI;
import java.time.Duration;
import java.util.Locale;

public record AuthConfig(URI baseUri, Duration requestTimeout, String version, boolean allowInsecureRemote) {
    private static final URI defaultBaseUri = URI.create("https://service.example/api/v1");
    private static final Duration defaultTimeout = Duration.ofSeconds(12);

    public AuthConfig {
        if (baseUri == null) {
            throw new IllegalArgumentException("baseUri is required");
        }
        if (requestTimeout == null || requestTimeout.isNegative() || requestTimeout.isZero()) {
            throw new IllegalArgumentException("requestTimeout must be positive");
        }
        // A null or blank version falls back to BuildInfo.appVersion(); any other value is
        // trimmed.
        version = version == null || version.isBlank() ? BuildInfo.appVersion() : version.trim();

        String normalized = baseUri.toString();
        // Example: a base ending in "v1//" becomes "v1", so resolve("/auth/login") later produces
        // "v1/auth/login" with a single slash.
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        baseUri = URI.create(normalized);
        if (allowInsecureRemote) {
            String scheme = baseUri.getScheme() == null ? "" : baseUri.getScheme().toLowerCase(Locale.ROOT);
            boolean secure = "https".equals(scheme);
            if (!secure) {
                String host = baseUri.getHost() == null ? "" : baseUri.getHost().toLowerCase(Locale.ROOT);
                // Host names are compared exactly, so only these literal loopback names pass with
                // plain http.
                boolean localhost = "localhost".equals(host) || "127.0.0.1".equals(host) || "::1".equals(host);
                secure = "http".equals(scheme) && localhost;
            }
            if (!secure) {
                throw new IllegalArgumentException("Auth API must use HTTPS outside localhost");
            }
        }
    }

    public static AuthConfig fromEnvironment() {
        String raw = readSetting("raldanor.auth.baseUrl", "RALDANOR_AUTH_BASE_URL");
        String version = readSetting("raldanor.version", "RALDANOR_VERSION");
        // Boolean.getBoolean is true only when the property text is "true" (case-insensitive), so
        // by default the flag passed on is true and the HTTPS rule runs.
        boolean strict = !Boolean.getBoolean("raldanor.auth.allowInsecureRemote");
        return new AuthConfig(
                raw == null || raw.isBlank() ? defaultBaseUri : URI.create(raw.trim()),
                defaultTimeout,
                version,
                strict);
    }

    /**
     * A null path becomes empty, and a missing leading slash is added, so "auth/login" and
     * "/auth/login" give the same URI. The path is joined as text, not resolved against the base.
     */
    public URI resolve(String endpointPath) {
        String path = endpointPath == null ? "" : endpointPath.trim();
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return URI.create(baseUri.toString() + path);
    }

    /**
     * A non-blank system property wins over the environment variable; blank values count as unset,
     * and null means neither is set.
     */
    private static String readSetting(String property, String environment) {
        String value = System.getProperty(property);
        if (value != null && !value.isBlank()) {
            return value;
        }
        value = System.getenv(environment);
        if (value != null && !value.isBlank()) {
            return value;
        }
        return null;
    }
}
