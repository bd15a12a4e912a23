/*
 * Compares game text loosely. normalize removes differences in markup, spacing and case, and
 * equals compares the two normalized strings, so null equals the empty string.
 */
package com.raldanor.api.util;

import java.util.Locale;

public final class Text {
    private Text() {
    }

    /**
     * Drops tags such as &lt;col=ff0000&gt;, folds non-breaking spaces and runs of white space into
     * one space, trims and lower-cases. Null gives "".
     */
    public static String normalize(String value) {
        if (value == null) {
            return "";
        }
        return value.replaceAll("<[^>]*>", "")
                .replace('\u00a0', ' ')
                .replaceAll("\\s+", " ")
                .trim()
                .toLowerCase(Locale.ROOT);
    }

    public static boolean equals(String first, String second) {
        return normalize(first).equals(normalize(second));
    }
}
