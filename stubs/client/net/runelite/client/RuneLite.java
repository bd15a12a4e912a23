// Stands in for the RuneLite game client's entry point (net.runelite.client.RuneLite): starts the
// stand-in client over a world read from a properties file and publishes its injector.
package net.runelite.client;

import java.awt.GraphicsEnvironment;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import net.runelite.api.Client;
import net.runelite.client.ui.GameCanvas;
import net.runelite.client.ui.overlay.OverlayManager;

public final class RuneLite {
    /**
     * Null until main has built the client; callers poll for it.
     */
    private static volatile Injector injector;

    private RuneLite() {
    }

    public static Injector getInjector() {
        return injector;
    }

    /**
     * Reads the world named by -Dstub.world (default stubs/world.properties in the working
     * directory). With a display the client opens a frame holding its canvas; headless it has no
     * window and blocks, so either way it runs until stopped.
     */
    public static void main(String[] args) throws Exception {
        Path worldFile = Path.of(System.getProperty("stub.world", "stubs/world.properties"));
        Properties world = new Properties();
        try (Reader reader = Files.newBufferedReader(worldFile)) {
            world.load(reader);
        }
        OverlayManager overlayManager = new OverlayManager();
        Client client = new Client(world, owner -> new GameCanvas(owner, overlayManager));
        boolean headless = GraphicsEnvironment.isHeadless();
        if (!headless) {
            // The canvas sits in the frame before the injector appears, so callers find its window.
            SwingUtilities.invokeAndWait(() -> {
                JFrame frame = new JFrame("RuneLite stand-in");
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                frame.getContentPane().add(client.getCanvas());
                frame.pack();
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            });
        }
        injector = new Injector(Map.of(Client.class, client, OverlayManager.class, overlayManager));
        System.out.println("RuneLite stand-in started: developerMode="
                + System.getProperty("delanor.developerMode", "false")
                + " serverBeta=" + System.getProperty("delanor.serverBeta", "false")
                + " world=" + worldFile
                + " gameState=" + client.getGameState()
                + " players=" + client.getPlayers().size()
                + " npcs=" + client.getNpcs().size()
                + (headless ? " (headless)" : ""));
        if (headless) {
            // Without a window nothing else keeps the JVM running.
            Thread.currentThread().join();
        }
    }
}
