/*
 * Maps a server profile's adapter key to a new ServerAdapter bound to that profile and log sink.
 * Each call builds a fresh instance, and keys are matched exactly, including case.
 */
package app.ui;

import com.raldanor.core.LogSink;
import com.raldanor.core.ServerAdapter;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.adapter.Process317Adapter;
import com.raldanor.core.adapter.SimulatedServerAdapter;

public final class AdapterFactory {
    public static ServerAdapter create(ServerProfile profile, LogSink sink) {
        return switch (profile.adapter()) {
            case "delanorEmbedded" -> new DelanorEmbeddedAdapter(profile, sink);
            case "delanor317" -> new Delanor317Adapter(profile, sink);
            case "evolveEmbedded" -> new EvolveEmbeddedAdapter(profile, sink);
            case "roatpkzEmbedded" -> new RoatPkzEmbeddedAdapter(profile, sink);
            case "process317" -> new Process317Adapter(profile, sink);
            case "simulated" -> new SimulatedServerAdapter(profile, sink);
            // An unrecognized key, such as "Simulated" with a capital letter, fails here instead
            // of falling back to a default adapter.
            default -> throw new IllegalArgumentException("Unknown server adapter: " + profile.adapter());
        };
    }
}
