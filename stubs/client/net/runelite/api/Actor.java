// Stands in for RuneLite's Actor: a player or NPC of the stand-in world.
package net.runelite.api;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.util.Properties;

import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;

public abstract class Actor {
    private final Client client;
    private final String name;
    private final WorldPoint location;
    private final int combatLevel;
    private final int animation;
    private final int graphic;
    private final int healthRatio;
    private final int healthScale;
    private Actor interacting;

    /**
     * Reads the actor's "prefix.*" keys; health is ratio/scale, -1/-1 when no bar shows.
     */
    Actor(Client client, Properties world, String prefix) {
        this.client = client;
        name = world.getProperty(prefix + "name");
        int[] point = Client.numbers(world.getProperty(prefix + "location"));
        location = new WorldPoint(point[0], point[1], point[2]);
        combatLevel = Integer.parseInt(world.getProperty(prefix + "combat", "0"));
        animation = Integer.parseInt(world.getProperty(prefix + "animation", "-1"));
        graphic = Integer.parseInt(world.getProperty(prefix + "graphic", "-1"));
        int[] health = Client.numbers(world.getProperty(prefix + "health", "-1/-1"));
        healthRatio = health[0];
        healthScale = health[1];
    }

    public String getName() {
        return name;
    }

    public WorldPoint getWorldLocation() {
        return location;
    }

    /**
     * Scene coordinates in 128ths of a tile, at the tile's centre.
     */
    public LocalPoint getLocalLocation() {
        // Always the tile's centre here; RuneLite's reports positions in between tiles while an
        // actor walks.
        return new LocalPoint(
                (location.getX() - client.getBaseX()) * 128 + 64,
                (location.getY() - client.getBaseY()) * 128 + 64);
    }

    public int getCombatLevel() {
        return combatLevel;
    }

    public int getAnimation() {
        return animation;
    }

    public int getGraphic() {
        return graphic;
    }

    /**
     * An emptied health bar means dead.
     */
    public boolean isDead() {
        // RuneLite's isDead reads the game's own death flag rather than the health bar; here an
        // actor with no bar (-1) is never dead.
        return healthRatio == 0;
    }

    public int getHealthRatio() {
        return healthRatio;
    }

    public int getHealthScale() {
        return healthScale;
    }

    public Actor getInteracting() {
        return interacting;
    }

    void setInteracting(Actor interacting) {
        this.interacting = interacting;
    }

    public Polygon getCanvasTilePoly() {
        return Perspective.getCanvasTilePoly(client, getLocalLocation());
    }

    public Point getCanvasTextLocation(Graphics2D graphics, String text, int zOffset) {
        return Perspective.getCanvasTextLocation(client, graphics, getLocalLocation(), text, zOffset);
    }
}
