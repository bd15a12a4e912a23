/*
 * Exercises the debug overlay against a client jar running inside this JVM. startClient loads the
 * jar on its own class loader, runs its main on a daemon thread and polls its injector for the
 * Client instance that the provider and sprite tests read. The panel turns DEBUG_OVERLAY actions
 * into overlay types, the debug provider builds labelled shapes, text panels and an unsupported
 * list from the client, and ItemSpriteImages renders item icons through the same loader. The
 * loader and client are static, so every test shares one running client, and stopClient disposes
 * its frames and closes the loader.
 */
package com.raldanor.core.adapter;

import com.raldanor.core.ActionResult;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.ServerProtocol;
import com.raldanor.core.WorldPoint;
import com.raldanor.core.debug.DebugElement;
import com.raldanor.core.debug.DebugOverlayType;
import com.raldanor.core.debug.DebugPoint;
import com.raldanor.core.debug.DebugSettings;
import com.raldanor.core.debug.DebugSnapshot;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DebugOverlayTest {
    private static URLClassLoader loader;
    private static Object client;

    /** The stand-in client in this JVM, on a fresh loader so its static injector is its own. */
    @BeforeAll
    static void startClient() throws Exception {
        // A fresh loader keeps the client's static state apart from any copy that other tests in
        // the same JVM load.
        loader = new URLClassLoader(new URL[] {Path.of(ClientAdaptersTest.CLIENT_JAR).toUri().toURL()});
        Class<?> runeLite = Class.forName("net.runelite.client.RuneLite", true, loader);
        Thread main = new Thread(() -> {
            try {
                runeLite.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
        });
        // Daemon, so a main that never returns cannot keep the JVM alive after the tests finish.
        main.setDaemon(true);
        main.start();
        Class<?> clientType = Class.forName("net.runelite.api.Client", true, loader);
        // Polls up to 200 times at 100 ms, about 20 s, until the injector exists and yields a
        // Client; the null check covers main not having built the injector yet.
        for (int i = 0; i < 200 && client == null; i++) {
            Object injector = runeLite.getMethod("getInjector").invoke(null);
            client = injector == null ? null : injector.getClass().getMethod("getInstance", Class.class)
                    .invoke(injector, clientType);
            Thread.sleep(100);
        }
        // A null client here means startup took longer than the polls allow.
        assertNotNull(client);
    }

    @AfterAll
    static void stopClient() throws Exception {
        // Disposing the client's frames by title before closing the loader stops its windows from
        // outliving the tests.
        Arrays.stream(Window.getWindows())
                .filter(window -> window instanceof Frame frame && frame.getTitle().equals("RuneLite stand-in"))
                .forEach(Window::dispose);
        loader.close();
    }

    @Test
    void overlayTargetsSwitchTypesAndUnknownNamesLeaveSettingsAlone() {
        var panel = new EmbeddedClientSurfacePanel(new ServerProfile("delanor", "Delanor", "delanorEmbedded",
                ServerProtocol.RSPS_317, 317, "localhost", 43594, Set.of(), Map.of()));
        // all enables every type, and the message reports them as sorted enum names.
        assertEquals("debug overlay updated: " + Arrays.stream(DebugOverlayType.values()).map(Enum::name).sorted().toList(),
                overlay(panel, "all", Map.of()).message());
        // off clears the types even when enabled=true is passed.
        assertEquals("debug overlay updated: off", overlay(panel, "off", Map.of("enabled", "true")).message());
        assertEquals("debug overlay updated: [DECORATIONS, GAME_OBJECTS, GROUND_OBJECTS, WALLS]",
                overlay(panel, "objects", Map.of()).message());
        // Targets add to the current set: npc joins the four object types instead of replacing
        // them.
        assertEquals("debug overlay updated: [DECORATIONS, GAME_OBJECTS, GROUND_OBJECTS, NPCS, WALLS]",
                overlay(panel, "npc", Map.of()).message());
        ActionResult unknown = overlay(panel, "dragons", Map.of());
        assertFalse(unknown.accepted());
        // The rejection names the target upper-cased, the form in which it was matched against the
        // enum names.
        assertTrue(unknown.message().contains("DRAGONS"), unknown.message());
        // A blank target keeps the types: the rejected name changed nothing.
        assertEquals("debug overlay updated: [DECORATIONS, GAME_OBJECTS, GROUND_OBJECTS, NPCS, WALLS]",
                overlay(panel, " ", Map.of()).message());
        // enabled=false removes the named types, which leaves only NPCS.
        assertEquals("debug overlay updated: [NPCS]", overlay(panel, "objects", Map.of("enabled", "false")).message());
    }

    @Test
    void runeLiteProviderDrawsActorsTheSceneAndLocationAndListsWhatItCannotDraw() throws Exception {
        var provider = new RuneLiteDebugProvider(loader, client, false);
        // The test only needs a Graphics2D; the image itself is never read back.
        var graphics = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB).createGraphics();
        // A limit of 104 tiles keeps every NPC in range.
        DebugSnapshot snapshot = provider.snapshot(new DebugSettings(
                EnumSet.of(DebugOverlayType.NPCS, DebugOverlayType.LOCATION, DebugOverlayType.PROJECTILES), 104, true), graphics);
        assertEquals(List.of("Goblin (level-2)", "Man (level-2)", "Goblin (level-2)"),
                snapshot.elements().stream().map(DebugElement::label).toList());
        DebugElement man = snapshot.elements().get(1);
        assertEquals(DebugOverlayType.NPCS, man.type());
        assertEquals(3106, man.id());
        assertEquals(new WorldPoint(3221, 3219, 0), man.location());
        assertEquals(1, man.shapes().size());
        // NONE would mean that no label position was found.
        assertNotEquals(DebugPoint.NONE, man.labelPoint());
        // DebugOverlayPanel centres each label box on its point, so the point is over the tile's centre.
        assertEquals(man.shapes().get(0).getBounds().getCenterX(), man.labelPoint().x(), 1);
        // LOCATION adds a text panel with the player's tile rather than a drawn element.
        assertEquals(List.of("Location: 3222, 3218, 0"), snapshot.panels());
        // PROJECTILES cannot be drawn, so the snapshot lists it by display name instead of
        // failing.
        assertEquals(List.of("Projectiles"), snapshot.unsupported());

        DebugSnapshot scene = provider.snapshot(new DebugSettings(EnumSet.of(DebugOverlayType.GROUND_ITEMS,
                DebugOverlayType.GROUND_OBJECTS, DebugOverlayType.GAME_OBJECTS, DebugOverlayType.WALLS,
                DebugOverlayType.DECORATIONS), 104, true), graphics);
        // Ground items come first and scene objects after them, each labelled with its id.
        assertEquals(List.of("Coins (id 995)", "Daisies (id 1189)", "Tree (id 1276)", "Door (id 1530)", "Torch (id 2564)"),
                scene.elements().stream().map(DebugElement::label).toList());
        DebugElement coins = scene.elements().get(0);
        assertEquals(new WorldPoint(3223, 3217, 0), coins.location());
        assertEquals(coins.shapes().get(0).getBounds().getCenterX(), coins.labelPoint().x(), 1);
        assertEquals(List.of(), scene.unsupported());

        // Only actors within maxDistance (the Goblin at 3218,3214 is 4 tiles away).
        assertEquals(2, provider.snapshot(new DebugSettings(Set.of(DebugOverlayType.NPCS), 3, false), graphics)
                .elements().size());
    }

    @Test
    void itemIconsComeFromTheClientsSprites() {
        BufferedImage coins = ItemSpriteImages.icon(loader, 995, 250).orElseThrow();
        // Icons are 32 pixels wide, with a fully opaque centre pixel and a fully transparent
        // corner, so the sprite sits on a clear background.
        assertEquals(32, coins.getWidth());
        assertEquals(0xff, coins.getRGB(16, 16) >>> 24);
        assertEquals(0, coins.getRGB(0, 0));
        // Item id 0 yields no icon, so callers get an empty Optional rather than an exception.
        assertTrue(ItemSpriteImages.icon(loader, 0, 1).isEmpty());
    }

    private static ActionResult overlay(EmbeddedClientSurfacePanel panel, String target, Map<String, String> attributes) {
        // Wraps the target and attributes in a DEBUG_OVERLAY action, the same form the panel
        // receives at run time.
        return panel.configureDebugOverlay(new BotAction(ActionType.DEBUG_OVERLAY, target, attributes));
    }
}
