/*
 * Supplies AbstractEmbeddedServerAdapter with the profile, the log sink, Delanor's opcode table,
 * JFrame.class and a DelanorDebugProvider factory. All behaviour comes from the base class.
 */
package app.ui;

import com.raldanor.core.LogSink;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.adapter.AbstractEmbeddedServerAdapter;

import javax.swing.JFrame;

/**
 * Delanor's client run inside the main window: Delanor's opcodes and debug provider, its JFrame
 * kept hidden.
 */
public final class DelanorEmbeddedAdapter extends AbstractEmbeddedServerAdapter {
    public DelanorEmbeddedAdapter(ServerProfile profile, LogSink sink) {
        super(profile, sink, DelanorOpcodes.opcodes, JFrame.class, DelanorDebugProvider::new);
    }
}
