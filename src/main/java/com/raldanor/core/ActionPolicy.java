package com.raldanor.core;

import java.util.Locale;
import java.util.Set;

/**
 * Only MENU_ACTION requests are screened. Every other action type is accepted unchecked.
 */
public final class ActionPolicy {
    private static final Set<String> BLOCKED_TERMS = Set.of(
            "drop",
            "duel",
            "stake",
            "trade",
            "gamble",
            "market",
            "exchange"
    );

    public ActionResult validate(BotAction action) {
        if (action.type() != ActionType.MENU_ACTION) {
            return ActionResult.accepted("Action allowed");
        }

        // Lowercase substring test over type, target and the map's text. A target containing
        // "Exchange" is blocked too.
        String combined = (action.type() + " " + action.target() + " " + action.attributes()).toLowerCase(Locale.ROOT);
        for (String blocked : BLOCKED_TERMS) {
            if (combined.contains(blocked)) {
                return ActionResult.rejected("Blocked high-risk action term: " + blocked);
            }
        }

        return ActionResult.accepted("Action allowed");
    }
}
