/*
 * Builds a debug snapshot from a live client object that it reaches only through reflection. It
 * walks every overlay type the settings enable and turns players, NPCs, scene entries, the local
 * location and the inventory into drawable elements and text panels. The local location is read
 * once per snapshot and feeds both the distance filter and the scene read. The scene is read
 * lazily, at most once, and shared by all five scene types. Each reflective step is wrapped so
 * that a failure drops one actor, entry or panel rather than the whole snapshot.
 */
package com.raldanor.core.adapter;

import static com.raldanor.core.adapter.AbstractEmbeddedServerAdapter.call;
import static com.raldanor.core.adapter.AbstractEmbeddedServerAdapter.intOf;
import static com.raldanor.core.adapter.AbstractEmbeddedServerAdapter.invoke;
import static com.raldanor.core.adapter.AbstractEmbeddedServerAdapter.worldPoint;

import com.raldanor.core.WorldPoint;
import com.raldanor.core.debug.DebugElement;
import com.raldanor.core.debug.DebugOverlayType;
import com.raldanor.core.debug.DebugPoint;
import com.raldanor.core.debug.DebugSettings;
import com.raldanor.core.debug.DebugSnapshot;
import com.raldanor.core.debug.DebugSnapshotProvider;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Debug overlay data read by reflection from a running RuneLite client: actor tiles and labels, the
 * scene's ground items and objects, the local player's location and the inventory. Subclasses choose
 * which projection is tried first and which containers stand in when the inventory container is
 * missing.
 */
public class RuneLiteDebugProvider implements DebugSnapshotProvider {
    /**
     * Passed to getItemContainer first; fallback ids are tried only when this one gives null.
     */
    private static final int INVENTORY_CONTAINER = 93;
    /**
     * Height of an actor's label above its tile, in the client's height units.
     */
    private static final int LABEL_HEIGHT = 40;

    /**
     * Receiver of every instance call, and also passed as an argument to Perspective's static
     * methods.
     */
    private final Object client;
    /**
     * Loaded with initialisation through the client's class loader, so construction fails when
     * that loader lacks it; static methods are invoked on it with a null receiver.
     */
    private final Class<?> perspective;
    /**
     * Backs both projection hooks by default, so a subclass can change the polygon order and the
     * text order independently by overriding one hook.
     */
    private final boolean directFirst;

    public RuneLiteDebugProvider(ClassLoader loader, Object client, boolean directFirst)
            throws ClassNotFoundException {
        this.client = client;
        this.perspective = Class.forName("net.runelite.api.Perspective", true, loader);
        this.directFirst = directFirst;
    }

    /**
     * True tries the actor's own tile polygon before Perspective's.
     */
    public boolean useDirectProjectionFirst() {
        return directFirst;
    }

    /**
     * True tries the actor's own text location before Perspective's.
     */
    public boolean useDirectTextFirst() {
        return directFirst;
    }

    /**
     * Containers tried in turn when the inventory container (93) is missing.
     */
    public int[] inventoryContainerFallbackIds() {
        // Empty by default, so only container 93 is tried; subclasses return ids in the order they
        // should be tried.
        return new int[0];
    }

