package app.ui;

import com.raldanor.core.LogSink;
import com.raldanor.core.ServerAdapter;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.adapter.Process317Adapter;
import com.raldanor.core.adapter.SimulatedServerAdapter;

public final class AdapterFactory {
    /**
     * Adapter keys are exact, case-sensitive matches. Each call builds a new adapter. An unknown
     * key throws IllegalArgumentException, and a null key throws NullPointerException.
     */
    public static ServerAdapter create(ServerProfile profile, LogSink callbacks) {
        return switch (profile.adapter()) {
            case "delanorEmbedded" -> new DelanorEmbeddedAdapter(profile, callbacks);
            case "delanor317" -> new Delanor317Adapter(profile, callbacks);
            case "evolveEmbedded" -> new FrameVisibilityGuard(profile, callbacks);
            case "roatpkzEmbedded" -> new WindowVisibilityGuard(profile, callbacks);
            case "process317" -> new Process317Adapter(profile, callbacks);
            case "simulated" -> new SimulatedServerAdapter(profile, callbacks);
            default -> throw new IllegalArgumentException("Unknown server adapter: " + profile.adapter());
        };
    }
}
