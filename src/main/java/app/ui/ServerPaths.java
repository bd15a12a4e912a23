/*
 * Paths are relative and resolve against the working directory. A profile with id alpha maps to
 * servers/alpha/script-library.
 */
package app.ui;

import com.raldanor.core.ServerProfile;

import java.nio.file.Path;

public final class ServerPaths {
    public static final Path SERVERS_DIR = Path.of("servers");
    public static final Path SCRIPTS_DIR = Path.of("config", "scripts");

    public static Path scriptLibraryPath(ServerProfile profile) {
        return SERVERS_DIR.resolve(Path.of(profile.id(), "script-library"));
    }
}
