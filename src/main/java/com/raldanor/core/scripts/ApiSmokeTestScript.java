/*
 * Reads the connection, local player, combat, prayer, inventory, NPC, ground item, object, widget
 * and server parts of the script API on its first loop. It builds one label/value pair per part,
 * logs each pair and asks the context to stop. It keeps no state between loops.
 */
package com.raldanor.core.scripts;

import com.raldanor.api.BotScript;
import com.raldanor.api.RaldaNorApi;
import com.raldanor.api.ScriptContext;
import com.raldanor.api.ScriptLoopResult;
import com.raldanor.api.ScriptManifest;
import com.raldanor.api.server.ServerApi;
import com.raldanor.api.wrappers.Player;
import com.raldanor.core.tracker.TrackerState;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Reads every part of the script API once, logs one line per part and stops itself. It submits no
 * game action.
 */
public final class ApiSmokeTestScript implements BotScript {
    @Override
    public ScriptManifest manifest() {
        return new ScriptManifest(
                "api-smoke-test",
                "API Smoke Test",
                "Checks that the script API answers on the current server, then stops.",
                Set.of("RSPS_317")
        );
    }

    @Override
    public ScriptLoopResult onLoop(ScriptContext context) {
        RaldaNorApi api = context.api();
        // The local player is fetched once and used for its name, location and animation.
        Player local = api.players().getLocal();
        ServerApi server = api.server();
        // TrackerState.Entry serves here only as a label/value pair; the pairs are logged and
        // never submitted.
        List<TrackerState.Entry> parts = new ArrayList<>();
        parts.add(new TrackerState.Entry("Connection",
                "connected=" + api.game().isConnected() + " at " + api.game().getLocation()));
        parts.add(new TrackerState.Entry("Local player",
                local.getName() + " at " + local.getWorldLocation() + ", animation " + local.getAnimation()));
        parts.add(new TrackerState.Entry("Health",
                api.combat().getCurrentHealth() + "/" + api.combat().getMaxHealth()
                        + ", prayer " + api.prayer().getPoints()));
        parts.add(new TrackerState.Entry("Inventory",
                api.inventory().query().list().size() + " items, full=" + api.inventory().isFull()));
        // The counts are list sizes of unfiltered queries.
        parts.add(new TrackerState.Entry("NPCs", api.npcs().query().list().size() + " visible"));
        parts.add(new TrackerState.Entry("Ground items", api.groundItems().query().list().size() + " visible"));
        parts.add(new TrackerState.Entry("Objects", api.objects().query().list().size() + " visible"));
        parts.add(new TrackerState.Entry("Widgets", api.widgets().query().list().size() + " loaded"));
        // Only servers with their own API have an opcode table; the default API has none.
        parts.add(new TrackerState.Entry("Server", server.serverId() + server.opcodeTable()
                .map(table -> ", " + table.all().size() + " opcodes")
                .orElse(", no opcode table")));

        // Each part becomes one log line "label: value", such as "NPCs: 4 visible".
        for (int i = 0; i < parts.size(); i++) {
            context.log(parts.get(i).label() + ": " + parts.get(i).value());
        }
        // The stop is requested in the same loop that gathered the data, so each run logs the
        // parts once.
        context.requestStop("Smoke test complete");
        return ScriptLoopResult.afterMillis(1000L);
    }
}
