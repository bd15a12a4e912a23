/*
 * Configures AbstractEmbeddedServerAdapter for Evolve with its opcode table and java.awt.Frame as
 * the class argument. Its factory builds a RuneLiteDebugProvider, with false as the third
 * argument, for each loader and client pair.
 */
package app.ui;

import com.raldanor.core.LogSink;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.adapter.AbstractEmbeddedServerAdapter;
import com.raldanor.core.adapter.RuneLiteDebugProvider;

import java.awt.Frame;

/**
 * Evolve's client run inside the main window, with its Frame kept hidden.
 */
public final class EvolveEmbeddedAdapter extends AbstractEmbeddedServerAdapter {
    public EvolveEmbeddedAdapter(ServerProfile profile, LogSink sink) {
        super(profile, sink, EvolveOpcodes.opcodes, Frame.class,
                (loader, client) -> new RuneLiteDebugProvider(loader, client, false));
    }
}
