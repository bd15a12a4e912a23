// Stands in for RuneLite's NPC: an NPC of the stand-in world, keys "npc.INDEX.*".
package net.runelite.api;

import java.util.Properties;

/**
 * Reads id and actions from world keys "npc.INDEX."; a missing id throws.
 */
public final class NPC extends Actor {
    private final int index;
    private final int id;
    private final NPCComposition composition;

    NPC(Client client, Properties world, int index) {
        super(client, world, "npc." + index + ".");
        this.index = index;
        id = Integer.parseInt(world.getProperty("npc." + index + ".id"));
        composition = new NPCComposition(Client.actions(world.getProperty("npc." + index + ".actions", "")));
    }

    public int getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public NPCComposition getComposition() {
        return composition;
    }
}
