/*
 * Names each debug overlay or inspector, gives it the label shown to users, and groups some of
 * them into sets. Text names are turned into constants by fromWireName, which checks a few short
 * aliases before falling back to the exact constant name. isRenderable returns false for five of
 * the types.
 */
package com.raldanor.core.debug;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

public enum DebugOverlayType {
    PLAYERS("Players"),
    NPCS("NPCs"),
    GROUND_ITEMS("Ground Items"),
    GROUND_OBJECTS("Ground Objects"),
    GAME_OBJECTS("Game Objects"),
    GRAPHICS_OBJECTS("Graphics Objects"),
    WALLS("Walls"),
    DECORATIONS("Decorations"),
    PROJECTILES("Projectiles"),
    LOCATION("Location"),
    ZONE_BORDERS("Zone Borders"),
    MAP_SQUARES("Map Squares"),
    LOADING_LINES("Loading Lines"),
    VALID_MOVEMENT("Valid Movement"),
    MOVEMENT_FLAGS("Movement Flags"),
    LINE_OF_SIGHT("Line Of Sight"),
    CAMERA_POSITION("Camera Position"),
    WORLD_MAP_LOCATION("World Map Location"),
    TILE_LOCATION("Tile Location"),
    INTERACTING("Interacting"),
    EXAMINE("Examine"),
    DETACHED_CAMERA("Detached Camera"),
    WIDGET_INSPECTOR("Widget Inspector"),
    VAR_INSPECTOR("Var Inspector"),
    SOUND_EFFECTS("Sound Effects"),
    SCRIPT_INSPECTOR("Script Inspector"),
    INVENTORY_INSPECTOR("Inventory Inspector"),
    EQUIPMENT_INSPECTOR("Equipment Inspector"),
    TILE_FLAGS("Tile Flags"),
    SHELL("Shell"),
    MENUS("Menus"),
    /**
     * The label need not match the constant name; this one is shown as "Swing Defaults".
     */
    UI_DEFAULTS_INSPECTOR("Swing Defaults"),
    WORLD_ENTITIES("World Entities");

    private final String label;

    DebugOverlayType(String label) {
        this.label = label;
    }

    public String displayName() {
        return label;
    }

    /**
     * Returns false for the five types listed and true for every other constant, including any
     * added later.
     */
    public boolean isRenderable() {
        return switch (this) {
            case DETACHED_CAMERA,
                    SOUND_EFFECTS,
                    SCRIPT_INSPECTOR,
                    SHELL,
                    UI_DEFAULTS_INSPECTOR -> false;
            default -> true;
        };
    }

    /**
     * EnumSet.of builds a new mutable set on each call, so callers such as
     * DebugSettings.withObjects can use it without affecting anyone else.
     */
    public static Set<DebugOverlayType> objectTypes() {
        return EnumSet.of(GROUND_OBJECTS, GAME_OBJECTS, WALLS, DECORATIONS);
    }

    /**
     * Contains all four objectTypes plus item, tile, border and movement overlays.
     */
    public static Set<DebugOverlayType> sceneTypes() {
        return EnumSet.of(
                GROUND_ITEMS,
                GROUND_OBJECTS,
                GAME_OBJECTS,
                WALLS,
                DECORATIONS,
                ZONE_BORDERS,
                MAP_SQUARES,
                LOADING_LINES,
                TILE_LOCATION,
                TILE_FLAGS,
                MOVEMENT_FLAGS,
                VALID_MOVEMENT,
                LINE_OF_SIGHT
        );
    }

    public static DebugOverlayType fromWireName(String wireName) {
        if (wireName == null || wireName.isBlank()) {
            throw new IllegalArgumentException("Debugger overlay name is blank.");
        }
        // Trims, turns hyphens and spaces into underscores and upper-cases with Locale.ROOT, so
        // "ground-items" and " Ground Items " both become GROUND_ITEMS.
        var normalized = wireName.trim()
                .replace('-', '_')
                .replace(' ', '_')
                .toUpperCase(Locale.ROOT);
        // Aliases are checked before valueOf; "ITEM" resolves to the inventory inspector, not to
        // GROUND_ITEMS.
        if (normalized.equals("OBJECT") || normalized.equals("OBJECTS")) {
            return GAME_OBJECTS;
        }
        if (normalized.equals("NPC")) {
            return NPCS;
        }
        if (normalized.equals("ITEM")
                || normalized.equals("ITEMS")
                || normalized.equals("INVENTORY_ITEMS")) {
            return INVENTORY_INSPECTOR;
        }
        if (normalized.equals("EQUIPMENT") || normalized.equals("EQUIPMENT_ITEMS")) {
            return EQUIPMENT_INSPECTOR;
        }
        // Any other unmatched name makes valueOf throw IllegalArgumentException, the same
        // exception as a blank name.
        return valueOf(normalized);
    }
}
