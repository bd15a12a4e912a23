/*
 * Builds the command line that starts the profile's client jar in a separate JVM. It throws
 * IllegalStateException when the profile names no jar or the path is not a regular file.
 */
package app.ui;

import com.raldanor.core.LogSink;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.adapter.AbstractProcessServerAdapter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class Delanor317Adapter extends AbstractProcessServerAdapter {
    public Delanor317Adapter(ServerProfile profile, LogSink sink) {
        super(profile, sink);
    }

    @Override
    public final List<String> launchCommand() {
        Path clientJar = profile().clientJar()
                .orElseThrow(() -> new IllegalStateException("Delanor profile requires client.jar"));
        if (!Files.isRegularFile(clientJar)) {
            throw new IllegalStateException("Delanor client jar is missing: " + clientJar);
        }

        List<String> command = new ArrayList<>();
        command.add(javaExecutable());
        // Keeps full stack traces for exceptions that the JVM would otherwise throw preallocated
        // and without a trace after many repeats.
        command.add("-XX:-OmitStackTraceInFastThrow");
        command.add("-Drunelite.launcher.nojvm=true");
        // Both flags default to false when the profile lacks the property.
        command.add("-Ddelanor.developerMode=" + profile().property("client.developerMode", "false"));
        command.add("-Ddelanor.serverBeta=" + profile().property("client.serverBeta", "false"));
        command.add("-Xmx4g");
        command.add("-Xms1g");
        command.add("-Xss2m");
        command.add("--add-opens=java.base/java.lang.reflect=ALL-UNNAMED");
        command.add("-jar");
        command.add(clientJar.toString());
        return command;
    }
}
