package com.raldanor.api.wrappers;

import com.raldanor.api.ScriptContext;
import com.raldanor.core.ActionResult;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.WorldPoint;

import java.util.List;

/**
 * Script-facing view over one immutable core snapshot. Nothing refreshes it, and every interaction
 * goes through the context instead of running here.
 */
public final class GameObject implements Interactable, Locatable {
    private final ScriptContext context;
    private final com.raldanor.core.GameObject gameObject;

    public GameObject(ScriptContext context, com.raldanor.core.GameObject gameObject) {
        this.context = context;
        this.gameObject = gameObject;
    }

    public com.raldanor.core.GameObject snapshot() {
        return gameObject;
    }

    @Override
    public int getId() {
        return gameObject.id();
    }

    @Override
    public String getName() {
        return gameObject.name();
    }

    public String getType() {
        return gameObject.type();
    }

    @Override
    public WorldPoint getWorldLocation() {
        return gameObject.location();
    }

    @Override
    public List<String> getActions() {
        return gameObject.actions();
    }

    @Override
    public ActionResult interact(String action) {
        // Id, option and tile coordinates are always attached, even when the id is negative. The
        // coordinate getters are inherited defaults, not members of this class.
        return context.submit(BotAction.builder(ActionType.INTERACT_OBJECT, getName())
                .attribute("id", getId())
                .attribute("option", action)
                .attribute("x", getWorldX())
                .attribute("y", getWorldY())
                .attribute("plane", getPlane())
                .build());
    }
}
