/*
 * Adds acting to an entity. Every overload ends in interact(String), which implementations supply,
 * so option positions and ActionOption values are first turned into option text.
 */
package com.raldanor.api.wrappers;

import com.raldanor.api.ActionOption;
import com.raldanor.api.util.Text;
import com.raldanor.core.ActionResult;

public interface Interactable extends Entity {
    ActionResult interact(String action);

    default ActionResult interact(ActionOption option) {
        if (option == null) {
            return ActionResult.rejected("Action option is required for " + getName());
        }
        return interact(option.actionName());
    }

    /**
     * 1-based: option 1 is the first of getActions(). A position outside the list is rejected.
     */
    default ActionResult interact(int option) {
        if (option < 1 || option > getActions().size()) {
            return ActionResult.rejected("No option " + option + " for " + getName());
        }
        // Example: with actions [Talk-to, Attack], option 2 sends "Attack".
        return interact(getActions().get(option - 1));
    }

    /**
     * The 1-based position of the action in getActions(), or 0 when it is not offered.
     */
    default int getOptionIndex(String action) {
        for (int i = 0; i < getActions().size(); i++) {
            // Uses Text.equals, so tags and case are ignored; when an option appears twice, the
            // first position is returned.
            if (Text.equals(getActions().get(i), action)) {
                return i + 1;
            }
        }
        return 0;
    }
}
