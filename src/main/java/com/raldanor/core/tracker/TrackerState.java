/*
 * Immutable snapshot of a tracker: an enabled flag, a trimmed title, an unmodifiable list of
 * label/value entries and a creation timestamp. fromAction builds one from a BotAction's target
 * and attribute map, disabled() gives an empty switched-off state, and rows() flattens the entries
 * into a two-column array for tabular display.
 */
package com.raldanor.core.tracker;

import com.raldanor.core.BotAction;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public record TrackerState(boolean enabled, String title, List<Entry> entries, long updatedMillis) {
    public TrackerState {
        title = title == null ? "" : title.trim();
        // List.copyOf stores an unmodifiable copy detached from the caller's list, and it throws
        // if any element is null.
        entries = List.copyOf(entries == null ? List.of() : entries);
    }

    public static TrackerState disabled() {
        return new TrackerState(false, "", List.of(), Instant.now().toEpochMilli());
    }

    public static TrackerState fromAction(BotAction action) {
        Map<String, String> attributes = action.attributes();
        String enabledValue = attributes.get("enabled");
        // A missing "enabled" attribute means on; any other value than "true" in any case means
        // off, so "yes" gives false.
        boolean enabled = enabledValue == null ? true : Boolean.parseBoolean(enabledValue);
        String target = action.target() == null ? "" : action.target().trim();
        // These keywords override the attribute, so target "OFF" with enabled=true still yields a
        // disabled state.
        if (target.equalsIgnoreCase("off") || target.equalsIgnoreCase("clear") || target.equalsIgnoreCase("none")) {
            enabled = false;
        }

        // The title falls back to the target text, which is already trimmed.
        String title = attributes.getOrDefault("title", target);
        int rows = parseCount(attributes, "count");
        List<Entry> entries = new ArrayList<>();
        // With count=3 and only label.0 and label.2 set, two entries result; a blank label drops
        // its row rather than keeping an empty one.
        for (int i = 0; i < rows; i++) {
            String label = attributes.getOrDefault("label." + i, "").trim();
            String value = attributes.getOrDefault("value." + i, "").trim();
            if (!label.isBlank()) {
                entries.add(new Entry(label, value));
            }
        }

        return new TrackerState(enabled, title, entries, Instant.now().toEpochMilli());
    }

    /**
     * Row i holds the label at index 0 and the value at index 1; no entries gives a zero-length
     * array.
     */
    public String[][] rows() {
        String[][] rows = new String[entries.size()][2];
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            rows[i][0] = entry.label();
            rows[i][1] = entry.value();
        }
        return rows;
    }

    /**
     * An absent or non-numeric count yields 0, and a negative count also gives no entries because
     * the loop never runs.
     */
    private static int parseCount(Map<String, String> attributes, String key) {
        String value = attributes.get(key);
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Null parts become empty strings, so rows() never holds a null cell.
     */
    public record Entry(String label, String value) {
        public Entry {
            label = label == null ? "" : label.trim();
            value = value == null ? "" : value.trim();
        }
    }
}
