// Stands in for the game client's canvas: draws the stand-in world from above, centred on the
// local player, then every overlay added to the overlay manager.
package net.runelite.client.ui;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.Timer;

import net.runelite.api.Actor;
import net.runelite.api.Client;
import net.runelite.api.NPC;
import net.runelite.api.Player;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayManager;

public final class GameCanvas extends Canvas {
    private final Client client;
    private final OverlayManager overlayManager;
    /**
     * Runs only while the canvas is displayable, so overlay changes show up within 100 ms.
     */
    private final Timer repaintTimer = new Timer(100, event -> repaint());

    public GameCanvas(Client client, OverlayManager overlayManager) {
        this.client = client;
        this.overlayManager = overlayManager;
        // The fixed 317 client size.
        setPreferredSize(new Dimension(765, 503));
    }

    @Override
    public void addNotify() {
        super.addNotify();
        repaintTimer.start();
    }

    @Override
    public void removeNotify() {
        repaintTimer.stop();
        super.removeNotify();
    }

    /**
     * Paints without clearing first; the whole frame is drawn off screen, so nothing flickers.
     */
    @Override
    public void update(Graphics graphics) {
        paint(graphics);
    }

    @Override
    public void paint(Graphics graphics) {
        BufferedImage frame = new BufferedImage(
                Math.max(1, getWidth()), Math.max(1, getHeight()), BufferedImage.TYPE_INT_RGB);
        Graphics2D frameGraphics = frame.createGraphics();
        try {
            paintWorld(frameGraphics);
            // Overlays here render in the order they were added and the returned Dimension is
            // ignored, unlike RuneLite, whose renderer sorts overlays by layer and priority and
            // places them by position and size.
            for (Overlay overlay : overlayManager.getOverlays()) {
                Graphics2D overlayGraphics = (Graphics2D) frameGraphics.create();
                try {
                    overlay.render(overlayGraphics);
                } finally {
                    overlayGraphics.dispose();
                }
            }
        } finally {
            frameGraphics.dispose();
        }
        graphics.drawImage(frame, 0, 0, null);
    }

    private void paintWorld(Graphics2D graphics) {
        graphics.setColor(new Color(0x3b4a2a));
        graphics.fillRect(0, 0, getWidth(), getHeight());
        for (NPC npc : client.getNpcs()) {
            paintActor(graphics, npc, npc.isDead() ? Color.GRAY : Color.YELLOW);
        }
        for (Player player : client.getPlayers()) {
            paintActor(graphics, player, player == client.getLocalPlayer() ? Color.WHITE : Color.CYAN);
        }
        graphics.setColor(Color.WHITE);
        graphics.drawString(client.getGameState() + "  tick " + client.getTickCount(), 8, getHeight() - 8);
    }

    private static void paintActor(Graphics2D graphics, Actor actor, Color colour) {
        Polygon tile = actor.getCanvasTilePoly();
        if (tile == null) {
            return;
        }
        graphics.setColor(colour.darker().darker());
        graphics.fill(tile);
        graphics.setColor(colour);
        graphics.draw(tile);
        Rectangle bounds = tile.getBounds();
        graphics.drawString(actor.getName(), bounds.x, bounds.y + bounds.height + 12);
    }
}
