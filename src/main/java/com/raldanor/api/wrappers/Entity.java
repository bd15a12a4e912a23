/*
 * Describes what every wrapped entity offers: an id, a name and its option texts. hasAction
 * searches those texts with Text.equals.
 */
package com.raldanor.api.wrappers;

import com.raldanor.api.util.Text;

import java.util.List;

public interface Entity {
    int getId();

    String getName();

    List<String> getActions();

    /**
     * Case- and tag-insensitive, so "<col=ff0000>Attack" matches "attack".
     */
    default boolean hasAction(String action) {
        return getActions().stream().anyMatch(candidate -> Text.equals(candidate, action));
    }
}
