package com.raldanor.api.wrappers;

import com.raldanor.api.ScriptContext;
import com.raldanor.core.ActionResult;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.GameNpc;
import com.raldanor.core.WorldPoint;

import java.util.List;

/**
 * View over one NPC snapshot. Health, animation and dead state reflect capture time only.
 */
public final class Npc implements Interactable, Locatable {
    private final ScriptContext context;
    private final GameNpc npc;

    public Npc(ScriptContext context, GameNpc npc) {
        this.context = context;
        this.npc = npc;
    }

    public GameNpc snapshot() {
        return npc;
    }

    @Override
    public int getId() {
        return npc.id();
    }

    public int getIndex() {
        return npc.index();
    }

    @Override
    public String getName() {
        return npc.name();
    }

    @Override
    public List<String> getActions() {
        return npc.actions();
    }

    public int getCombatLevel() {
        return npc.combatLevel();
    }

    public int getHealthPercentage() {
        return npc.healthPercent();
    }

    public int getAnimation() {
        return npc.animation();
    }

    public int getGraphicsId() {
        return npc.graphicsId();
    }

    /**
     * Only a positive animation counts, so both -1 (the GameNpc.named default) and 0 read as not
     * animating.
     */
    public boolean isAnimating() {
        return npc.animation() > 0;
    }

    /**
     * A graphics id of 0 counts as present; only negative values mean none.
     */
    public boolean hasGraphics() {
        return npc.graphicsId() >= 0;
    }

    public boolean isDead() {
        return npc.dead();
    }

    public boolean isInteractingWithLocalPlayer() {
        return npc.interactingWithLocalPlayer();
    }

    @Override
    public WorldPoint getWorldLocation() {
        return npc.location();
    }

    @Override
    public ActionResult interact(String action) {
        BotAction.Builder builder = BotAction.builder(ActionType.INTERACT_NPC, getName())
                .attribute("option", action);
        // Index and id are attached only when non-negative. A GameNpc.named snapshot has id -1, so
        // only its index is sent.
        if (getIndex() >= 0) {
            builder.attribute("index", getIndex());
        }
        if (getId() >= 0) {
            builder.attribute("id", getId());
        }
        return context.submit(builder.build());
    }

    @Override
    public String toString() {
        return "Npc[index=" + getIndex() + ", id=" + getId() + ", name=" + getName() + "]";
    }
}
