package com.raldanor.api.wrappers;

import com.raldanor.api.ScriptContext;
import com.raldanor.core.ActionResult;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.WorldPoint;

import java.util.List;

/**
 * Wraps one ground item as captured. Quantity and location stay fixed until a new snapshot is
 * wrapped.
 */
public final class GroundItem implements Interactable, Locatable {
    private final ScriptContext context;
    private final com.raldanor.core.GroundItem groundItem;

    public GroundItem(ScriptContext context, com.raldanor.core.GroundItem groundItem) {
        this.context = context;
        this.groundItem = groundItem;
    }

    public com.raldanor.core.GroundItem snapshot() {
        return groundItem;
    }

    @Override
    public int getId() {
        return groundItem.id();
    }

    @Override
    public String getName() {
        return groundItem.name();
    }

    public int getQuantity() {
        return groundItem.quantity();
    }

    @Override
    public WorldPoint getWorldLocation() {
        return groundItem.location();
    }

    @Override
    public List<String> getActions() {
        return groundItem.actions();
    }

    @Override
    public ActionResult interact(String action) {
        // Id, option and tile coordinates are always sent. A negative id is sent as it is, unlike
        // Item and Npc, which leave it out.
        return context.submit(BotAction.builder(ActionType.INTERACT_GROUND_ITEM, getName())
                .attribute("id", getId())
                .attribute("option", action)
                .attribute("x", getWorldX())
                .attribute("y", getWorldY())
                .attribute("plane", getPlane())
                .build());
    }
}
