// Stands in for RuneLite's Player: a player of the stand-in world, keys "player.N.*".
package net.runelite.api;

import java.util.Properties;

public final class Player extends Actor {
    private final int id;

    Player(Client client, Properties world, int id) {
        super(client, world, "player." + id + ".");
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
