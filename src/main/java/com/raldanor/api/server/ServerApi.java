/*
 * Lets a server's API give its id, its profile and an optional opcode table, and reach the common
 * API through common().
 */
package com.raldanor.api.server;

import com.raldanor.api.RaldaNorApi;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.protocol.ServerOpcodeTable;

import java.util.Optional;

/**
 * Server-specific API beside the common one.
 */
public interface ServerApi {
    String serverId();

    Optional<ServerOpcodeTable> opcodeTable();

    ServerProfile profile();

    RaldaNorApi common();
}
