/*
 * Serves a fixed, hard-coded game world and a static Swing label through the ServerAdapter
 * interface, without starting or contacting any real client. The three lifecycle methods only
 * change the runtime state and log a line. snapshot builds a new GameState on each call from
 * constant data, varying only the snapshot number and the local player's x coordinate. execute
 * logs and accepts every action without changing any state. It is useful wherever code needs a
 * ServerAdapter that behaves the same way each time it is called.
 */
package com.raldanor.core.adapter;

import com.raldanor.core.ActionResult;
import com.raldanor.core.BotAction;
import com.raldanor.core.GameGraphicsObject;
import com.raldanor.core.GameItem;
import com.raldanor.core.GameNpc;
import com.raldanor.core.GameObject;
import com.raldanor.core.GamePlayer;
import com.raldanor.core.GameProjectile;
import com.raldanor.core.GameState;
import com.raldanor.core.GameTile;
import com.raldanor.core.GameWidget;
import com.raldanor.core.GroundItem;
import com.raldanor.core.LogSink;
import com.raldanor.core.ServerAdapter;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.ServerRuntimeState;
import com.raldanor.core.WorldPoint;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import app.ui.Theme;

/**
 * Holds its state in plain fields with no synchronization, so all calls are expected to come from
 * one thread or be ordered by the caller.
 */
public final class SimulatedServerAdapter implements ServerAdapter {
    private final ServerProfile profile;
    private final LogSink sink;
    private final JPanel panel;
    /**
     * Starts as DISCONNECTED; only launchClient, connect and disconnect change it, and none of
     * them checks the state it replaces.
     */
    private ServerRuntimeState state = ServerRuntimeState.DISCONNECTED;
    /**
     * Counts snapshot calls; the first snapshot gets 1, so the value doubles as a snapshot number
     * and drives the position cycle.
     */
    private long snapshotCounter;

    public SimulatedServerAdapter(ServerProfile profile, LogSink sink) {
        this.profile = profile;
        this.sink = sink;
        // Built once here; surface returns this same panel on every call.
        this.panel = new JPanel(new BorderLayout());
        panel.setBackground(Theme.edgeShade);
        panel.setBorder(BorderFactory.createEmptyBorder(32, 32, 32, 32));
        JLabel label = new JLabel("Simulated 317 client surface");
        label.setForeground(Theme.textColor);
        label.setFont(new Font("SansSerif", Font.BOLD, 28));
        panel.add(label, BorderLayout.NORTH);
    }

    @Override public ServerProfile profile() { return profile; }
    @Override public ServerRuntimeState runtimeState() { return state; }
    @Override public JComponent surface() { return panel; }
    /**
     * Sets RUNNING even if the state was already CONNECTED, so calling it after connect moves the
     * state back to RUNNING.
     */
    @Override public void launchClient() { state = ServerRuntimeState.RUNNING; sink.info(profile.id(), "Simulated client started."); }
    @Override public void connect() { state = ServerRuntimeState.CONNECTED; sink.info(profile.id(), "Simulated server connected."); }
    /**
     * Leaves STOPPED rather than DISCONNECTED, so the state never returns to its initial value.
     */
    @Override public void disconnect() { state = ServerRuntimeState.STOPPED; sink.info(profile.id(), "Simulated server stopped."); }

