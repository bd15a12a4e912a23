// Stands in for RuneLite's Perspective: projects scene points onto the canvas. The stand-in looks
// straight down, 32 pixels to a tile, north up, with the local player at the canvas centre.
package net.runelite.api;

import java.awt.Canvas;
import java.awt.Graphics2D;
import java.awt.Polygon;

import net.runelite.api.coords.LocalPoint;

public final class Perspective {
    private static final int LOCAL_TILE_SIZE = 128;
    private static final int TILE_PIXELS = 32;

    private Perspective() {
    }

    /**
     * Null when there is no local player to look from.
     */
    public static Polygon getCanvasTilePoly(Client client, LocalPoint point) {
        // Null only without a local player; a point far off the canvas still gets a square here,
        // where RuneLite returns null for a tile it cannot project.
        java.awt.Point centre = toCanvas(client, point);
        if (centre == null) {
            return null;
        }
        int half = TILE_PIXELS / 2;
        return new Polygon(
                new int[] {centre.x - half, centre.x + half, centre.x + half, centre.x - half},
                new int[] {centre.y - half, centre.y - half, centre.y + half, centre.y + half},
                4);
    }

    /**
     * Where text is drawn centred over the point, zOffset (in 128ths of a tile) above it.
     */
    public static Point getCanvasTextLocation(
            Client client, Graphics2D graphics, LocalPoint point, String text, int zOffset) {
        java.awt.Point centre = toCanvas(client, point);
        if (centre == null) {
            return null;
        }
        int width = graphics.getFontMetrics().stringWidth(text);
        return new Point(centre.x - width / 2, centre.y - zOffset * TILE_PIXELS / LOCAL_TILE_SIZE);
    }

    private static java.awt.Point toCanvas(Client client, LocalPoint point) {
        Player localPlayer = client.getLocalPlayer();
        if (localPlayer == null) {
            return null;
        }
        LocalPoint camera = localPlayer.getLocalLocation();
        Canvas canvas = client.getCanvas();
        return new java.awt.Point(
                canvas.getWidth() / 2 + (point.getX() - camera.getX()) * TILE_PIXELS / LOCAL_TILE_SIZE,
                canvas.getHeight() / 2 - (point.getY() - camera.getY()) * TILE_PIXELS / LOCAL_TILE_SIZE);
    }
}
