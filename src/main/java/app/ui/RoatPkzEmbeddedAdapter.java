/*
 * Sets up the shared embedded-client adapter for this server. It passes this server's opcode
 * table, accepts any Window as the client window, and builds a RuneLiteDebugProvider with false as
 * its last argument.
 */
package app.ui;

import com.raldanor.core.LogSink;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.adapter.AbstractEmbeddedServerAdapter;
import com.raldanor.core.adapter.RuneLiteDebugProvider;

import java.awt.Window;

/**
 * RoatPkz's client run inside the main window, with whatever Window holds it kept hidden.
 */
public final class RoatPkzEmbeddedAdapter extends AbstractEmbeddedServerAdapter {
    public RoatPkzEmbeddedAdapter(ServerProfile profile, LogSink sink) {
        super(profile, sink, RoatPkzOpcodes.opcodes, Window.class,
                (loader, client) -> new RuneLiteDebugProvider(loader, client, false));
    }
}
