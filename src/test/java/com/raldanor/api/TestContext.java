/*
 * Stands in for a running script's host: it reports a fixed profile for the given server id and
 * whatever state the test assigns, and it accepts every submitted action. Tests read submitted,
 * logs and stopReason afterwards to see what the script API did.
 */
package com.raldanor.api;

import com.raldanor.core.ActionResult;
import com.raldanor.core.BotAction;
import com.raldanor.core.GameState;
import com.raldanor.core.ServerProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A script context over a state the test sets; it records what is submitted, logged and stopped.
 */
public final class TestContext implements ScriptContext {
    public final List<BotAction> submitted = new ArrayList<>();
    public final List<String> logs = new ArrayList<>();
    public GameState state;
    public String stopReason = "";
    private final ServerProfile server;
    private final ScriptConfig config;
    /**
     * Built during field initialisation, before the constructor assigns server and config, so
     * anything RaldaNorApi's constructor read back from this context would still be null.
     */
    private final RaldaNorApi api = new RaldaNorApi(this);

    public TestContext(String serverId, GameState state, Map<String, String> config) {
        // The server id is used as both id and display name; the adapter, protocol, revision, host
        // and port are fixed.
        this.server = new ServerProfile(serverId, serverId, "simulated", com.raldanor.core.ServerProtocol.RSPS_317,
                317, "localhost", 43594, Set.of(), Map.of());
        this.state = state;
        this.config = new ScriptConfig(config);
    }

    @Override public ServerProfile server() { return server; }
    @Override public GameState state() { return state; }
    @Override public RaldaNorApi api() { return api; }
    @Override public ScriptConfig config() { return config; }
    /**
     * Every action is recorded in order and answered as accepted, so refusals seen in tests come
     * from the API's own checks.
     */
    @Override public ActionResult submit(BotAction action) {
        submitted.add(action);
        return ActionResult.accepted("ok");
    }
    @Override public void log(String message) { logs.add(message); }
    @Override public void requestStop(String reason) { stopReason = reason; }
    /**
     * A stop counts as requested only once a non-blank reason is set; the initial "" means not
     * stopped, and a blank reason does not count.
     */
    @Override public boolean stopRequested() { return !stopReason.isBlank(); }
}
