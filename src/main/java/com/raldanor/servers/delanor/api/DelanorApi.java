/*
 * Delanor binding of ServerApi for scripts: it reports a fixed server id, returns the shared
 * common API and Delanor's opcode table, and reads three settings from the server profile. The
 * profile is fetched through context.server() on every call; nothing is cached here.
 */
package com.raldanor.servers.delanor.api;

import com.raldanor.api.ScriptContext;
import com.raldanor.api.RaldaNorApi;
import com.raldanor.api.server.ServerApi;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.protocol.ServerOpcodeTable;

import java.util.Optional;

import app.ui.DelanorOpcodes;

public final class DelanorApi implements ServerApi {
    private final ScriptContext context;
    private final RaldaNorApi commonApi;

    public DelanorApi(ScriptContext context, RaldaNorApi commonApi) {
        this.context = context;
        this.commonApi = commonApi;
    }

    @Override
    public String serverId() {
        return "delanor";
    }

    @Override
    public ServerProfile profile() {
        return context.server();
    }

    @Override
    public RaldaNorApi common() {
        return commonApi;
    }

    @Override
    public Optional<ServerOpcodeTable> opcodeTable() {
        // Always present for this server, so callers need no empty-Optional branch.
        return Optional.of(DelanorOpcodes.opcodes);
    }

    public int bridgePort() {
        // Reads bridge.port from the current profile, passing 17617 to intProperty as the default.
        return profile().intProperty("bridge.port", 17617);
    }

    public boolean developerMode() {
        // Both flags use false as the default passed to the profile lookup.
        return profile().getBooleanProperty("client.developerMode", false);
    }

    public boolean serverBeta() {
        return profile().getBooleanProperty("client.serverBeta", false);
    }
}
