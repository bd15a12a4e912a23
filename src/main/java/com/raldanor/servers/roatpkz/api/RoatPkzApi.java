/*
 * RoatPkz binding of ServerApi for scripts: it reports a fixed server id, returns the shared
 * common API and RoatPkz's opcode table, and derives client settings from the server profile. Each
 * getter fetches the profile again through context.server().
 */
package com.raldanor.servers.roatpkz.api;

import com.raldanor.api.ScriptContext;
import com.raldanor.api.RaldaNorApi;
import com.raldanor.api.server.ServerApi;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.protocol.ServerOpcodeTable;

import java.util.Optional;

import app.ui.RoatPkzOpcodes;

public final class RoatPkzApi implements ServerApi {
    private final ScriptContext context;
    private final RaldaNorApi commonApi;

    public RoatPkzApi(ScriptContext context, RaldaNorApi commonApi) {
        this.context = context;
        this.commonApi = commonApi;
    }

    @Override
    public String serverId() {
        return "roatpkz";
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
        return Optional.of(RoatPkzOpcodes.opcodes);
    }

    public String clientBuild() {
        return profile().property("client.build", "");
    }

    public String protocolHint() {
        // Passes the profile value or the fixed default through unchanged.
        return profile().property("client.protocolHint", "runelite-rsps-317");
    }

    public String swiftFupEndpoint() {
        // Host and port are looked up separately, each with its own default, and joined by a
        // colon, so host "h" with port 443 gives "h:443".
        return profile().property("swiftfup.host", "live-swiftfup.roatpkz.com") + ":"
            + profile().intProperty("swiftfup.port", 443);
    }
}