    @Override
    public DebugSnapshot snapshot(DebugSettings settings, Graphics2D graphics) {
        // Types are visited in DebugOverlayType declaration order, so elements and panels follow
        // enum order rather than the order in the settings.
        List<DebugElement> elements = new ArrayList<>();
        List<String> panels = new ArrayList<>();
        List<String> unsupported = new ArrayList<>();
        // Null when there is no local player or it can't be read; actor types then add nothing and
        // scene types get an empty scene.
        WorldPoint here = localLocation();
        List<RuneLiteScene.Entry> scene = null;
        for (DebugOverlayType type : DebugOverlayType.values()) {
            if (!settings.enabled(type)) {
                continue;
            }
            switch (type) {
                case PLAYERS -> addActors(elements, type, "getPlayers", here, settings, graphics);
                case NPCS -> addActors(elements, type, "getNpcs", here, settings, graphics);
                case LOCATION -> panels.add(here == null ? "Location: unknown"
                        : "Location: " + here.x() + ", " + here.y() + ", " + here.plane());
                case INVENTORY_INSPECTOR -> panels.add(inventory());
                case GROUND_ITEMS, GROUND_OBJECTS, GAME_OBJECTS, WALLS, DECORATIONS -> {
                    // The first enabled scene type reads the scene and later ones reuse it. With
                    // no location, scene returns an empty list, so addSceneEntries never reaches
                    // its unguarded distanceTo call on a null location.
                    scene = scene == null ? scene(here) : scene;
                    addSceneEntries(elements, type, scene, here, settings, graphics);
                }
                default -> {
                    // Types without their own case are reported only when renderable;
                    // non-renderable ones are skipped silently.
                    if (type.isRenderable()) {
                        unsupported.add(type.displayName());
                    }
                }
            }
        }
        return new DebugSnapshot(settings, elements, panels, unsupported);
    }

    private WorldPoint localLocation() {
        try {
            Object local = call(client, "getLocalPlayer");
            return local == null ? null : worldPoint(call(local, "getWorldLocation"));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return null;
        }
    }

    /**
     * Adds the actors within maxDistance of the local player; an actor that can't be read is left
     * out.
     */
    private void addActors(
            List<DebugElement> elements,
            DebugOverlayType type,
            String listMethod,
            WorldPoint here,
            DebugSettings settings,
            Graphics2D graphics
    ) {
        // Without the local location no distance can be measured, so no actor is added.
        if (here == null) {
            return;
        }
        List<?> actors;
        try {
            actors = (List<?>) call(client, listMethod);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return;
        }
        for (Object actor : actors) {
            try {
                WorldPoint location = worldPoint(call(actor, "getWorldLocation"));
                // An actor exactly at maxDistance is kept; only a larger distance skips it.
                if (here.distanceTo(location) > settings.maxDistance()) {
                    continue;
                }
                // Only NPCs have their id read; players carry -1, which appears in the label only
                // when their combat level is 0 or less.
                int id = type == DebugOverlayType.NPCS ? intOf(actor, "getId") : -1;
                int level = intOf(actor, "getCombatLevel");
                // Read once and captured by both fallback lambdas, so Perspective projects the
                // same point the actor reported.
                Object localPoint = call(actor, "getLocalLocation");
                // Because either swallows failures, polygon may be null; the element is still
                // added with no shapes so its label and location survive.
                Object polygon = either(useDirectProjectionFirst(),
                        () -> call(actor, "getCanvasTilePoly"),
                        () -> invoke(perspective, null, "getCanvasTilePoly", client, localPoint));
                String label = "";
                DebugPoint labelPoint = null;
                if (settings.namesEnabled()) {
                    // For example, a combat level of 21 gives "name (level-21)", while level 0
                    // with NPC id 7 gives "name (id 7)"; a null name appears as "null".
                    String text = call(actor, "getName") + (level > 0 ? " (level-" + level + ")" : " (id " + id + ")");
                    Object point = either(useDirectTextFirst(),
                            () -> call(actor, "getCanvasTextLocation", graphics, text, LABEL_HEIGHT),
                            () -> invoke(perspective, null, "getCanvasTextLocation",
                                    client, graphics, localPoint, text, LABEL_HEIGHT));
                    label = text;
                    // Null when both text projections fail, leaving a label with no screen point.
                    labelPoint = labelCentre(point, graphics, text);
                }
                elements.add(new DebugElement(type, id, label, "", location, labelPoint,
                        polygon == null ? List.of() : List.of((Shape) polygon)));
            } catch (ReflectiveOperationException | RuntimeException exception) {
                // Skipped: this actor can't be read.
            }
        }
    }

    /**
     * The scene on the local player's plane; empty without a local player or when it can't be read.
     */
    private List<RuneLiteScene.Entry> scene(WorldPoint here) {
        try {
            return here == null ? List.of() : RuneLiteScene.read(client, here.plane());
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return List.of();
        }
    }

