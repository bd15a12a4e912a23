/*
 * Drives each client adapter that AdapterFactory builds from a ServerProfile through its lifecycle
 * of launchClient, connect, snapshot, execute and disconnect, checking runtimeState after each
 * step. The process test starts a game server from stubs on a free port and reads the client's
 * output from a JTextArea found in the adapter's surface. The embedded tests load the client jar
 * into this JVM and read the menu actions it sends from captured System.out. The profile helper
 * fills the fixed profile fields, find walks the Swing tree, and await polls on the event thread
 * because the client comes up asynchronously.
 */
package com.raldanor.core.adapter;

import app.ui.AdapterFactory;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.GameItem;
import com.raldanor.core.GameState;
import com.raldanor.core.GameWidget;
import com.raldanor.core.GroundItem;
import com.raldanor.core.RecordingLog;
import com.raldanor.core.ServerAdapter;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.ServerProtocol;
import com.raldanor.core.ServerRuntimeState;
import com.raldanor.core.WorldPoint;

import org.junit.jupiter.api.Test;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientAdaptersTest {
    /**
     * The path resolves against the working directory, so these tests must run from the project
     * root where the build puts the client jar; DebugOverlayTest reuses this constant.
     */
    static final String CLIENT_JAR = Path.of("target/stubs/client.jar").toAbsolutePath().toString();

    @Test
    void simulatedLaunchesConnectsShowsItsSceneAndAcceptsActions() {
        ServerAdapter adapter = AdapterFactory.create(profile("simulated", 43594, Map.of()), new RecordingLog());
        // Launch must come before connect: the state goes RUNNING first, then CONNECTED.
        adapter.launchClient();
        assertEquals(ServerRuntimeState.RUNNING, adapter.runtimeState());
        adapter.connect();
        assertEquals(ServerRuntimeState.CONNECTED, adapter.runtimeState());
        GameState state = adapter.snapshot();
        assertTrue(state.connected());
        assertEquals("local-tester", state.playerName());
        // The simulated scene is fixed at three NPCs and three inventory items, and it accepts an
        // interaction with its Rock Crab.
        assertEquals(3, state.npcs().size());
        assertEquals(3, state.inventoryItems().size());
        assertTrue(adapter.execute(BotAction.of(ActionType.INTERACT_NPC, "Rock Crab")).accepted());
    }

    @Test
    void delanorProcessRunsTheClientJarWithItsOutputInTheConsoleAndProbesTheServer() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so the server
        // process can bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Runs the server source file with this JVM's own java launcher and merges stderr into
        // stdout, so one reader sees every line.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/GameServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        RecordingLog log = new RecordingLog();
        ServerAdapter adapter = AdapterFactory.create(profile("delanor317", port,
                Map.of("client.jar", CLIENT_JAR, "client.developerMode", "true")), log);
        try {
            // Blocks until the server's first line arrives, so the client never launches before
            // the server is listening.
            String first = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            assertTrue(first != null && first.contains("listening"), first);
            adapter.launchClient();
            assertEquals(ServerRuntimeState.RUNNING, adapter.runtimeState());
            // The adapter's surface holds the text area that receives the client process's output.
            JTextArea console = find(adapter.surface(), JTextArea.class);
            // The client prints its startup flags; developerMode=true shows that the
            // client.developerMode property reached the process, while serverBeta keeps its false
            // default.
            await(() -> console.getText().contains("RuneLite stand-in started: developerMode=true serverBeta=false"));
            adapter.connect();
            assertEquals(ServerRuntimeState.CONNECTED, adapter.runtimeState());
            // connect probes the host and port from the profile and logs the outcome.
            assertTrue(log.has("Server probe OK: localhost:" + port));
            adapter.disconnect();
            assertEquals(ServerRuntimeState.STOPPED, adapter.runtimeState());
            // This waits rather than checks, because the exit line can be logged after disconnect
            // has returned.
            assertTrue(log.await("Client exited with code"));
        } finally {
            // Runs again in finally so that a failed assertion still stops the client; the test
            // relies on a second disconnect after STOPPED doing no harm.
            adapter.disconnect();
            server.destroy();
        }
    }

    @Test
    void delanorEmbeddedShowsTheStandInWorldAndSendsTheTablesOpcodes() throws Exception {
        // Delanor's inventory is container 3214 here, one of its provider's fallbacks.
        Path world = Files.createTempFile("world", ".properties");
        // Only the temp copy is edited, so the stub file stays unchanged for other tests that read
        // it.
        Files.writeString(world, Files.readString(Path.of("stubs/world.properties"))
                .replace("container.93=", "container.3214="));
        // The in-process client reads its world from this property; clearing it in finally gives
        // later tests the default world again.
        System.setProperty("stub.world", world.toString());
        ServerAdapter adapter = AdapterFactory.create(
                profile("delanorEmbedded", 43594, Map.of("client.jar", CLIENT_JAR)), new RecordingLog());
        try {
            adapter.launchClient();
            assertEquals(ServerRuntimeState.RUNNING, adapter.runtimeState());
            // The client's canvas moves into the surface and its own window stays hidden.
            await(() -> find(adapter.surface(), Canvas.class) != null && Arrays.stream(Window.getWindows())
                    .noneMatch(w -> w.isShowing() && w instanceof Frame f && f.getTitle().equals("RuneLite stand-in")));
            adapter.connect();
            assertEquals(ServerRuntimeState.CONNECTED, adapter.runtimeState());

            GameState state = adapter.snapshot();
            assertEquals("Stand-in", state.playerName());
            // The world file supplies these values, and the snapshot reads them through the client
            // rather than from the profile.
            assertEquals(9, state.hitpoints());
            assertEquals(10, state.maxHitpoints());
            assertEquals(List.of("Goblin", "Man", "Goblin"), state.npcNames());
            assertEquals(List.of("Coins", "Bronze axe", "Bread"), state.inventoryItems().stream().map(GameItem::name).toList());
            // Index 1 is the Man, whom the world marks as interacting with the local player.
            assertTrue(state.npcs().get(1).interactingWithLocalPlayer());

            // Monster Killer's attack: "Attack" is the Man's second option, Delanor's 412.
            String sent = capturingStdout(() -> assertTrue(adapter.execute(BotAction.builder(ActionType.INTERACT_NPC, "Man")
                    .attribute("option", "Attack").attribute("index", 2).attribute("id", 3106).build()).accepted()));
            // identifier carries the NPC index 2, not its id 3106, and param0 and param1 stay 0
            // for an NPC action.
            assertTrue(sent.contains("menuAction opcode=412 identifier=2 param0=0 param1=0 option=Attack target=Man"), sent);
            var prayer = adapter.execute(BotAction.of(ActionType.PRAYER, "Protect from Melee"));
            // This adapter refuses the prayer and names toggle-setting, whereas the evolveEmbedded
            // test below accepts the same action.
            assertFalse(prayer.accepted());
            assertTrue(prayer.message().contains("toggle-setting"), prayer.message());
            assertEquals("walking is not hooked for this adapter yet",
                    adapter.execute(BotAction.of(ActionType.WALK, "tile")).message());

            adapter.disconnect();
            assertEquals(ServerRuntimeState.STOPPED, adapter.runtimeState());
            // Once the client is stopped, execute refuses the action and names the adapter kind.
            assertEquals("delanorEmbedded client is not running",
                    adapter.execute(BotAction.of(ActionType.INTERACT_NPC, "Man")).message());
        } finally {
            System.clearProperty("stub.world");
            adapter.disconnect();
        }
    }

    @Test
    void embeddedStateHoldsTheScenesItemsObjectsAndWidgetsAndPrayersToggleTheirWidget() throws Exception {
        // stub.world is not set here, so the client reads the stub's default world.
        ServerAdapter adapter = AdapterFactory.create(
                profile("evolveEmbedded", 43594, Map.of("client.jar", CLIENT_JAR)), new RecordingLog());
        try {
            adapter.launchClient();
            assertEquals(ServerRuntimeState.RUNNING, adapter.runtimeState());
            // The snapshot comes before any connect, so launching alone fills the embedded state.
            GameState state = adapter.snapshot();
            // Ground item actions are five slots with the blanks kept, which puts Take at index 2.
            assertEquals(List.of(new GroundItem(995, "Coins", 40, new WorldPoint(3223, 3217, 0),
                    List.of("", "", "Take", "", ""))), state.groundItems());
            // Tile by tile, west to east, then south to north.
            assertEquals(List.of("Daisies GROUND_OBJECT 3219,3216 [, , , , ]", "Tree GAME_OBJECT 3220,3221 [Chop down, , , , ]",
                            "Door WALL_OBJECT 3225,3218 [Open, , , , ]", "Torch DECORATIVE_OBJECT 3225,3219 [, , , , ]"),
                    state.objects().stream().map(object -> object.name() + " " + object.type() + " "
                            + object.location().x() + "," + object.location().y() + " " + object.actions()).toList());
            // Index 3 follows the order checked just below: the Prayer tab first, then the three
            // protections.
            GameWidget melee = state.widgets().get(3);
            assertEquals(List.of("Prayer", "Protect from Magic", "Protect from Missiles", "Protect from Melee"),
                    state.widgets().stream().map(widget -> widget.name().isBlank() ? widget.text() : widget.name()).toList());
            // The id packs the group into the high 16 bits and the child into the low 16, so 5608
            // << 16 | 3 is 367525891.
            assertEquals(List.of(5608 << 16 | 3, 5608, 3, true), List.of(melee.id(), melee.groupId(), melee.childId(), melee.visible()));

            // Scene x and y count from the scene's base, 6 chunks south-west of the player's chunk.
            String sent = capturingStdout(() -> {
                assertTrue(adapter.execute(BotAction.builder(ActionType.INTERACT_GROUND_ITEM, "Coins").attribute("id", 995)
                        .attribute("option", "Take").attribute("x", 3223).attribute("y", 3217).build()).accepted());
                assertTrue(adapter.execute(BotAction.builder(ActionType.INTERACT_OBJECT, "Tree").attribute("id", 1276)
                        .attribute("option", "Chop down").attribute("x", 3220).attribute("y", 3221).build()).accepted());
                assertTrue(adapter.execute(BotAction.of(ActionType.PRAYER, "Protect from Melee")).accepted());
            });
            // The scene base is 3168,3168 here, so 3223 - 3168 = 55 and 3217 - 3168 = 49; 3168 is
            // chunk 396, six below chunk 402, which holds tiles 3216 to 3223.
            assertTrue(sent.contains("menuAction opcode=234 identifier=995 param0=55 param1=49 option=Take target=Coins"), sent);
            // The Tree uses the same base: 3220 - 3168 = 52 and 3221 - 3168 = 53.
            assertTrue(sent.contains("menuAction opcode=502 identifier=1276 param0=52 param1=53"), sent);
            // The prayer toggle sends identifier 1, param0 -1 and the packed widget id as param1.
            assertTrue(sent.contains("menuAction opcode=169 identifier=1 param0=-1 param1=" + melee.id()), sent);
            // An unknown prayer is refused by name, and no menu action is sent for it.
            assertEquals("No prayer widget Smite is there", adapter.execute(BotAction.of(ActionType.PRAYER, "Smite")).message());
        } finally {
            adapter.disconnect();
        }
    }

    @Test
    void missingClientJarEndsInError() {
        // Both kinds must check the jar path before launching anything, which ends in ERROR and
        // logs the missing path.
        for (String kind : List.of("delanorEmbedded", "process317")) {
            RecordingLog log = new RecordingLog();
            ServerAdapter adapter = AdapterFactory.create(
                    profile(kind, 43594, Map.of("client.jar", "/nonexistent/client.jar")), log);
            adapter.launchClient();
            assertEquals(ServerRuntimeState.ERROR, adapter.runtimeState(), kind);
            assertTrue(log.has("missing: /nonexistent/client.jar"), kind + " " + log.lines);
        }
    }

    private static ServerProfile profile(String adapter, int port, Map<String, String> properties) {
        // One string fills the first three fields, so the kind selects the adapter whichever of
        // them AdapterFactory reads; no permissions are given.
        return new ServerProfile(adapter, adapter, adapter, ServerProtocol.RSPS_317, 317, "localhost", port,
                Set.of(), properties);
    }

    /** Runs the work with System.out captured (the in-process client prints there) and returns it. */
    private static String capturingStdout(Runnable work) {
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush makes each print reach the buffer at once, and the finally block restores
        // System.out so a failed assertion inside work leaves no capture behind.
        System.setOut(new PrintStream(captured, true));
        try {
            work.run();
        } finally {
            System.setOut(original);
        }
        return captured.toString();
    }

    /**
     * Searches depth-first in child order, the component itself included, and returns the first
     * match, or null when there is none.
     */
    private static <T> T find(Component component, Class<T> type) {
        if (type.isInstance(component)) {
            return type.cast(component);
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Polls the condition on the event thread for up to 20 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        // The AtomicReference carries the result out of the lambda that runs on the event thread.
        AtomicReference<Boolean> met = new AtomicReference<>(false);
        // 200 tries with 100 ms sleeps give about 20 s, and the loop stops at the first true
        // result.
        for (int i = 0; i < 200 && !met.get(); i++) {
            // invokeAndWait runs the check on the event thread, where Swing components are
            // updated, and waits for it to finish.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    met.set(condition.call());
                } catch (Exception exception) {
                    // Checked exceptions are wrapped because a Runnable cannot throw them.
                    throw new IllegalStateException(exception);
                }
            });
            if (!met.get()) {
                Thread.sleep(100);
            }
        }
        // Fails the test when the condition never held within the time allowed.
        assertTrue(met.get());
    }
}
