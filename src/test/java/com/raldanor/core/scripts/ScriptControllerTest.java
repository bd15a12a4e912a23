/*
 * Covers ScriptController's lifecycle together with the ScriptRegistry and ScriptConfigStore it
 * relies on. ProbeScript runs against the simulated adapter and on every loop submits a tracker
 * update, a menu action the runtime policy must block and a walk, so the log and the tracker list
 * show which actions got through. Other tests start a new script while an old loop is still
 * running and about to fail, refuse start when the session lacks the script permission, load
 * scripts from a folder of library jars, and move config files between folders. clearSession
 * resets the session after each test, so a granted license cannot leak into the next one.
 */
package com.raldanor.core.scripts;

import com.raldanor.api.BotScript;
import com.raldanor.api.ScriptContext;
import com.raldanor.api.ScriptLoopResult;
import com.raldanor.api.ScriptManifest;
import com.raldanor.api.ScriptState;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.RecordingLog;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.ServerProtocol;
import com.raldanor.core.adapter.SimulatedServerAdapter;
import com.raldanor.core.tracker.TrackerState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import app.ui.LicenseGrant;
import app.ui.SessionProperties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ScriptControllerTest {
    /**
     * Shared with BuiltInScriptsTest as the profile for the simulated adapter.
     */
    static final ServerProfile SIMULATED = new ServerProfile("simulated", "Simulated", "simulated",
            ServerProtocol.RSPS_317, 317, "localhost", 43594, Set.of("own-server"), Map.of());

    /** Publishes a tracker, then tries a risky menu action and a walk on every loop. */
    public static final class ProbeScript implements BotScript {
        @Override
        public ScriptManifest manifest() {
            // Supports only RSPS_317, which matches SIMULATED's protocol.
            return new ScriptManifest("probe", "Probe", "Test probe", Set.of("RSPS_317"));
        }

        @Override
        public Map<String, String> defaultConfig() {
            return Map.of("delay", "50");
        }

        @Override
        public ScriptLoopResult onLoop(ScriptContext context) {
            // A one-row tracker whose value is the current tick, so each loop publishes a fresh
            // state.
            context.submit(BotAction.builder(ActionType.TRACKER, "Probe")
                    .attribute("count", 1).attribute("label.0", "tick").attribute("value.0", context.state().tick())
                    .build());
            // The target contains the term trade, which the policy blocks before the action
            // reaches the adapter.
            context.submit(BotAction.of(ActionType.MENU_ACTION, "Trade with Mod Archie"));
            context.submit(BotAction.of(ActionType.WALK, "tile"));
            // Falls back to 50 ms when the config has no delay.
            return ScriptLoopResult.afterMillis(context.config().getInt("delay", 50));
        }
    }

    @AfterEach
    void clearSession() {
        SessionProperties.clear();
    }

    @Test
    void startPauseResumeStopWithRuntimePolicyAndTracker() throws Exception {
        var log = new RecordingLog();
        List<TrackerState> tracker = new CopyOnWriteArrayList<>();
        var adapter = new SimulatedServerAdapter(SIMULATED, log);
        // tracker::add collects every tracker state, and the list is copy-on-write because the
        // loop thread adds to it while the test reads.
        try (var controller = new ScriptController(log, () -> { }, tracker::add)) {
            controller.start(new ProbeScript(), adapter, Map.of("delay", "20"));
            assertEquals(ScriptState.RUNNING, controller.state());
            assertTrue(log.await("Simulated action: WALK -> tile"));
            // The blocked term is logged under the script id, and the MENU_ACTION never reaches
            // the simulated log.
            assertTrue(log.has("probe: Blocked high-risk action term: trade"));
            assertFalse(log.has("MENU_ACTION"));
            assertTrue(tracker.stream().anyMatch(state -> state.enabled() && state.title().equals("Probe")));

            controller.pause();
            assertEquals(ScriptState.PAUSED, controller.state());
            // Runtime is frozen while paused, so the reading is unchanged after 80 ms.
            long paused = controller.runtimeMillis();
            Thread.sleep(80);
            assertEquals(paused, controller.runtimeMillis());
            controller.resume();
            assertEquals(ScriptState.RUNNING, controller.state());
            Thread.sleep(30);
            // Time after resume adds on top of the paused total.
            assertTrue(controller.runtimeMillis() > paused);

            controller.stop();
            assertEquals(ScriptState.STOPPED, controller.state());
            // Stop resets runtime to 0, and the last tracker state published is disabled.
            assertEquals(0, controller.runtimeMillis());
            assertFalse(tracker.get(tracker.size() - 1).enabled());
        }
    }

    @Test
    void aLoopStillRunningFromTheStoppedScriptLeavesTheNextScriptRunning() throws Exception {
        var log = new RecordingLog();
        var adapter = new SimulatedServerAdapter(SIMULATED, log);
        var inLoop = new CountDownLatch(1);
        var release = new CountDownLatch(1);
        BotScript slow = new BotScript() {
            @Override
            public ScriptManifest manifest() {
                return new ScriptManifest("slow", "Slow", "Test script", Set.of("RSPS_317"));
            }

            @Override
            public ScriptLoopResult onLoop(ScriptContext context) {
                // Signals the test that it is inside onLoop, then blocks until released and fails
                // late.
                inLoop.countDown();
                try {
                    release.await();
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                }
                throw new IllegalStateException("late failure");
            }
        };
        try (var controller = new ScriptController(log, () -> { })) {
            controller.start(slow, adapter, Map.of());
            assertTrue(inLoop.await(10, TimeUnit.SECONDS));
            // Starting the probe while the slow loop is blocked replaces the slow script.
            controller.start(new ProbeScript(), adapter, Map.of("delay", "20"));
            // Releasing the latch lets the old loop throw only after the new script is running.
            release.countDown();
            assertTrue(log.await("slow: Script failed"));
            // Clearing the log makes the next await see only walks logged after the failure, which
            // proves the probe kept looping.
            log.lines.clear();
            assertTrue(log.await("Simulated action: WALK -> tile"));
            assertEquals(ScriptState.RUNNING, controller.state());
        }
    }

    @Test
    void startIsRefusedWithoutTheScriptRunPermission() {
        // The grant's only permission is dashboard and it does not expire during the test, so the
        // missing permission is the reason for the refusal.
        SessionProperties.applySession(new LicenseGrant("u", "tester", "Tester", "acct", "token", "device",
                "2999-01-01T00:00:00Z", "2999-01-01T00:00:00Z", Set.of("dashboard"), URI.create("http://localhost"), 60));
        var log = new RecordingLog();
        try (var controller = new ScriptController(log, () -> { })) {
            controller.start(new ProbeScript(), new SimulatedServerAdapter(SIMULATED, log), Map.of());
            // A refused start leaves the controller STOPPED and logs the reason.
            assertEquals(ScriptState.STOPPED, controller.state());
            assertTrue(log.has("RaldaNor auth does not allow script execution."));
        }
    }

    @Test
    void registryFindsBuiltInsAndScriptsInLibraryJars(@TempDir Path library) throws IOException {
        try (var jar = new JarOutputStream(Files.newOutputStream(library.resolve("probe.jar")))) {
            // The service file names ProbeScript, whose class comes from the test classpath rather
            // than from this jar.
            jar.putNextEntry(new JarEntry("META-INF/services/" + BotScript.class.getName()));
            jar.write(ProbeScript.class.getName().getBytes(StandardCharsets.UTF_8));
        }
        // A file in the folder that is not a jar is skipped.
        Files.writeString(library.resolve("notes.txt"), "not a jar");

        var names = new ScriptRegistry().load(library).stream().map(definition -> definition.manifest().name()).toList();

        // Built-ins and library scripts come back as one list sorted by name, which puts Probe at
        // index 4.
        assertEquals(List.of("API Smoke Test", "Action Recorder", "Evolve Fishing", "Monster Killer", "Probe", "Zulrah"),
                names);
        var probe = new ScriptRegistry().load(library).get(4);
        assertTrue(probe.create() instanceof ProbeScript);
        // The definition exposes the script's default config.
        assertEquals(Map.of("delay", "50"), probe.defaultConfig());
    }

    @Test
    void configStoreLoadsOverDefaultsSavesMigratesAndCopiesWithoutOverwriting(@TempDir Path root) throws IOException {
        var definition = new ScriptRegistry().loadBuiltIns().stream()
                .filter(script -> script.manifest().id().equals("monster-killer")).findFirst().orElseThrow();
        var legacy = root.resolve("legacy/scripts");
        var packaged = root.resolve("packaged");
        Files.createDirectories(legacy);
        Files.createDirectories(packaged);
        // Both the legacy and packaged folders hold monster-killer; migration runs first, so
        // copyMissingFrom keeps the legacy values.
        Files.writeString(legacy.resolve("monster-killer.properties"), "npcNames=Goblin\nextra=1\n");
        Files.writeString(packaged.resolve("monster-killer.properties"), "npcNames=Cow\n");
        Files.writeString(packaged.resolve("zulrah.properties"), "eatBelowHp=60\n");
        var store = new ScriptConfigStore(root.resolve("server"));

        store.migrateFrom(legacy);
        store.copyMissingFrom(packaged);

        // Migration removes the whole legacy folder, not just its scripts subfolder.
        assertFalse(Files.exists(root.resolve("legacy")));
        var values = store.load(definition);
        // Stored values win over defaults, defaults fill the gaps (attackRadius becomes 12), and
        // keys the script does not declare, such as extra, are kept.
        assertEquals("Goblin", values.get("npcNames"));
        assertEquals("12", values.get("attackRadius"));
        assertEquals("1", values.get("extra"));
        // A file missing from the store is copied with its content unchanged.
        assertEquals("eatBelowHp=60\n", Files.readString(root.resolve("server/zulrah.properties")));
        values.put("attackRadius", "5");
        // A save followed by a load returns the changed value.
        store.save(definition, values);
        assertEquals("5", store.load(definition).get("attackRadius"));
    }
}
