/*
 * Connects the application to one server's client. launchClient starts the client, connect checks
 * login, snapshot reads the state and execute carries out actions.
 */
package com.raldanor.core;

import javax.swing.JComponent;

/**
 * One server's client: its surface, lifecycle, live state and action channel.
 */
public interface ServerAdapter {
    ServerProfile profile();

    ServerRuntimeState runtimeState();

    JComponent surface();

    void launchClient();

    void connect();

    void disconnect();

    GameState snapshot();

    ActionResult execute(BotAction action);
}
