/*
 * Specializes the inherited debug provider by preferring direct projection and direct text
 * lookups, and by supplying two fixed inventory container ids as a new array on each call.
 */
package app.ui;

import com.raldanor.core.adapter.RuneLiteDebugProvider;

public final class DelanorDebugProvider extends RuneLiteDebugProvider {
    public DelanorDebugProvider(ClassLoader loader, Object client) throws ClassNotFoundException {
        super(loader, client, true);
    }

    @Override
    public final boolean useDirectProjectionFirst() {
        return true;
    }

    @Override
    public final boolean useDirectTextFirst() {
        return true;
    }

    @Override
    public final int[] inventoryContainerFallbackIds() {
        return new int[] {93, 3214};
    }
}
