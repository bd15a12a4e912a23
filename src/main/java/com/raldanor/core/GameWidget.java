/*
 * Records one client widget as the adapter reads it. The id packs the group and the child, visible
 * is the inverse of hidden, and null text, name and actions become empty.
 */
package com.raldanor.core;

import java.util.List;

/**
 * Text comes before name: item widgets carry only a name and buttons only text.
 */
public record GameWidget(
        int id,
        int groupId,
        int childId,
        int index,
        int type,
        String text,
        String name,
        boolean visible,
        boolean hidden,
        int itemId,
        int itemQuantity,
        List<String> actions
) {
    public GameWidget {
        text = text == null ? "" : text;
        name = name == null ? "" : name;
        actions = List.copyOf(actions == null ? List.of() : actions);
    }
}
