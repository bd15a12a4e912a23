/*
 * Gives scripts grouped helpers over one ScriptContext. Each accessor returns a fresh inner object
 * bound to this instance, so the groups hold no state of their own and each call reads
 * context.state() again. A query captures the state once, wraps each raw record in its wrapper and
 * measures distances from that state's location. Actions are built as BotAction values and handed
 * to context.submit, and server() chooses a server-specific API by the profile id.
 */
package com.raldanor.api;

import com.raldanor.api.server.ServerApi;
import com.raldanor.api.wrappers.GameObject;
import com.raldanor.api.wrappers.GroundItem;
import com.raldanor.api.wrappers.Item;
import com.raldanor.api.wrappers.Npc;
import com.raldanor.api.wrappers.Player;
import com.raldanor.api.wrappers.Widget;
import com.raldanor.core.ActionResult;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.GamePlayer;
import com.raldanor.core.GameState;
import com.raldanor.core.WorldPoint;
import com.raldanor.servers.delanor.api.DelanorApi;
import com.raldanor.servers.evolve.api.EvolveApi;
import com.raldanor.servers.roatpkz.api.RoatPkzApi;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import app.ui.ServerApiHolder;

/**
 * The script API. Every call reads the context's current state, and every action goes through
 * context.submit, so the controller's permission check and policy apply.
 */
public final class RaldaNorApi {
    /**
     * Number of inventory slots; isFull compares the count of listed items with it, so 28 items
     * means full.
     */
    public static final int INVENTORY_SIZE = 28;

    private final ScriptContext context;

    public RaldaNorApi(ScriptContext context) {
        this.context = context;
    }

    /**
     * Each call builds a new helper, which holds only the outer reference, so keeping or dropping
     * one costs nothing.
     */
    public Game game() {
        return new Game();
    }

    public Combat combat() {
        return new Combat();
    }

    public Equipment equipment() {
        return new Equipment();
    }

    public Inventory inventory() {
        return new Inventory();
    }

    public Prayer prayer() {
        return new Prayer();
    }

    public Pathing pathing() {
        return new Pathing();
    }

    public Players players() {
        return new Players();
    }

    public Npcs npcs() {
        return new Npcs();
    }

    public GroundItems groundItems() {
        return new GroundItems();
    }

    public Objects objects() {
        return new Objects();
    }

    public Widgets widgets() {
        return new Widgets();
    }

    /**
     * The API of the profile's server, or the default one for a server without its own.
     */
    public ServerApi server() {
        // Matched against the profile id exactly as written, and that id is the folder name, so an
        // id spelled any other way falls through to the default API.
        return switch (context.server().id()) {
            case "delanor" -> new DelanorApi(context, this);
            case "evolve" -> new EvolveApi(context, this);
            case "roatpkz" -> new RoatPkzApi(context, this);
            default -> new ServerApiHolder.DefaultServerApi(context.server(), this);
        };
    }

    private <S, T extends com.raldanor.api.wrappers.Entity> EntityQuery<T> query(
            Function<GameState, List<S>> values, Function<S, T> wrapper) {
        // The state is read once, so the wrapped list and the origin come from the same capture;
        // later state changes do not show in the returned query.
        GameState state = context.state();
        return new EntityQuery<>(values.apply(state).stream().map(wrapper).toList(), state.location());
    }

    public final class Game {
        public boolean isConnected() {
            return context.state().connected();
        }

        public WorldPoint getLocation() {
            return context.state().location();
        }
    }

    public final class Combat {
        /**
         * True while any NPC is interacting with the local player.
         */
        public boolean inCombat() {
            return context.state().npcs().stream().anyMatch(npc -> npc.interactingWithLocalPlayer());
        }

        public int getCurrentHealth() {
            return context.state().hitpoints();
        }

        public int getMaxHealth() {
            return context.state().maxHitpoints();
        }

        /**
         * 0 while the maximum is unknown.
         */
        public int getHealthPercent() {
            GameState state = context.state();
            // Rounds to the nearest percent: 7 of 9 hitpoints gives round(77.8) = 78.
            return state.maxHitpoints() <= 0 ? 0 : (int) Math.round(state.hitpoints() * 100.0D / state.maxHitpoints());
        }
    }

    public final class Equipment {
        /**
         * Wields or wears the first inventory item with one of the names, whichever it offers.
         */
        public ActionResult equip(String... names) {
            // Only the first matching item is used.
            Item item = inventory().query().withName(names).first();
            if (item == null) {
                return ActionResult.rejected("No item to equip: " + Arrays.toString(names));
            }
            // "Wear" is sent whenever "Wield" is not offered, even if the item offers neither; the
            // result is whatever interact returns.
            return item.interact(item.hasAction("Wield") ? "Wield" : "Wear");
        }
    }

    public final class Inventory {
        public EntityQuery<Item> query() {
            return RaldaNorApi.this.query(GameState::inventoryItems, item -> new Item(context, item));
        }

        public Item getItem(int id) {
            return query().first(item -> item.getId() == id);
        }

        public boolean isFull() {
            // Counts listed items, not stack quantities, so one stack of 1000 coins fills one
            // slot.
            return context.state().inventoryItems().size() >= INVENTORY_SIZE;
        }

        public boolean contains(Predicate<Item> predicate) {
            return query().first(predicate) != null;
        }
    }

    public final class Prayer {
        public int getPoints() {
            // Reads the current level under the key PRAYER, giving 0 when the map lacks it, as in
            // an empty state.
            return context.state().skillLevels().getOrDefault("PRAYER", 0);
        }

        public ActionResult enable(String name) {
            return context.submit(BotAction.of(ActionType.PRAYER, name));
        }
    }

    public final class Pathing {
        public int distanceTo(WorldPoint point) {
            return context.state().location().distanceTo(point);
        }

        public ActionResult walkToTile(WorldPoint point) {
            // Sends the point's x, y and plane as attributes of a WALK action; how the action is
            // carried out depends on the adapter that receives it.
            return context.submit(BotAction.builder(ActionType.WALK, "tile")
                    .attribute("x", point.x())
                    .attribute("y", point.y())
                    .attribute("plane", point.plane())
                    .build());
        }
    }

    public final class Players {
        /**
         * The state's local player, or one made from the state's name and location when none is
         * listed.
         */
        public Player getLocal() {
            GameState state = context.state();
            // The first listed player flagged as local wins. The orElse fallback is built on every
            // call, even when a local player is found.
            GamePlayer local = state.players().stream()
                    .filter(GamePlayer::localPlayer)
                    .findFirst()
                    .orElse(GamePlayer.local(state.playerName(), state.location()));
            // Health comes from the state's own counts, not from the player record.
            return new Player(context, local, state.hitpoints(), state.maxHitpoints());
        }
    }

    public final class Npcs {
        public EntityQuery<Npc> query() {
            return RaldaNorApi.this.query(GameState::npcs, npc -> new Npc(context, npc));
        }
    }

    public final class GroundItems {
        public EntityQuery<GroundItem> query() {
            return RaldaNorApi.this.query(GameState::groundItems, item -> new GroundItem(context, item));
        }
    }

    public final class Objects {
        public EntityQuery<GameObject> query() {
            return RaldaNorApi.this.query(GameState::objects, object -> new GameObject(context, object));
        }
    }

    public final class Widgets {
        public EntityQuery<Widget> query() {
            return RaldaNorApi.this.query(GameState::widgets, widget -> new Widget(context, widget));
        }
    }
}
