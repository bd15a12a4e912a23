/*
 * Records what changed between consecutive game states. Each onLoop compares the current state
 * with the one kept from the previous pass for location, inventory slots, hitpoints and which NPCs
 * are interacting with the local player. Every change is logged with the current tick and appended
 * to a bounded queue of tracker entries. When at least one change happened, the whole queue is
 * submitted as a TRACKER action. onStart must run before onLoop, because it seeds previous and
 * clears the queue, and each loop replaces previous with the current state at its end.
 */
package com.raldanor.core.scripts;

import com.raldanor.api.BotScript;
import com.raldanor.api.ScriptContext;
import com.raldanor.api.ScriptLoopResult;
import com.raldanor.api.ScriptManifest;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.GameItem;
import com.raldanor.core.GameNpc;
import com.raldanor.core.GameState;
import com.raldanor.core.WorldPoint;
import com.raldanor.core.tracker.TrackerState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static com.raldanor.core.scripts.MonsterKillerScript.getConfigInt;

/**
 * Compares each new state with the one before and logs every change as a line with the tick. The
 * latest lines are shown as a tracker. It submits no game action.
 */
public final class ActionRecorderScript implements BotScript {
    /**
     * Null until onStart reads the first state.
     */
    private GameState previous;
    /**
     * Holds the oldest line first and is trimmed to maxEntries on every loop, so it keeps the
     * latest lines across loops.
     */
    private final Deque<TrackerState.Entry> entries = new ArrayDeque<>();

    @Override
    public ScriptManifest manifest() {
        return new ScriptManifest(
                "action-recorder",
                "Action Recorder",
                "Records movement, inventory, hitpoint and NPC interaction changes while you play.",
                Set.of("RSPS_317")
        );
    }

    @Override
    public Map<String, String> defaultConfig() {
        Map<String, String> values = new LinkedHashMap<>();
        // onLoop raises pollMillis below 150 to 150 and maxEntries below 1 to 1.
        values.put("pollMillis", "600");
        values.put("maxEntries", "10");
        return values;
    }

    @Override
    public void onStart(ScriptContext context) {
        // Seeding the baseline here means the first loop reports only what changed since start,
        // not the whole starting state.
        previous = context.state();
        entries.clear();
        context.log("Action recorder started at tick " + previous.tick() + ".");
    }

    @Override
    public ScriptLoopResult onLoop(ScriptContext context) {
        GameState current = context.state();
        List<String> changes = new ArrayList<>();

        if (!current.location().equals(previous.location())) {
            WorldPoint to = current.location();
            changes.add("moved to " + to.x() + ", " + to.y() + ", " + to.plane());
        }

        Map<Integer, GameItem> before = bySlot(previous.inventoryItems());
        Map<Integer, GameItem> after = bySlot(current.inventoryItems());
        // The union of slot numbers from both states is visited in ascending order, so a slot
        // filled in only one of the states is still compared.
        Set<Integer> slots = new TreeSet<>(before.keySet());
        slots.addAll(after.keySet());
        for (int slot : slots) {
            GameItem was = before.get(slot);
            GameItem now = after.get(slot);
            // A null now means the slot exists only in before, so was is non-null here; for
            // example, Lobster x1 in slot 3 disappearing logs "inventory slot 3 emptied (was
            // Lobster x1)".
            if (now == null) {
                changes.add("inventory slot " + slot + " emptied (was " + was.name() + " x" + was.quantity() + ")");
            } else if (was == null || was.id() != now.id() || !was.name().equals(now.name()) || was.quantity() != now.quantity()) {
                changes.add("inventory slot " + slot + " now " + now.name() + " x" + now.quantity());
            }
        }

        if (current.hitpoints() != previous.hitpoints()) {
            changes.add("hitpoints " + previous.hitpoints() + " -> " + current.hitpoints());
        }

        // Comparing the two label sets in both directions yields the NPCs that started and those
        // that stopped.
        Set<String> wasInteracting = interacting(previous);
        Set<String> isInteracting = interacting(current);
        for (String npc : isInteracting) {
            if (!wasInteracting.contains(npc)) changes.add(npc + " started interacting with you");
        }
        for (String npc : wasInteracting) {
            if (!isInteracting.contains(npc)) changes.add(npc + " stopped interacting with you");
        }

        // maxEntries is read on every loop, so a changed config takes effect on the next pass.
        int maxEntries = Math.max(1, getConfigInt(context, "maxEntries", 10));
        for (String change : changes) {
            context.log("tick " + current.tick() + ": " + change);
            entries.addLast(new TrackerState.Entry("tick " + current.tick(), change));
        }
        // Trimming runs after appending, so if a loop brings more changes than maxEntries, only
        // its last ones stay; with maxEntries 10, a queue of 9 plus 3 changes reaches 12 and loses
        // its two oldest lines.
        while (entries.size() > maxEntries) {
            entries.removeFirst();
        }
        // The tracker is resubmitted only when something changed.
        if (!changes.isEmpty()) {
            BotAction.Builder tracker = BotAction.builder(ActionType.TRACKER, "Action Recorder")
                    .attribute("title", "Action Recorder")
                    .attribute("count", entries.size());
            // Pairs are numbered label.0/value.0 upward in queue order, oldest first, and count
            // tells how many pairs there are.
            int i = 0;
            for (TrackerState.Entry entry : entries) {
                tracker.attribute("label." + i, entry.label()).attribute("value." + i, entry.value());
                i++;
            }
            context.submit(tracker.build());
        }

        // previous is replaced only after all comparisons, so the next loop compares against this
        // state.
        previous = current;
        return ScriptLoopResult.afterMillis(Math.max(150, getConfigInt(context, "pollMillis", 600)));
    }

    /**
     * If two items report the same slot, the later one in the list wins.
     */
    private static Map<Integer, GameItem> bySlot(List<GameItem> items) {
        Map<Integer, GameItem> slots = new HashMap<>();
        for (GameItem item : items) {
            slots.put(item.slot(), item);
        }
        return slots;
    }

    /**
     * The index keeps two NPCs of the same name apart.
     */
    private static Set<String> interacting(GameState state) {
        // Only NPCs interacting with the local player are kept, each labelled like "Goblin (index
        // 12)".
        Set<String> npcs = new HashSet<>();
        for (GameNpc npc : state.npcs()) {
            if (npc.interactingWithLocalPlayer()) {
                npcs.add(npc.name() + " (index " + npc.index() + ")");
            }
        }
        return npcs;
    }
}
