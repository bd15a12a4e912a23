/*
 * Gives a running script one handle on everything it may use. RaldaNorApi wraps this handle: it
 * reads state() on each call and sends actions through submit.
 */
package com.raldanor.api;

import com.raldanor.core.ActionResult;
import com.raldanor.core.BotAction;
import com.raldanor.core.GameState;
import com.raldanor.core.ServerProfile;

/**
 * What a running script sees: its server, the live state, its settings and the action channel.
 */
public interface ScriptContext {
    ServerProfile server();

    GameState state();

    RaldaNorApi api();

    ScriptConfig config();

    ActionResult submit(BotAction action);

    void log(String message);

    void requestStop(String reason);

    boolean stopRequested();
}
