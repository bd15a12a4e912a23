/*
 * Runs the built-in scripts that ScriptRegistry finds, in two ways. Some run live on the simulated
 * server under ScriptController, where the log shows each action the adapter took. Others run one
 * loop at a time on a TestContext, where the test swaps in a new state and inspects the submitted
 * actions. builtIn creates a fresh script from its manifest id, and defaults starts from that
 * script's default config and lays key-value overrides on top.
 */
package com.raldanor.core.scripts;

import com.raldanor.api.BotScript;
import com.raldanor.api.ScriptState;
import com.raldanor.api.TestContext;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.GameItem;
import com.raldanor.core.GameNpc;
import com.raldanor.core.GameState;
import com.raldanor.core.RecordingLog;
import com.raldanor.core.WorldPoint;
import com.raldanor.core.adapter.SimulatedServerAdapter;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BuiltInScriptsTest {
    private static BotScript builtIn(String id) {
        // Throws when no built-in has this id, so a renamed script fails the test at once.
        return new ScriptRegistry().loadBuiltIns().stream()
                .filter(definition -> definition.manifest().id().equals(id)).findFirst().orElseThrow().create();
    }

    private static Map<String, String> defaults(String id, String... overrides) {
        var values = new java.util.HashMap<>(builtIn(id).defaultConfig());
        // Overrides come in key, value pairs; an odd count would index past the end of the array.
        for (int i = 0; i < overrides.length; i += 2) {
            values.put(overrides[i], overrides[i + 1]);
        }
        return values;
    }

    @Test
    void builtInsRunOnTheSimulatedServer() throws Exception {
        var log = new RecordingLog();
        var adapter = new SimulatedServerAdapter(ScriptControllerTest.SIMULATED, log);
        adapter.launchClient();
        try (var controller = new ScriptController(log, () -> { })) {
            // Each start replaces the script already running, so these scripts run one after
            // another on the same adapter.
            controller.start(builtIn("monster-killer"), adapter, defaults("monster-killer", "lootNames", ""));
            assertTrue(log.await("Simulated action: INTERACT_NPC -> Rock Crab"));
            // With eatBelowHp raised to 90, the script eats the Shark, as the awaited log line
            // shows.
            controller.start(builtIn("monster-killer"), adapter, defaults("monster-killer", "eatBelowHp", "90"));
            assertTrue(log.await("Simulated action: INTERACT_ITEM -> Shark"));

            controller.start(builtIn("api-smoke-test"), adapter, Map.of());
            // The smoke test stops itself, and its reason becomes the controller's stopReason.
            assertTrue(log.await("Stop requested: Smoke test complete"));
            assertEquals(ScriptState.STOPPED, controller.state());
            assertEquals("Smoke test complete", controller.stopReason());
            assertTrue(log.has("api-smoke-test: Server: simulated, no opcode table"));

            controller.start(builtIn("action-recorder"), adapter, defaults("action-recorder", "pollMillis", "50"));
            // pollMillis=50 makes the recorder poll fast enough for the await to see a move.
            assertTrue(log.await(": moved to 309"));
        }
    }

    @Test
    void evolveFishingDropsWhenFullAndFishesOtherwise() {
        var fish = new ArrayList<GameItem>();
        // All 28 slots are full, all of them Logs except slot 5, which holds Raw shrimps; every
        // item shares id 317.
        IntStream.range(0, 28).forEach(slot -> fish.add(new GameItem(slot, 317, slot == 5 ? "Raw shrimps" : "Logs", 1,
                List.of("Drop"))));
        var spot = new GameNpc(3, 1518, "Fishing spot", 0, -1, -1, -1, false, false, new WorldPoint(3205, 3200, 0),
                List.of("Net", "Bait"));
        var context = new TestContext("evolve", new GameState(1, true, "me", 10, 10, new WorldPoint(3200, 3200, 0),
                null, null, null, List.of(spot), fish), defaults("evolve-fishing"));
        var script = builtIn("evolve-fishing");

        script.onLoop(context);
        // The second loop gets a new tick and drops the last slot, leaving 27 items, so the
        // inventory is no longer full.
        context.state = new GameState(2, true, "me", 10, 10, new WorldPoint(3200, 3200, 0),
                null, null, null, List.of(spot), fish.subList(0, 27));
        script.onLoop(context);

        // The first loop drops the shrimps by slot and id, and the second loop nets the spot by
        // its index 3 and id 1518.
        assertEquals(List.of(
                BotAction.builder(ActionType.INTERACT_ITEM, "Raw shrimps").attribute("option", "Drop")
                        .attribute("slot", 5).attribute("id", 317).build(),
                BotAction.builder(ActionType.INTERACT_NPC, "Fishing spot").attribute("option", "Net")
                        .attribute("index", 3).attribute("id", 1518).build()), context.submitted);
    }

    @Test
    void zulrahPraysToMatchEachForm() {
        var script = builtIn("zulrah");
        var context = new TestContext("simulated", null, defaults("zulrah"));
        List<String> prayers = new ArrayList<>();
        // Each Zulrah form id doubles as the tick, so every loop sees a new state.
        for (int id : new int[] {2042, 2043, 2044}) {
            context.state = new GameState(id, true, "me", 90, 99, new WorldPoint(2268, 3070, 0), null, null, null,
                    List.of(new GameNpc(0, id, "Zulrah", 725, 100, -1, -1, false, true,
                            new WorldPoint(2266, 3073, 0), List.of("Attack"))), null);
            script.onLoop(context);
            context.submitted.stream().filter(action -> action.type() == ActionType.PRAYER)
                    .forEach(action -> prayers.add(action.target()));
            // The list is cleared after each form, so each loop's prayers are collected only once.
            context.submitted.clear();
        }
        // The order matches the forms 2042, 2043 and 2044 in turn.
        assertEquals(List.of("Protect from Missiles", "Protect from Melee", "Protect from Magic"), prayers);
    }
}
