// Stands in for RuneLite's ObjectComposition: an object's menu actions by position.
package net.runelite.api;

public final class ObjectComposition {
    private final String[] actions;

    ObjectComposition(String[] actions) {
        this.actions = actions;
    }

    public String[] getActions() {
        return actions.clone();
    }
}