    /**
     * Adds the scene's entries of the type within maxDistance of the local player, each on its
     * tile's polygon with its name over the tile; an entry that can't be projected is left out.
     */
    private void addSceneEntries(
            List<DebugElement> elements,
            DebugOverlayType type,
            List<RuneLiteScene.Entry> scene,
            WorldPoint here,
            DebugSettings settings,
            Graphics2D graphics
    ) {
        for (RuneLiteScene.Entry entry : scene) {
            // Filtering by type is needed because the shared scene list holds the entries of every
            // scene type.
            if (entry.type() != type || here.distanceTo(entry.location()) > settings.maxDistance()) {
                continue;
            }
            try {
                Object localPoint = call(entry.tile(), "getLocalLocation");
                // Scene entries use only Perspective, with no direct attempt first; any failure
                // here drops the entry through the catch below.
                Object polygon = invoke(perspective, null, "getCanvasTilePoly", client, localPoint);
                String label = "";
                DebugPoint labelPoint = null;
                if (settings.namesEnabled()) {
                    // For example, a name "Door" with id 12 gives "Door (id 12)".
                    label = entry.name() + " (id " + entry.id() + ")";
                    labelPoint = labelCentre(invoke(perspective, null, "getCanvasTextLocation",
                            client, graphics, localPoint, label, LABEL_HEIGHT), graphics, label);
                }
                elements.add(new DebugElement(type, entry.id(), label, "", entry.location(), labelPoint,
                        polygon == null ? List.of() : List.of((Shape) polygon)));
            } catch (ReflectiveOperationException | RuntimeException exception) {
                // Skipped: this entry can't be projected.
            }
        }
    }

    /**
     * getCanvasTextLocation gives where text centred over a point starts; DebugOverlayPanel centres
     * the label box on the point it is given, so the label point is the text's centre.
     */
    private static DebugPoint labelCentre(Object point, Graphics2D graphics, String text)
            throws ReflectiveOperationException {
        // Example: text starting at x 100 with width 61 gives a centre x of 130, because integer
        // division truncates; y is left unchanged.
        return point == null ? null
                : new DebugPoint(intOf(point, "getX") + graphics.getFontMetrics().stringWidth(text) / 2,
                        intOf(point, "getY"));
    }

    /**
     * The preferred way first; the other when it fails or gives nothing.
     */
    private static Object either(boolean directFirst, Callable<Object> direct, Callable<Object> perspective) {
        // The second way is used both when the first throws and when it returns null; if both
        // fail, the result is null.
        Object first = attempt(directFirst ? direct : perspective);
        return first != null ? first : attempt(directFirst ? perspective : direct);
    }

    private static Object attempt(Callable<Object> projection) {
        try {
            return projection.call();
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * The inventory container (93), else the first fallback the client has; null when none is
     * there. The embedded adapter's game state reads the inventory through it too.
     */
    Object inventoryContainer() throws ReflectiveOperationException {
        // The loop checks for a container before each fallback, so it stops at the first non-null
        // one; any reflective failure propagates to the caller.
        Object container = call(client, "getItemContainer", INVENTORY_CONTAINER);
        for (int fallback : inventoryContainerFallbackIds()) {
            if (container != null) {
                break;
            }
            container = call(client, "getItemContainer", fallback);
        }
        return container;
    }

    private String inventory() {
        try {
            Object container = inventoryContainer();
            if (container == null) {
                return "Inventory: no container";
            }
            // Each slot with a positive id adds a line; for example, id 10 with quantity 3 adds
            // "10 x 3". An inventory whose slots all have ids of 0 or less yields just the header.
            StringBuilder text = new StringBuilder("Inventory");
            for (Object item : (Object[]) call(container, "getItems")) {
                int id = intOf(item, "getId");
                if (id > 0) {
                    text.append('\n').append(id).append(" x ").append(intOf(item, "getQuantity"));
                }
            }
            return text.toString();
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // The exception's string form is put in the panel, so the failure shows on screen
            // instead of ending the snapshot.
            return "Inventory: unreadable (" + exception + ")";
        }
    }
}
