/*
 * Builds the launch command for a client profile from the profile's client jar, throwing
 * IllegalStateException before anything starts if the profile names no jar or the path is not a
 * regular file.
 */
package com.raldanor.core.adapter;

import com.raldanor.core.LogSink;
import com.raldanor.core.ServerProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class Process317Adapter extends AbstractProcessServerAdapter {
    public Process317Adapter(ServerProfile profile, LogSink sink) {
        super(profile, sink);
    }

    @Override
    protected List<String> launchCommand() {
        Path jar = profile().clientJar()
                .orElseThrow(() -> new IllegalStateException("process317 profile requires client.jar"));
        if (!Files.isRegularFile(jar)) {
            throw new IllegalStateException("Client jar is missing: " + jar);
        }
        return baseJavaJarCommand(jar);
    }
}
