package com.raldanor.core;

import java.util.LinkedHashMap;
import java.util.Map;

public record BotAction(
        ActionType type,
        String target,
        Map<String, String> attributes
) {
    public BotAction {
        // Map.copyOf makes the map immutable, drops the builder's insertion order, and throws on a
        // null map, key or value.
        attributes = Map.copyOf(attributes);
    }

    public static BotAction of(ActionType type, String target) {
        return new BotAction(type, target, Map.of());
    }

    public static Builder builder(ActionType type, String target) {
        return new Builder(type, target);
    }

    public static final class Builder {
        private final ActionType type;
        private final String target;
        private final Map<String, String> attributes = new LinkedHashMap<>();

        Builder(ActionType type, String target) {
            this.type = type;
            this.target = target;
        }

        public Builder attribute(String key, Object value) {
            // String.valueOf turns null into "null", so the copy never fails here. A repeated key
            // keeps its last value.
            attributes.put(key, String.valueOf(value));
            return this;
        }

        public BotAction build() {
            return new BotAction(type, target, attributes);
        }
    }
}
