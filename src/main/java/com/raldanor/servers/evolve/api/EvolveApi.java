/*
 * Evolve binding of ServerApi for scripts: it reports a fixed server id, returns the shared common
 * API and Evolve's opcode table, and reads a version and two host settings from the server
 * profile. The profile is fetched through context.server() on every call, so each getter reads it
 * afresh.
 */
package com.raldanor.servers.evolve.api;

import com.raldanor.api.ScriptContext;
import com.raldanor.api.RaldaNorApi;
import com.raldanor.api.server.ServerApi;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.protocol.ServerOpcodeTable;

import java.util.Optional;

import app.ui.EvolveOpcodes;

public final class EvolveApi implements ServerApi {
    private final ScriptContext context;
    private final RaldaNorApi commonApi;

    public EvolveApi(ScriptContext context, RaldaNorApi commonApi) {
        this.context = context;
        this.commonApi = commonApi;
    }

    @Override
    public String serverId() {
        return "evolve";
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
        return Optional.of(EvolveOpcodes.opcodes);
    }

    public int serverVersion() {
        // Reads client.serverVersion, passing 2 to intProperty as the default.
        return profile().intProperty("client.serverVersion", 2);
    }

    public String alternateHost() {
        // Both host lookups pass an empty string as their default rather than null.
        return profile().property("client.alternateHost", "");
    }

    public String legacyHost() {
        return profile().property("client.legacyHost", "");
    }
}
