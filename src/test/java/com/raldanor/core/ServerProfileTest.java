/*
 * Checks how server profiles are loaded from one folder per server, each with its own
 * server.properties, including defaults, path expansion and bad values, and how UserDataPaths
 * turns server names into folder names.
 */
package com.raldanor.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerProfileTest {
    @Test
    void readsEachServerFolderWithItsKeysAndExpandedPaths(@TempDir Path servers) throws IOException {
        // Alpha sets every key, including a client.jar path with a ${raldanor.data} placeholder
        // and a bridge.port that is not a number.
        Files.createDirectories(servers.resolve("alpha"));
        Files.writeString(servers.resolve("alpha/server.properties"), String.join("\n",
                "name=Alpha", "adapter=process317", "protocol=RSPS_317", "revision=317",
                "host=localhost", "port=43595", "tags=own-server, test",
                "client.jar=${raldanor.data}/clients/alpha/client.jar", "bridge.port=abc",
                "client.developerMode=true"));
        Files.createDirectories(servers.resolve("beta"));
        // A folder without server.properties is skipped, so only alpha and beta load.
        Files.createDirectories(servers.resolve("empty"));
        Files.writeString(servers.resolve("beta/server.properties"), "adapter=simulated\n");

        var profiles = ServerProfile.loadAll(servers);

        // The test relies on profiles coming back with alpha before beta.
        assertEquals(2, profiles.size());
        var alpha = profiles.get(0);
        assertEquals("alpha", alpha.id());
        assertEquals("Alpha", alpha.displayName());
        assertEquals("localhost:43595", alpha.endpoint());
        assertEquals(Set.of("own-server", "test"), alpha.tags());
        // The placeholder is replaced by UserDataPaths.root, and the rest of the path is resolved
        // under it.
        assertEquals(Optional.of(UserDataPaths.root().resolve("clients/alpha/client.jar")), alpha.clientJar());
        assertTrue(alpha.workingDirectory().isEmpty());
        // The unparsable "abc" gives the supplied default, 17617.
        assertEquals(17617, alpha.intProperty("bridge.port", 17617));
        assertTrue(alpha.getBooleanProperty("client.developerMode", false));
        // Beta sets only its adapter, so its display name falls back to the folder name and its
        // protocol defaults to RSPS_317.
        assertEquals("beta", profiles.get(1).displayName());
        assertEquals(ServerProtocol.RSPS_317, profiles.get(1).protocol());
        // A missing servers folder gives an empty list instead of an exception.
        assertTrue(ServerProfile.loadAll(servers.resolve("missing")).isEmpty());
    }

    @Test
    void serverRootFoldsNamesIntoSafeFolderNames() {
        // " My Server! " is trimmed and lowercased, and each space or other non-folder character
        // becomes "-", giving "my-server-"; null and blank names both map to "unknown".
        assertEquals("my-server-", UserDataPaths.serverRoot(" My Server! ").getFileName().toString());
        assertEquals("unknown", UserDataPaths.serverRoot(null).getFileName().toString());
        assertEquals("unknown", UserDataPaths.serverRoot("   ").getFileName().toString());
        // Ids are lowercased here too, so "Delanor" resolves under servers/delanor.
        assertEquals(UserDataPaths.root().resolve("servers/delanor/config/scripts"),
                UserDataPaths.scriptConfigDirectory("Delanor"));
    }
}
