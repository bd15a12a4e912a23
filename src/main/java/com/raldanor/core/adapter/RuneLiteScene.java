/*
 * Reads one plane of a RuneLite client's scene through reflective calls and turns each loaded
 * tile's contents into Entry records, one per ground item or object. read walks the tile grid and
 * passes each object slot to addObject, which looks up the object definition on the client for its
 * name and actions. Ground items get their name from the item definition and always get the fixed
 * Take action list. Each Entry keeps the raw tile object next to its id, name, quantity and world
 * location. The class has only static methods and is never instantiated.
 */
package com.raldanor.core.adapter;

import static com.raldanor.core.adapter.AbstractEmbeddedServerAdapter.actions;
import static com.raldanor.core.adapter.AbstractEmbeddedServerAdapter.call;
import static com.raldanor.core.adapter.AbstractEmbeddedServerAdapter.intOf;
import static com.raldanor.core.adapter.AbstractEmbeddedServerAdapter.worldPoint;

import com.raldanor.core.WorldPoint;
import com.raldanor.core.debug.DebugOverlayType;

import java.util.ArrayList;
import java.util.List;

/**
 * The ground items and objects on one plane of a running RuneLite client's scene, read by
 * reflection. The adapter's game state and the debug overlay both read the scene through it.
 */
final class RuneLiteScene {
    /**
     * A 317 client offers Take as a ground item's third option, the table's Take opcode.
     */
    private static final List<String> GROUND_ITEM_ACTIONS = List.of("", "", "Take", "", "");

    private RuneLiteScene() {
    }

    /**
     * One thing on a tile: type is the debug overlay type that draws it and kind the object's kind
     * (GROUND_ITEM for a ground item).
     */
    record Entry(
            DebugOverlayType type,
            String kind,
            Object tile,
            int id,
            String name,
            int quantity,
            WorldPoint location,
            List<String> actions
    ) {
    }

    /**
     * Tile by tile; a tile holds ground items, game objects, then its wall, decoration and ground
     * object. Tiles that aren't loaded are null and skipped.
     */
    static List<Entry> read(Object client, int plane) throws ReflectiveOperationException {
        List<Entry> entries = new ArrayList<>();
        // The tiles array is indexed by plane first, and each plane is an array of columns of
        // tiles, so plane must be a valid index or the array access throws.
        for (Object[] column : ((Object[][][]) call(call(client, "getScene"), "getTiles"))[plane]) {
            for (Object tile : column) {
                if (tile == null) {
                    continue;
                }
                // The location is read once per tile and shared by every entry on that tile.
                WorldPoint location = worldPoint(call(tile, "getWorldLocation"));
                List<?> items = (List<?>) call(tile, "getGroundItems");
                // A null ground item list is treated as empty, so a tile without items adds
                // nothing here.
                for (Object item : items == null ? List.of() : items) {
                    int id = intOf(item, "getId");
                    // Ground items take their name from the item definition and always carry
                    // GROUND_ITEM_ACTIONS, while objects take their actions from their own
                    // definition.
                    entries.add(new Entry(DebugOverlayType.GROUND_ITEMS, "GROUND_ITEM", tile, id,
                            (String) call(call(client, "getItemDefinition", id), "getName"),
                            intOf(item, "getQuantity"), location, GROUND_ITEM_ACTIONS));
                }
                // Every slot of the array goes to addObject, which drops the empty ones.
                for (Object object : (Object[]) call(tile, "getGameObjects")) {
                    addObject(entries, client, DebugOverlayType.GAME_OBJECTS, "GAME_OBJECT", tile, location, object);
                }
                // Wall, decoration and ground object are single slots per tile, each possibly
                // null, and are added in that fixed order after the game objects.
                addObject(entries, client, DebugOverlayType.WALLS, "WALL_OBJECT", tile, location,
                        call(tile, "getWallObject"));
                addObject(entries, client, DebugOverlayType.DECORATIONS, "DECORATIVE_OBJECT", tile, location,
                        call(tile, "getDecorativeObject"));
                addObject(entries, client, DebugOverlayType.GROUND_OBJECTS, "GROUND_OBJECT", tile, location,
                        call(tile, "getGroundObject"));
            }
        }
        // Entries come out column by column, tile by tile, and within a tile in the order above.
        return entries;
    }

    /**
     * A null object is an empty slot. An object without a definition has no name and no actions.
     */
    private static void addObject(
            List<Entry> entries,
            Object client,
            DebugOverlayType type,
            String kind,
            Object tile,
            WorldPoint location,
            Object object
    ) throws ReflectiveOperationException {
        if (object == null) {
            return;
        }
        // Objects have no stack size, so their quantity is always 1.
        int id = intOf(object, "getId");
        Object definition = call(client, "getObjectDefinition", id);
        // A missing definition gives an empty name, and actions receives null in place of the
        // definition's action array.
        entries.add(new Entry(type, kind, tile, id, definition == null ? "" : (String) call(definition, "getName"), 1,
                location, actions(definition == null ? null : call(definition, "getActions"))));
    }
}
