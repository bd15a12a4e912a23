/*
 * Carries everything scripts read about one moment of the game, as a record. The short constructor
 * fills only the core fields and leaves scene, widget, skill and varp data empty. Producers then
 * add those through the with* methods, each of which copies every other component into a new
 * record. The compact constructor runs on every copy, so every component is normalized again and
 * none is ever null.
 */
package com.raldanor.core;

import java.util.List;
import java.util.Map;

/**
 * One immutable capture of the game. Null lists and maps become empty and a null location
 * WorldPoint.ZERO; the rest are copied, so later changes to the caller's collections do not show.
 */
public record GameState(
        long tick,
        boolean connected,
        String playerName,
        int hitpoints,
        int maxHitpoints,
        WorldPoint location,
        List<GamePlayer> players,
        List<String> npcNames,
        List<String> inventoryNames,
        List<GameNpc> npcs,
        List<GameItem> inventoryItems,
        List<GroundItem> groundItems,
        List<GameObject> objects,
        List<GameTile> tiles,
        List<GameGraphicsObject> graphicsObjects,
        List<GameProjectile> projectiles,
        List<GameWidget> widgets,
        Map<String, Integer> skillLevels,
        Map<String, Integer> skillMaxLevels,
        Map<String, Integer> skillExperience,
        Map<String, Integer> varps
) {
    /**
     * Takes the first eleven components; the other ten are passed as null and become empty
     * collections in the compact constructor.
     */
    public GameState(long tick, boolean connected, String playerName, int hitpoints, int maxHitpoints,
                     WorldPoint location, List<GamePlayer> players, List<String> npcNames,
                     List<String> inventoryNames, List<GameNpc> npcs, List<GameItem> inventoryItems) {
        this(tick, connected, playerName, hitpoints, maxHitpoints, location, players, npcNames, inventoryNames,
                npcs, inventoryItems, null, null, null, null, null, null, null, null, null, null);
    }

    public GameState {
        // An empty name instead of null lets callers compare or join names without checks.
        playerName = playerName == null ? "" : playerName;
        location = location == null ? WorldPoint.ZERO : location;
        // List.copyOf and Map.copyOf throw NullPointerException on null elements, keys or values,
        // so producers must not put nulls inside.
        players = copy(players);
        npcNames = copy(npcNames);
        inventoryNames = copy(inventoryNames);
        npcs = copy(npcs);
        inventoryItems = copy(inventoryItems);
        groundItems = copy(groundItems);
        objects = copy(objects);
        tiles = copy(tiles);
        graphicsObjects = copy(graphicsObjects);
        projectiles = copy(projectiles);
        widgets = copy(widgets);
        skillLevels = copy(skillLevels);
        skillMaxLevels = copy(skillMaxLevels);
        skillExperience = copy(skillExperience);
        varps = copy(varps);
    }

    /**
     * Tick 0, disconnected, no name, zero hitpoints, WorldPoint.ZERO and every collection empty;
     * the embedded adapter returns this when no client can be read.
     */
    public static GameState empty() {
        return new GameState(0, false, "", 0, 0, WorldPoint.ZERO, null, null, null, null, null);
    }

    /**
     * Changes only the tick. Every with* method passes the current components through unchanged,
     * except the ones it names.
     */
    public GameState withTick(long nextTick) {
        return new GameState(nextTick, connected, playerName, hitpoints, maxHitpoints, location, players, npcNames,
                inventoryNames, npcs, inventoryItems, groundItems, objects, tiles, graphicsObjects, projectiles,
                widgets, skillLevels, skillMaxLevels, skillExperience, varps);
    }

    public GameState withConnected(boolean nextConnected) {
        return new GameState(tick, nextConnected, playerName, hitpoints, maxHitpoints, location, players, npcNames,
                inventoryNames, npcs, inventoryItems, groundItems, objects, tiles, graphicsObjects, projectiles,
                widgets, skillLevels, skillMaxLevels, skillExperience, varps);
    }

    /**
     * Replaces ground items and objects together; the embedded adapter fills both from one scene
     * read.
     */
    public GameState withScene(List<GroundItem> nextGroundItems, List<GameObject> nextObjects) {
        return new GameState(tick, connected, playerName, hitpoints, maxHitpoints, location, players, npcNames,
                inventoryNames, npcs, inventoryItems, nextGroundItems, nextObjects, tiles, graphicsObjects,
                projectiles, widgets, skillLevels, skillMaxLevels, skillExperience, varps);
    }

    public GameState withTiles(List<GameTile> nextTiles) {
        return new GameState(tick, connected, playerName, hitpoints, maxHitpoints, location, players, npcNames,
                inventoryNames, npcs, inventoryItems, groundItems, objects, nextTiles, graphicsObjects, projectiles,
                widgets, skillLevels, skillMaxLevels, skillExperience, varps);
    }

    public GameState withGraphicsObjects(List<GameGraphicsObject> nextGraphicsObjects) {
        return new GameState(tick, connected, playerName, hitpoints, maxHitpoints, location, players, npcNames,
                inventoryNames, npcs, inventoryItems, groundItems, objects, tiles, nextGraphicsObjects, projectiles,
                widgets, skillLevels, skillMaxLevels, skillExperience, varps);
    }

    public GameState withProjectiles(List<GameProjectile> nextProjectiles) {
        return new GameState(tick, connected, playerName, hitpoints, maxHitpoints, location, players, npcNames,
                inventoryNames, npcs, inventoryItems, groundItems, objects, tiles, graphicsObjects, nextProjectiles,
                widgets, skillLevels, skillMaxLevels, skillExperience, varps);
    }

    public GameState withWidgets(List<GameWidget> nextWidgets) {
        return new GameState(tick, connected, playerName, hitpoints, maxHitpoints, location, players, npcNames,
                inventoryNames, npcs, inventoryItems, groundItems, objects, tiles, graphicsObjects, projectiles,
                nextWidgets, skillLevels, skillMaxLevels, skillExperience, varps);
    }

    /**
     * Replaces all three skill maps at once; a null argument becomes an empty map.
     */
    public GameState withSkills(Map<String, Integer> levels, Map<String, Integer> maxLevels,
                                Map<String, Integer> experience) {
        return new GameState(tick, connected, playerName, hitpoints, maxHitpoints, location, players, npcNames,
                inventoryNames, npcs, inventoryItems, groundItems, objects, tiles, graphicsObjects, projectiles,
                widgets, levels, maxLevels, experience, varps);
    }

    public GameState withVarps(Map<String, Integer> nextVarps) {
        return new GameState(tick, connected, playerName, hitpoints, maxHitpoints, location, players, npcNames,
                inventoryNames, npcs, inventoryItems, groundItems, objects, tiles, graphicsObjects, projectiles,
                widgets, skillLevels, skillMaxLevels, skillExperience, nextVarps);
    }

    private static <T> List<T> copy(List<T> values) {
        // Copying an already unmodifiable list may return the same instance; that is harmless,
        // because neither can change.
        return values == null ? List.of() : List.copyOf(values);
    }

    private static <K, V> Map<K, V> copy(Map<K, V> values) {
        return values == null ? Map.of() : Map.copyOf(values);
    }
}
