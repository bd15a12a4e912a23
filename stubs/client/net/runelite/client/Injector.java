// Stands in for the RuneLite client's injector: hands out the client's single instances by type.
package net.runelite.client;

import java.util.Map;

public final class Injector {
    private final Map<Class<?>, Object> instances;

    Injector(Map<Class<?>, Object> instances) {
        this.instances = instances;
    }

    public <T> T getInstance(Class<T> type) {
        // An unlisted type gives null here; Guice builds it or throws instead.
        return type.cast(instances.get(type));
    }
}
