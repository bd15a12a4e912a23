/*
 * Holds a script's string settings, with typed getters that fall back when a key is absent.
 */
package com.raldanor.api;

import java.util.Map;

/**
 * A script's settings as strings. Missing keys give the fallback.
 */
public record ScriptConfig(Map<String, String> values) {
    public ScriptConfig {
        // Copied, so a config cannot change after creation; Map.copyOf rejects null keys or
        // values.
        values = Map.copyOf(values == null ? Map.of() : values);
    }

    public String get(String key, String fallback) {
        return values.getOrDefault(key, fallback);
    }

    /**
     * A value that is not a number throws NumberFormatException; scripts catch it and fall back.
     */
    public int getInt(String key, int fallback) {
        String value = values.get(key);
        // The value is trimmed first, so " 5 " reads as 5.
        return value == null ? fallback : Integer.parseInt(value.trim());
    }

    public boolean getBoolean(String key, boolean fallback) {
        String value = values.get(key);
        // A blank value counts as missing; only "true", in any case, gives true, so "yes" reads as
        // false.
        return value == null || value.isBlank() ? fallback : Boolean.parseBoolean(value.trim());
    }
}
