// Stands in for RuneLite's ObjectComposition: an object's name and menu actions by position.
package net.runelite.api;

public final class ObjectComposition {
    private final String name;
    private final String[] actions;

    ObjectComposition(String name, String[] actions) {
        this.name = name;
        this.actions = actions;
    }

    public String getName() {
        return name;
    }

    public String[] getActions() {
        return actions.clone();
    }
}
