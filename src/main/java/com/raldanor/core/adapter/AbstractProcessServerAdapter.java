/*
 * Base for server adapters that run the game client as a separate operating-system process built
 * from a subclass's command line. launchClient starts that process in the profile's working
 * directory. Two daemon threads then stream its merged stdout and stderr into the info panel and
 * wait for it to exit, which updates the runtime state. connect only probes the server's TCP port,
 * and disconnect destroys the process. State and process fields are volatile because these threads
 * and callers touch them. snapshot returns an empty game state carrying only a tick counter and
 * connection flag, and execute rejects every action.
 */
package com.raldanor.core.adapter;

import com.raldanor.core.ActionResult;
import com.raldanor.core.BotAction;
import com.raldanor.core.GameState;
import com.raldanor.core.LogSink;
import com.raldanor.core.ServerAdapter;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.ServerRuntimeState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import app.ui.ServerInfoPanel;

public abstract class AbstractProcessServerAdapter implements ServerAdapter {
    private final ServerProfile profile;
    private final LogSink logSink;
    private final ServerInfoPanel view;
    /**
     * Moves between DISCONNECTED, LAUNCHING, RUNNING, CONNECTED, STOPPED and ERROR. It is written
     * by launch, probe and stop calls and by the exit watcher thread.
     */
    private volatile ServerRuntimeState state = ServerRuntimeState.DISCONNECTED;
    private volatile Process clientProcess;
    private volatile long tickCount;

    public AbstractProcessServerAdapter(ServerProfile profile, LogSink logSink) {
        this.profile = profile;
        this.logSink = logSink;
        this.view = new ServerInfoPanel(profile);
    }

    @Override
    public ServerProfile profile() {
        return profile;
    }

    @Override
    public ServerRuntimeState runtimeState() {
        return state;
    }

    @Override
    public JComponent surface() {
        return view;
    }

    @Override
    public synchronized void launchClient() {
        if (clientProcess != null && clientProcess.isAlive()) {
            log("Client already running.");
            state = ServerRuntimeState.RUNNING;
            return;
        }
        state = ServerRuntimeState.LAUNCHING;
        log("Launching " + profile.displayName() + " client.");
        try {
            List<String> command = launchCommand();
            // Without a configured directory the client runs in the JVM's own working directory.
            Path workingDirectory = profile.workingDirectory().orElse(Path.of("."));
            if (!Files.isDirectory(workingDirectory)) {
                state = ServerRuntimeState.ERROR;
                log("Missing working directory: " + workingDirectory);
                return;
            }
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.directory(workingDirectory.toFile());
            // Merging stderr into stdout lets the single reader thread drain both streams, so the
            // child cannot block on a full error pipe.
            builder.redirectErrorStream(true);
            clientProcess = builder.start();
            state = ServerRuntimeState.RUNNING;
            // Each thread captures the process in a local variable, because disconnect or the
            // watcher may null the field at any time.
            Process process = clientProcess;
            Thread reader = new Thread(() -> {
                try (BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = input.readLine()) != null) {
                        String output = line;
                        SwingUtilities.invokeLater(() -> view.appendOutput(output));
                    }
                } catch (IOException exception) {
                    logSink.warn(profile.id(), "Client output reader stopped: " + exception.getMessage());
                }
            }, "raldanor-" + profile.id() + "-stdout");
            reader.setDaemon(true);
            reader.start();
            Process watched = clientProcess;
            Thread watcher = new Thread(() -> {
                int exitCode;
                try {
                    exitCode = watched.waitFor();
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    return;
                }
                // Only the watcher of the current process updates state. If disconnect already
                // cleared the field and set STOPPED, the destroyed process's nonzero exit code is
                // only logged and does not turn the state into ERROR.
                if (clientProcess == watched) {
                    state = exitCode == 0 ? ServerRuntimeState.STOPPED : ServerRuntimeState.ERROR;
                    clientProcess = null;
                }
                log("Client exited with code " + exitCode);
            }, "raldanor-" + profile.id() + "-watcher");
            watcher.setDaemon(true);
            watcher.start();
        } catch (RuntimeException exception) {
            state = ServerRuntimeState.ERROR;
            logSink.error(profile.id(), "Failed to prepare client launch", exception);
            log("Launch failed: " + exception.getMessage());
        } catch (IOException exception) {
            state = ServerRuntimeState.ERROR;
            logSink.error(profile.id(), "Failed to launch client", exception);
            log("Launch failed: " + exception.getMessage());
        }
    }

    @Override
    public void connect() {
        try (Socket socket = new Socket()) {
            // Gives up after 1200 ms. Success means only that the TCP port accepts connections,
            // and the socket is closed right away.
            socket.connect(new InetSocketAddress(profile.host(), profile.port()), 1200);
            state = ServerRuntimeState.CONNECTED;
            log("Server probe OK: " + profile.endpoint());
        } catch (IOException exception) {
            // Read once, since the watcher may clear the field between a check and a second read.
            Process process = clientProcess;
            state = process != null && process.isAlive() ? ServerRuntimeState.RUNNING : ServerRuntimeState.DISCONNECTED;
            log("Server probe failed: " + exception.getMessage());
        }
    }

    @Override
    public synchronized void disconnect() {
        Process process = clientProcess;
        clientProcess = null;
        if (process != null && process.isAlive()) {
            process.destroy();
            log("Client process stopped.");
        }
        state = ServerRuntimeState.STOPPED;
    }

    @Override
    public GameState snapshot() {
        // Each call advances the tick by one, so the tick counts snapshots rather than game ticks.
        tickCount++;
        boolean connected = state == ServerRuntimeState.CONNECTED;
        return GameState.empty()
                .withTick(tickCount)
                .withConnected(connected);
    }

    @Override
    public ActionResult execute(BotAction action) {
        return ActionResult.rejected(profile.displayName() + " process adapter has no packet/action bridge yet: " + action.type());
    }

    protected abstract List<String> launchCommand();

    protected final String javaExecutable() {
        // Points at the launcher of the JVM running this program, so the client uses the same Java
        // installation. The executable name is chosen with the same os.name check used for data
        // paths.
        return Path.of(System.getProperty("java.home"), "bin", System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win") ? "java.exe" : "java").toString();
    }

    protected final List<String> baseJavaJarCommand(Path jar) {
        List<String> command = new ArrayList<>();
        command.add(javaExecutable());
        // Standard HotSpot options: keep full stack traces, a 4 GB maximum heap, a 1 GB initial
        // heap and 2 MB thread stacks. The reflection package is also opened to unnamed modules.
        // "-jar" and the jar path come last, so any argument a subclass appends goes to the client
        // rather than to the JVM.
        command.add("-XX:-OmitStackTraceInFastThrow");
        command.add("-Drunelite.launcher.nojvm=true");
        command.add("-Xmx4g");
        command.add("-Xms1g");
        command.add("-Xss2m");
        command.add("--add-opens=java.base/java.lang.reflect=ALL-UNNAMED");
        command.add("-jar");
        command.add(jar.toString());
        return command;
    }

    protected final void log(String message) {
        // Each message goes to the shared log sink and, on the Swing event thread, to this
        // adapter's output panel.
        logSink.info(profile.id(), message);
        SwingUtilities.invokeLater(() -> view.appendOutput(message));
    }
}
