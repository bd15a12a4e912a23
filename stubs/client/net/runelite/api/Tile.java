// Stands in for RuneLite's Tile: one tile of the scene with its ground items and objects.
package net.runelite.api;

import java.util.ArrayList;
import java.util.List;

import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;

public final class Tile {
    private final WorldPoint location;
    private final LocalPoint localLocation;
    private final List<Item> groundItems = new ArrayList<>();
    private final List<TileObject> gameObjects = new ArrayList<>();
    private TileObject wallObject;
    private TileObject decorativeObject;
    private TileObject groundObject;

    Tile(WorldPoint location, int sceneX, int sceneY) {
        this.location = location;
        localLocation = new LocalPoint(sceneX * 128 + 64, sceneY * 128 + 64);
    }

    public WorldPoint getWorldLocation() {
        return location;
    }

    public LocalPoint getLocalLocation() {
        return localLocation;
    }

    /**
     * Null when nothing lies on the tile.
     */
    public List<Item> getGroundItems() {
        return groundItems.isEmpty() ? null : new ArrayList<>(groundItems);
    }

    public TileObject[] getGameObjects() {
        // Holds only the objects present, with no null entries; RuneLite's array has a fixed
        // number of slots, with unused ones null.
        return gameObjects.toArray(new TileObject[0]);
    }

    public TileObject getWallObject() {
        return wallObject;
    }

    public TileObject getDecorativeObject() {
        return decorativeObject;
    }

    public TileObject getGroundObject() {
        return groundObject;
    }

    /**
     * Puts the thing on this tile by the kind of its world key.
     */
    void add(String kind, int id, int quantity) {
        switch (kind) {
            case "groundItem" -> groundItems.add(new Item(id, quantity));
            case "gameObject" -> gameObjects.add(new TileObject(id));
            case "wallObject" -> wallObject = new TileObject(id);
            case "decorativeObject" -> decorativeObject = new TileObject(id);
            default -> groundObject = new TileObject(id);
        }
    }
}
