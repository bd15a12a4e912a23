/*
 * Drives a visible MainWindow end to end on the Swing event thread: choosing the simulated server,
 * launching it, checking the state header and client surface, connecting, running Monster Killer
 * with edited settings, saving a setting, reusing and restarting the client, and closing the
 * window. A loopback HttpServer takes the auth traffic, so the final assertion can prove that
 * closing sends a single logout. Each UI step goes through onEdt, and each asynchronous outcome
 * through await, which polls on the event thread for about ten seconds. The auth property, the
 * session and the script's config file on disk are shared with the rest of the JVM and the user's
 * data, so all three are restored in the finally block.
 */
package app.ui;

import app.AppServices;
import app.ServiceRegistry;
import com.raldanor.core.ServerAdapter;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.ServerRuntimeState;
import com.raldanor.core.adapter.EmbeddedClientSurfacePanel;
import com.raldanor.core.UserDataPaths;
import com.raldanor.core.scripts.MonsterKillerScript;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.IntStream;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainWindowTest {
    @Test
    void choosesLaunchesWatchesRunsScriptsAndLogsOutOnClose() throws Exception {
        // Receives the logout on a free loopback port instead of the default auth address.
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 takes any free port and backlog 0 means the system default; the real port is read
        // back from getAddress when the base URL is built.
        HttpServer auth = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        auth.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            // Length -1 sends a 204 with no body, and close is needed to finish the exchange, or
            // the client's request would hang.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        auth.start();
        // The base URL has no path, so the logout request later arrives as plain "/auth/logout";
        // it must be set before AppServices.create runs inside the window constructor.
        System.setProperty("raldanor.auth.baseUrl", "http://127.0.0.1:" + auth.getAddress().getPort());
        // The config file sits in the real user data folder, so its bytes are kept here (null when
        // absent) and the finally block puts it back or deletes it.
        Path config = UserDataPaths.scriptConfigDirectory("simulated").resolve("monster-killer.properties");
        byte[] savedConfig = Files.exists(config) ? Files.readAllBytes(config) : null;
        try {
            // Both timestamps lie far in the future so the grant stays valid for the whole run,
            // and the permission set holds "dashboard" and "script.run".
            LicenseGrant grant = new LicenseGrant("u1", "tester", "Tester", "acct", "token", "device",
                    "2999-01-01T00:00:00Z", "2999-01-01T00:00:00Z", Set.of("dashboard", "script.run"),
                    URI.create("http://localhost"), 60);
            SessionProperties.applySession(grant);
            AtomicBoolean exited = new AtomicBoolean();
            // Replacing onExit lets the closing step be observed through a flag instead of running
            // the window's normal exit action.
            MainWindow window = onEdt(() -> {
                MainWindow created = new MainWindow(new ServiceRegistry(AppServices.create()), grant);
                created.onExit = () -> exited.set(true);
                created.setVisible(true);
                return created;
            });

            // Choose a server.
            assertEquals(List.of("delanor", "evolve", "roatpkz", "simulated"),
                    onEdt(() -> window.serverPanel.cards.stream().map(card -> card.profile.id()).toList()));
            ServerProfile simulated = onEdt(() -> window.serverPanel.cards.get(3).profile);
            List<String> sidebar = onEdt(() -> {
                // Calling onSelect directly has the same effect as clicking the card; the sidebar
                // text is then collected from every nested label.
                window.serverPanel.onSelect.accept(simulated);
                return labels(window.serverPanel, new ArrayList<>());
            });
            assertTrue(sidebar.contains("317") && sidebar.contains("Own server"), sidebar.toString());

            // Watch the game.
            onEdt(() -> {
                window.serverPanel.onLaunch.run();
                return null;
            });
            await(() -> window.serverPanel.statusBadge.getText().equals("RUNNING"));
            // The joined label texts must show, in this order, the online flag, the local player
            // name and the NPC and item counts from the simulated state.
            await(() -> String.join("|", labels(window.statePanel, new ArrayList<>())).matches(
                    ".*online.*local-tester.*3 npcs / 3 items.*"));
            // Each summary value of the state header shows whole at the window's default size.
            assertEquals(List.of(), onEdt(() -> {
                ((JTabbedPane) window.statePanel.getParent()).setSelectedComponent(window.statePanel);
                window.validate();
                return Arrays.stream(((Container) window.statePanel.getComponent(0)).getComponents())
                        .filter(label -> label.getMinimumSize().width > label.getWidth()).map(label -> ((JLabel) label).getText()).toList();
            }));
            // Beside them the client surface is as wide as an embedded client's surface prefers.
            assertTrue(onEdt(() -> window.adapter.surface().getWidth()
                    >= new EmbeddedClientSurfacePanel(simulated).getPreferredSize().width));
            onEdt(() -> {
                window.connectButton.doClick();
                return null;
            });
            await(() -> window.adapter.runtimeState() == ServerRuntimeState.CONNECTED);

            // Scripts: Monster Killer's settings show in declared order with the loadout off; run it with
            // the loadout on and its log, then pause, resume and stop it.
            onEdt(() -> {
                // Rows are matched by the name in column 0; if several matched, the last one would
                // stay selected.
                for (int row = 0; row < window.scriptTable.getRowCount(); row++) {
                    if (window.scriptTable.getValueAt(row, 0).equals("Monster Killer")) {
                        window.scriptTable.setRowSelectionInterval(row, row);
                    }
                }
                // Settings rows must follow the key order of defaultConfig, so that map must keep
                // insertion order.
                assertEquals(List.copyOf(new MonsterKillerScript().defaultConfig().keySet()), IntStream.range(0,
                        window.settingsTable.getRowCount()).mapToObj(row -> window.settingsTable.getValueAt(row, 0)).toList());
                // The loadout starts off; turning it on and naming an item before Start is what
                // makes the script send the INTERACT_ITEM action checked in the log below.
                assertEquals("false", window.settingsTable.getValueAt(settingRow(window, "equipLoadout"), 1));
                window.settingsTable.setValueAt("true", settingRow(window, "equipLoadout"), 1);
                window.settingsTable.setValueAt("Rune scimitar", settingRow(window, "inventoryLoadout"), 1);
                window.startButton.doClick();
                return null;
            });
            // Start, Pause, Resume and Stop all work asynchronously, so each change of status text
            // is awaited before the next click.
            await(() -> window.scriptStatus.getText().startsWith("RUNNING"));
            await(() -> window.logArea.getText().contains("[monster-killer] Monster killer script loaded")
                    && window.logArea.getText().contains("[simulated] Simulated action: INTERACT_ITEM -> Rune scimitar"));
            click(window.pauseButton);
            await(() -> window.scriptStatus.getText().startsWith("PAUSED"));
            click(window.resumeButton);
            await(() -> window.scriptStatus.getText().startsWith("RUNNING"));
            click(window.stopButton);
            await(() -> window.scriptStatus.getText().startsWith("STOPPED")
                    && window.logArea.getText().contains("[monster-killer] Script stopped."));

            // An edited setting is saved and shown again when the script is selected again.
            onEdt(() -> {
                // Clearing and setting the selection again forces the settings table to reload
                // from the saved file, so the "7" read afterwards proves the save and the reload
                // both worked.
                int row = settingRow(window, "attackRadius");
                window.settingsTable.setValueAt("7", row, 1);
                window.saveButton.doClick();
                int selected = window.scriptTable.getSelectedRow();
                window.scriptTable.clearSelection();
                window.scriptTable.setRowSelectionInterval(selected, selected);
                return null;
            });
            assertEquals("7", onEdt(() -> window.settingsTable.getValueAt(settingRow(window, "attackRadius"), 1)));

            // Launch goes back to the running client, and starts it again after Disconnect.
            ServerAdapter running = onEdt(() -> window.adapter);
            assertSame(running, onEdt(() -> {
                window.serverPanel.onLaunch.run();
                return window.adapter;
            }));
            click(window.disconnectButton);
            onEdt(() -> {
                window.serverPanel.onLaunch.run();
                return null;
            });
            await(() -> window.adapter != running && window.adapter.runtimeState() == ServerRuntimeState.RUNNING);
            // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus
            // one counts occurrences: text ending in "Simulated server stopped" splits into 2
            // pieces, one stop, which here must come from the Disconnect alone.
            assertEquals(1, onEdt(() -> window.logArea.getText().split("Simulated server stopped", -1).length - 1));

            // Log out: closing stops the client, logs out and clears the session.
            onEdt(() -> {
                // Dispatching WINDOW_CLOSING follows the same path as the user closing the window.
                window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
                return null;
            });
            await(exited::get);
            assertEquals(ServerRuntimeState.STOPPED, onEdt(() -> window.adapter.runtimeState()));
            // A single logout path proves closing sent exactly one auth request and nothing else
            // reached the server during the test.
            assertEquals(List.of("/auth/logout"), requests);
            assertNull(System.getProperty("raldanor.auth.enforce"));
        } finally {
            // Cleanup runs even after a failure, so the session, the property, the HTTP server and
            // the user's config file never leak into other tests.
            SessionProperties.clear();
            System.clearProperty("raldanor.auth.baseUrl");
            auth.stop(0);
            if (savedConfig == null) {
                Files.deleteIfExists(config);
            } else {
                Files.write(config, savedConfig);
            }
        }
    }

    /**
     * Finds a setting's row by the key in column 0; an unknown key ends the test with an
     * AssertionError naming that key.
     */
    private static int settingRow(MainWindow window, String key) {
        for (int row = 0; row < window.settingsTable.getRowCount(); row++) {
            if (window.settingsTable.getValueAt(row, 0).equals(key)) {
                return row;
            }
        }
        throw new AssertionError("No setting " + key);
    }

    /**
     * Walks the component tree depth-first and appends label texts to the given list in layout
     * order; a JLabel is checked first, so the labels inside it are never visited.
     */
    private static List<String> labels(Container container, List<String> texts) {
        for (Component child : container.getComponents()) {
            if (child instanceof JLabel label) {
                texts.add(label.getText());
            } else if (child instanceof Container nested) {
                labels(nested, texts);
            }
        }
        return texts;
    }

    private static void click(StyledButton button) throws Exception {
        onEdt(() -> {
            button.doClick();
            return null;
        });
    }

    /**
     * Checks the condition on the event thread up to 100 times, 100 ms apart, then asserts it once
     * more, so a condition still false after about ten seconds fails the test.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !onEdt(condition); i++) {
            Thread.sleep(100);
        }
        assertTrue(onEdt(condition));
    }

    /**
     * Must not be called from the event thread itself, because invokeAndWait refuses that; it
     * blocks the test thread until the work has run.
     */
    private static <T> T onEdt(Callable<T> work) throws Exception {
        List<T> result = new ArrayList<>(1);
        // The one-element list carries the result out of the lambda, and it also holds the null
        // that steps returning nothing give back.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.add(work.call());
            } catch (Exception exception) {
                // Callable may throw checked exceptions that Runnable cannot, so they are wrapped,
                // and invokeAndWait then reports them to the test thread as an
                // InvocationTargetException.
                throw new IllegalStateException(exception);
            }
        });
        return result.get(0);
    }
}
