/*
 * Wraps a server profile and the shared RaldaNorApi as a ServerApi whose server id is the
 * profile's id.
 */
package app.ui;

import com.raldanor.api.RaldaNorApi;
import com.raldanor.api.server.ServerApi;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.protocol.ServerOpcodeTable;

import java.util.Optional;

public final class ServerApiHolder {
    public record DefaultServerApi(ServerProfile profile, RaldaNorApi common) implements ServerApi {
        @Override
        public final String serverId() {
            return profile.id();
        }

        @Override
        public final Optional<ServerOpcodeTable> opcodeTable() {
            // No opcode table is supplied, so callers always get an empty Optional from this
            // implementation.
            return Optional.empty();
        }

        @Override
        public final ServerProfile profile() {
            return profile;
        }

        @Override
        public final RaldaNorApi common() {
            return common;
        }
    }
}
