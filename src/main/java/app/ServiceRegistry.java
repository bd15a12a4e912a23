/*
 * Holds the shared services and a single ScriptRegistry, and answers per-profile questions for the
 * UI: which server profiles exist, which scripts fit a profile's protocol, and where that
 * profile's script settings live. Profiles are reloaded from disk on every call, while the same
 * ScriptRegistry instance serves each scripts lookup. configStore prepares its folder before
 * returning, so callers get a store that already holds migrated and default files.
 */
package app;

import app.ui.ServerPaths;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.UserDataPaths;
import com.raldanor.core.scripts.ScriptConfigStore;
import com.raldanor.core.scripts.ScriptDefinition;
import com.raldanor.core.scripts.ScriptRegistry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

/**
 * What the auth dialog and the main window share: the app services, the server profiles and each
 * profile's scripts and script settings.
 */
public final class ServiceRegistry {
    private final AppServices appServices;
    /**
     * One registry instance serves every scripts call for the life of this object.
     */
    private final ScriptRegistry scriptRegistry = new ScriptRegistry();

    public ServiceRegistry(AppServices appServices) {
        this.appServices = appServices;
    }

    public AppServices appServices() {
        return appServices;
    }

    /**
     * Read on each call from servers/<id>/server.properties below the working directory.
     */
    public List<ServerProfile> profiles() {
        // No caching here: a profile added or edited on disk appears the next time this is called.
        return ServerProfile.loadAll(ServerPaths.SERVERS_DIR);
    }

    /**
     * Built-in and library scripts whose manifest lists the profile's protocol.
     */
    public List<ScriptDefinition> scripts(ServerProfile profile) {
        // Matched as a name string, so a manifest entry must equal it exactly; a script listing no
        // protocols is filtered out.
        String protocol = profile.protocol().name();
        return scriptRegistry.load(ServerPaths.scriptLibraryPath(profile)).stream()
                .filter(script -> script.manifest().protocols().contains(protocol))
                .toList();
    }

    /**
     * The profile's own settings folder, after moving over files from the old shared folder and
     * copying packaged defaults that are still missing.
     */
    public ScriptConfigStore configStore(ServerProfile profile) {
        ScriptConfigStore store = new ScriptConfigStore(UserDataPaths.scriptConfigDirectory(profile.id()));
        try {
            store.migrateFrom(UserDataPaths.scriptConfigDirectory());
            store.copyMissingFrom(ServerPaths.SCRIPTS_DIR);
        } catch (IOException e) {
            // A failure in either step is rethrown unchecked with the profile id, so the caller
            // gets a RuntimeException instead of a half-prepared store.
            throw new UncheckedIOException("Could not prepare script settings for " + profile.id(), e);
        }
        return store;
    }
}
