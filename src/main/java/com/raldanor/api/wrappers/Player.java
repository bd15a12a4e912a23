package com.raldanor.api.wrappers;

import com.raldanor.api.ScriptContext;
import com.raldanor.core.ActionResult;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.GamePlayer;
import com.raldanor.core.WorldPoint;

import java.util.List;

/**
 * Player snapshot plus optional hitpoint counts kept beside it. The short constructor stores -1
 * for both.
 */
public final class Player implements Interactable, Locatable {
    private final ScriptContext context;
    private final GamePlayer player;
    private final int hitpoints;
    private final int maxHitpoints;

    public Player(ScriptContext context, GamePlayer player) {
        this(context, player, -1, -1);
    }

    public Player(ScriptContext context, GamePlayer player, int hitpoints, int maxHitpoints) {
        this.context = context;
        this.player = player;
        this.hitpoints = hitpoints;
        this.maxHitpoints = maxHitpoints;
    }

    public GamePlayer snapshot() {
        return player;
    }

    @Override
    public String getName() {
        return player.name();
    }

    @Override
    public int getId() {
        return player.id();
    }

    public int getIndex() {
        return player.index();
    }

    public int getCombatLevel() {
        return player.combatLevel();
    }

    public boolean isLocalPlayer() {
        return player.localPlayer();
    }

    @Override
    public List<String> getActions() {
        return player.actions();
    }

    public int getHitpoints() {
        return hitpoints;
    }

    public int getMaxHitpoints() {
        return maxHitpoints;
    }

    /**
     * A non-negative percentage from the snapshot wins. Otherwise it is derived, e.g. 37 of 99
     * gives round(37.37) = 37. An unknown count or a max of zero yields 0, which avoids division
     * by zero.
     */
    public int getHealthPercent() {
        if (player.healthPercent() >= 0) {
            return player.healthPercent();
        }
        if (maxHitpoints <= 0 || hitpoints < 0) {
            return 0;
        }
        return (int) Math.round((hitpoints * 100.0D) / maxHitpoints);
    }

    public int getAnimation() {
        return player.animation();
    }

    public int getGraphicsId() {
        return player.graphicsId();
    }

    public boolean isAnimating() {
        return player.animation() > 0;
    }

    public boolean hasGraphics() {
        return player.graphicsId() >= 0;
    }

    @Override
    public WorldPoint getWorldLocation() {
        return player.location();
    }

    @Override
    public ActionResult interact(String action) {
        BotAction.Builder builder = BotAction.builder(ActionType.INTERACT_PLAYER, getName())
                .attribute("option", action);
        // A negative index or id is left out. GamePlayer.local sets both to -1, so only name and
        // option are sent.
        if (getIndex() >= 0) {
            builder.attribute("index", getIndex());
        }
        if (getId() >= 0) {
            builder.attribute("id", getId());
        }
        return context.submit(builder.build());
    }
}
