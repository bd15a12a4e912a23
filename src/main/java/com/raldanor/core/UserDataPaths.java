/*
 * Computes where the application keeps per-user data: a platform-specific root directory,
 * per-server folders under it, and placeholder expansion for user-supplied paths. Nothing is
 * cached, so every call reads system properties and environment variables again and picks up any
 * change to them.
 */
package com.raldanor.core;

import java.nio.file.Path;
import java.util.Locale;

public final class UserDataPaths {
    private UserDataPaths() {
    }

    public static Path root() {
        // The empty default makes a missing os.name skip both the Windows and macOS branches and
        // use the XDG or home-directory rule. A Windows system without a usable APPDATA also falls
        // through to that rule.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            if (appData != null && !appData.isBlank()) {
                return Path.of(appData, "RaldaNor").toAbsolutePath().normalize();
            }
        }
        if (os.contains("mac")) {
            return userHome().resolve(Path.of("Library", "Application Support", "RaldaNor")).toAbsolutePath().normalize();
        }
        String xdg = System.getenv("XDG_CONFIG_HOME");
        if (xdg != null && !xdg.isBlank()) {
            return Path.of(xdg, "RaldaNor").toAbsolutePath().normalize();
        }
        return userHome().resolve(Path.of(".config", "RaldaNor")).toAbsolutePath().normalize();
    }

    public static Path scriptConfigDirectory() {
        return root().resolve(Path.of("config", "scripts"));
    }

    public static Path scriptConfigDirectory(String server) {
        return serverRoot(server).resolve(Path.of("config", "scripts"));
    }

    public static Path serverRoot(String server) {
        // The folder key is trimmed and lowercased, then each run of characters outside a-z, 0-9,
        // dot, underscore and dash becomes a single dash. For example, " My Server!" becomes
        // "my-server-". Only null, empty or whitespace-only input reaches "unknown", because "!!!"
        // still yields "-".
        String key = server == null ? "" : server.trim().toLowerCase(Locale.ROOT);
        key = key.replaceAll("[^a-z0-9._-]+", "-");
        if (key.isBlank()) {
            key = "unknown";
        }
        return root().resolve(Path.of("servers", key));
    }

    public static String expandPath(String path) {
        if (path == null || path.isBlank()) {
            return path;
        }
        // Only these two tokens are replaced, every occurrence of each, and any other text passes
        // through unchanged.
        return path
                .replace("${raldanor.data}", root().toString())
                .replace("${user.home}", userHome().toString());
    }

    public static Path resolvePath(String path) {
        // The expanded text is trimmed before parsing, and a relative result is anchored at the
        // JVM's current working directory.
        return Path.of(expandPath(path).trim()).toAbsolutePath().normalize();
    }

    private static Path userHome() {
        return Path.of(System.getProperty("user.home", "."));
    }
}
