// Stands in for RuneLite's NPCComposition: an NPC's menu actions by position.
package net.runelite.api;

public final class NPCComposition {
    private final String[] actions;

    NPCComposition(String[] actions) {
        this.actions = actions;
    }

    public String[] getActions() {
        return actions.clone();
    }
}
