/*
 * Exercises the script API through TestContext: NPC queries over a hand-built state, reads and
 * actions on the simulated adapter's snapshot, picking the API for each server id, and option
 * lookups in ServerOpcodeTable. Actions are not executed; they are checked by reading what the
 * context recorded as submitted.
 */
package com.raldanor.api;

import com.raldanor.api.wrappers.Npc;
import com.raldanor.core.ActionType;
import com.raldanor.core.GameNpc;
import com.raldanor.core.GameState;
import com.raldanor.core.WorldPoint;
import com.raldanor.core.adapter.SimulatedServerAdapter;
import com.raldanor.core.protocol.ServerOpcodeTable;
import com.raldanor.servers.delanor.api.DelanorApi;
import com.raldanor.servers.evolve.api.EvolveApi;
import com.raldanor.servers.roatpkz.api.RoatPkzApi;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import app.ui.ServerApiHolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScriptApiTest {
    /**
     * Every state puts the local player at (3200, 3200, 0); only the NPC list varies between
     * tests.
     */
    private static GameState state(List<GameNpc> npcs) {
        return new GameState(1, true, "me", 50, 99, new WorldPoint(3200, 3200, 0), null, null, null, npcs, null);
    }

    /**
     * Each NPC's id is 100 plus its index and its tile differs only in x, so its distance from the
     * player is x minus 3200.
     */
    private static GameNpc npc(int index, String name, int x, boolean dead, List<String> actions) {
        return new GameNpc(index, 100 + index, name, 10, 100, -1, -1, dead, false,
                new WorldPoint(x, 3200, 0), actions);
    }

    @Test
    void queriesFilterByOptionLifeAndDistanceAndPickTheNearest() {
        // Distances from the player are 8, 3, 1, 5 and 30; NPC 1 offers only Talk-to, NPC 2 is
        // dead and NPC 3 spells its option in lowercase.
        var context = new TestContext("simulated", state(List.of(
                npc(0, "Goblin", 3208, false, List.of("Attack")),
                npc(1, "<col=ffff00>Goblin</col>", 3203, false, List.of("Talk-to")),
                npc(2, "Goblin", 3201, true, List.of("Attack")),
                npc(3, "Goblin", 3205, false, List.of("attack")),
                npc(4, "Goblin", 3230, false, List.of("Attack")))), Map.of());
        var goblins = context.api().npcs().query().withName("goblin");

        // All five match "goblin", so names are compared ignoring case and the tags around NPC 1's
        // name.
        assertEquals(5, goblins.list().size());
        // NPC 1 has no Attack, 2 is dead and 4 is 30 tiles away; of 0 at 8 tiles and 3 at 5, NPC 3
        // is nearest, and its "attack" shows option matching ignores case.
        Npc nearest = goblins.withOption("Attack").alive().within(10).nearestFirst();
        assertEquals(3, nearest.getIndex());
        // list keeps the original order, 0 then 3, rather than sorting by distance.
        assertEquals(List.of(0, 3), goblins.withOption("Attack").alive().within(10).list().stream()
                .map(Npc::getIndex).toList());
        // When nothing matches, nearestFirst gives null rather than throwing.
        assertNull(goblins.withOption("Pickpocket").nearestFirst());

        nearest.interact("Attack");
        var action = context.submitted.get(0);
        assertEquals(ActionType.INTERACT_NPC, action.type());
        // All attributes are strings, so index and id arrive as "3" and "103".
        assertEquals(Map.of("option", "Attack", "index", "3", "id", "103"), action.attributes());
    }

    @Test
    void statePartsAreReadFromTheLiveState() {
        var context = new TestContext("simulated", null, Map.of());
        // The context starts with no state and then gets one snapshot from a simulated adapter for
        // its own profile; the values checked below come from that snapshot.
        context.state = new SimulatedServerAdapter(context.server(), null).snapshot();
        var api = context.api();
        assertEquals(83, api.combat().getHealthPercent());
        assertEquals(24, api.prayer().getPoints());
        assertFalse(api.inventory().isFull());
        assertEquals("Rune scimitar", api.inventory().getItem(1333).getName());
        assertEquals("local-tester", api.players().getLocal().getName());

        api.equipment().equip("Rune scimitar");
        assertEquals(Map.of("option", "Wield", "slot", "1", "id", "1333"), context.submitted.get(0).attributes());
        // Equipping an item that is not held is refused and sends nothing, which is why the walk
        // is the second submitted action.
        assertFalse(api.equipment().equip("Dragon claws").accepted());
        api.pathing().walkToTile(new WorldPoint(1, 2, 0));
        assertEquals(ActionType.WALK, context.submitted.get(1).type());
    }

    @Test
    void serverPicksEachServersApiAndTheDefault() {
        assertInstanceOf(DelanorApi.class, new TestContext("delanor", null, Map.of()).api().server());
        assertInstanceOf(EvolveApi.class, new TestContext("evolve", null, Map.of()).api().server());
        assertInstanceOf(RoatPkzApi.class, new TestContext("roatpkz", null, Map.of()).api().server());
        // An id with no API of its own falls back to DefaultServerApi, which keeps the id and has
        // no opcode table.
        var other = new TestContext("my-server", null, Map.of()).api().server();
        assertInstanceOf(ServerApiHolder.DefaultServerApi.class, other);
        assertEquals("my-server", other.serverId());
        assertTrue(other.opcodeTable().isEmpty());
        assertEquals("delanor", new TestContext("delanor", null, Map.of()).api().server()
                .opcodeTable().orElseThrow().serverId());
    }

    @Test
    void opcodeTableResolvesOptionsByNameAndPosition() {
        // Built with distinct numbers so each lookup below shows which argument answered it.
        var table = new ServerOpcodeTable("test", 3214,
                new int[] {1, 2, 3, 4, 5}, new int[] {6, 7, 8, 9, 10}, new int[] {11, 12, 13, 14, 15},
                new int[] {-1, 22, 23, 24, 25}, 234, new int[] {31, 32, 33, 34, 35},
                40, -1, 447, 847, 53, 582, 511);
        // "use" and "Drop" resolve to their dedicated values 447 and 847 whatever the list holds.
        assertEquals(447, table.itemOpcode(List.of("Use", "Eat"), "use"));
        assertEquals(847, table.itemOpcode(List.of("Drop"), "Drop"));
        // "eat" is the second option once tags and case are ignored, so it takes the second entry,
        // 32, of the sixth array; "3rd" picks the third entry, 33, of the same array without a
        // list.
        assertEquals(32, table.itemOpcode(List.of("Wield", "<col=ff>Eat</col>"), "eat"));
        assertEquals(33, table.itemOpcode(List.of(), "3rd"));
        assertEquals(ServerOpcodeTable.UNSUPPORTED, table.itemOpcode(List.of("Eat"), "Bury"));
        assertEquals(234, table.groundItemOpcode(List.of("Take", "Examine"), "Take"));
        // "light" is the second ground option and gets 22 from the fourth array; an option absent
        // from the list gives UNSUPPORTED.
        assertEquals(22, table.groundItemOpcode(List.of("Take", "Light"), "light"));
        assertEquals(ServerOpcodeTable.UNSUPPORTED, table.groundItemOpcode(List.of("Take"), "Examine"));
    }
}