    /**
     * Assembles a base GameState from players, NPC names, item names, NPCs and inventory, then
     * layers on the scene, tiles, graphics objects, projectiles, widgets, skills and varps through
     * the with methods. The returned state's boolean argument is true only while the state is
     * CONNECTED or RUNNING, so a snapshot taken before launchClient or after disconnect reports
     * false with the same world data.
     */
    @Override
    public GameState snapshot() {
        // Incremented before use, so the x coordinate cycles through 3091, 3092, 3090 for counters
        // 1, 2 and 3, then repeats. The state's position and the first GamePlayer use the same
        // expression, so they always match. The five tiles at x 3090 to 3094 cover every x the
        // player can take.
        snapshotCounter++;
        // Values repeat on purpose across sections. The inventory item ids 385 and 8007 recur in
        // the deposit widgets. Coins id 995 with quantity 250 appears as a ground item, a bank
        // widget and a trade widget. The Rock Crab NPC stands on the Bones tile at 3093,3511. The
        // values 82 and 99 given to GameState match the HITPOINTS entries of the first two skill
        // maps. Each widget id packs its group and child as (group << 16) | child, and those two
        // numbers follow as the next arguments, so (5 << 16) | 3 is 327683 with 5 and 3 after it.
        return new GameState(
                snapshotCounter,
                state == ServerRuntimeState.CONNECTED || state == ServerRuntimeState.RUNNING,
                "local-tester",
                82,
                99,
                new WorldPoint(3090 + (int) (snapshotCounter % 3), 3510, 0),
                List.of(
                        new GamePlayer(0, 0, "local-tester", 126, 82, -1, -1, true,
                                new WorldPoint(3090 + (int) (snapshotCounter % 3), 3510, 0), List.of()),
                        new GamePlayer(1, 1, "Mod Archie", 3, -1, -1, -1, false,
                                new WorldPoint(3092, 3510, 0), List.of("Follow", "Trade with")),
                        new GamePlayer(2, 2, "Regular Player", 88, -1, -1, -1, false,
                                new WorldPoint(3105, 3510, 0), List.of("Follow", "Trade with"))),
                List.of("Rock Crab", "Banker", "Guard"),
                List.of("Shark", "Rune scimitar", "Teleport tab"),
                List.of(
                        new GameNpc(0, 1265, "Rock Crab", 13, 100, -1, -1, false, false,
                                new WorldPoint(3093, 3511, 0), List.of("Attack")),
                        new GameNpc(1, 494, "Banker", 0, -1, -1, -1, false, false,
                                new WorldPoint(3090, 3514, 0), List.of("Talk-to")),
                        new GameNpc(2, 9, "Guard", 21, 100, -1, -1, false, false,
                                new WorldPoint(3096, 3510, 0), List.of("Attack", "Talk-to"))),
                List.of(
                        new GameItem(0, 385, "Shark", 1, List.of("Eat")),
                        new GameItem(1, 1333, "Rune scimitar", 1, List.of("Wield", "Wear")),
                        new GameItem(2, 8007, "Teleport tab", 1, List.of("Break"))))
                .withScene(
                        List.of(
                                new GroundItem(995, "Coins", 250, new WorldPoint(3091, 3510, 0), List.of("Take")),
                                new GroundItem(526, "Bones", 1, new WorldPoint(3093, 3511, 0), List.of("Take"))),
                        List.of(
                                new GameObject(2213, "Bank booth", "GAME_OBJECT", new WorldPoint(3090, 3515, 0),
                                        List.of("Bank", "Collect")),
                                new GameObject(409, "Altar", "GAME_OBJECT", new WorldPoint(3094, 3512, 0),
                                        List.of("Pray-at"))))
                .withTiles(List.of(
                        new GameTile(new WorldPoint(3090, 3510, 0), 0),
                        new GameTile(new WorldPoint(3091, 3510, 0), 0),
                        new GameTile(new WorldPoint(3092, 3510, 0), 0),
                        new GameTile(new WorldPoint(3093, 3510, 0), 0),
                        new GameTile(new WorldPoint(3094, 3510, 0), 0)))
                .withGraphicsObjects(List.of(
                        new GameGraphicsObject(100, new WorldPoint(3092, 3510, 0))))
                .withProjectiles(List.of(
                        new GameProjectile(1044, 395776, 449280, 0, 18, 100, 118, 45, 32, 0,
                                new WorldPoint(3092, 3510, 0))))
                .withWidgets(List.of(
                        new GameWidget((1 << 16) | 0, 1, 0, 0, 0, "Bank",
                                "Bank root", true, false, -1, 0, List.of("Close")),
                        new GameWidget((1 << 16) | 1, 1, 1, 1, 4, "Deposit inventory",
                                "", true, false, -1, 0, List.of("Deposit")),
                        new GameWidget((1 << 16) | 2, 1, 2, 2, 5, "", "Coins",
                                true, false, 995, 250, List.of("Withdraw-1", "Withdraw-All")),
                        new GameWidget((1 << 16) | 3, 1, 3, 3, 4, "Item",
                                "", true, false, -1, 0, List.of("Select")),
                        new GameWidget((1 << 16) | 4, 1, 4, 4, 4, "Note",
                                "", true, false, -1, 0, List.of("Select")),
                        new GameWidget((1 << 16) | 5, 1, 5, 5, 4, "Deposit equipment",
                                "", true, false, -1, 0, List.of("Deposit")),
                        new GameWidget((1 << 16) | 6, 1, 6, 6, 4, "Deposit looting bag",
                                "", true, false, -1, 0, List.of("Deposit")),
                        new GameWidget((1 << 16) | 7, 1, 7, 7, 5, "", "Shark",
                                true, false, 385, 1, List.of("Deposit-1", "Deposit-All")),
                        new GameWidget((1 << 16) | 8, 1, 8, 8, 5, "", "Teleport tab",
                                true, false, 8007, 1, List.of("Deposit-1", "Deposit-All")),
                        new GameWidget((2 << 16) | 0, 2, 0, 0, 0, "Teleport",
                                "Teleporter", true, false, -1, 0, List.of("Open")),
                        new GameWidget((2 << 16) | 1, 2, 1, 1, 4, "Training",
                                "", true, false, -1, 0, List.of("Select")),
                        new GameWidget((2 << 16) | 2, 2, 2, 2, 4, "Rock Crabs",
                                "", true, false, -1, 0, List.of("Teleport")),
                        new GameWidget((3 << 16) | 0, 3, 0, 0, 4, "Home Teleport",
                                "", true, false, -1, 0, List.of("Cast")),
                        new GameWidget((3 << 16) | 1, 3, 1, 1, 4, "Last teleport",
                                "", true, false, -1, 0, List.of("Cast")),
                        new GameWidget((4 << 16) | 0, 4, 0, 0, 0, "General Shop",
                                "Shop root", true, false, -1, 0, List.of("Close")),
                        new GameWidget((4 << 16) | 1, 4, 1, 1, 5, "", "Shark",
                                true, false, 385, 100, List.of("Buy 1", "Buy 5", "Buy 10")),
                        new GameWidget((5 << 16) | 0, 5, 0, 0, 0, "Trade",
                                "Trade root", true, false, -1, 0, List.of("Close")),
                        new GameWidget((5 << 16) | 1, 5, 1, 1, 4, "Accept",
                                "", true, false, -1, 0, List.of("Accept")),
                        new GameWidget((5 << 16) | 2, 5, 2, 2, 4, "Decline",
                                "", true, false, -1, 0, List.of("Decline")),
                        new GameWidget((5 << 16) | 3, 5, 3, 3, 5, "", "Coins",
                                true, false, 995, 250, List.of("Remove 1", "Remove All")),
                        new GameWidget((6 << 16) | 0, 6, 0, 0, 0, "Trading Post",
                                "Trading post root", true, false, -1, 0, List.of("Close")),
                        new GameWidget((6 << 16) | 1, 6, 1, 1, 5, "", "Abyssal whip",
                                true, false, 4151, 1, List.of("Buy 1")),
                        new GameWidget((7 << 16) | 0, 7, 0, 0, 4, "Run on 100%",
                                "Run", true, false, -1, 0, List.of("Toggle")),
                        new GameWidget((8 << 16) | 0, 8, 0, 0, 4, "Special Attack on 100%",
                                "Special Attack", true, false, -1, 0, List.of("Toggle")),
                        new GameWidget((8 << 16) | 1, 8, 1, 1, 4, "Accurate",
                                "", true, false, -1, 0, List.of("Select")),
                        new GameWidget((8 << 16) | 2, 8, 2, 2, 4, "Defensive",
                                "", true, false, -1, 0, List.of("Select")),
                        new GameWidget((8 << 16) | 3, 8, 3, 3, 4, "Auto retaliate on",
                                "Auto retaliate", true, false, -1, 0, List.of("Toggle"))))
                .withSkills(
                        Map.of("HITPOINTS", 82, "PRAYER", 24),
                        Map.of("HITPOINTS", 99, "PRAYER", 70),
                        Map.of())
                .withVarps(Map.of(
                        "POISON_STATUS", 2,
                        "SPECIAL_ATTACK_ENERGY", 100,
                        "SPECIAL_ATTACK_ENABLED", 1));
    }

    /**
     * Always accepts and never changes the runtime state or later snapshots, so repeating an
     * action gives the same result.
     */
    @Override
    public ActionResult execute(BotAction action) {
        // Reads type and target from the action before anything else, so a null action fails here
        // with a NullPointerException rather than being accepted.
        sink.info(profile.id(), "Simulated action: " + action.type() + " -> " + action.target());
        return ActionResult.accepted("Simulated " + action.type() + " on " + action.target());
    }
}
