// Stands in for RuneLite's Widget: an interface component of the stand-in world, keys
// "widget.GROUP.CHILD.*".
package net.runelite.api;

import java.util.Properties;

public final class Widget {
    private final int id;
    private final int index;
    private final int type;
    private final String text;
    private final String name;
    private final boolean hidden;
    private final int itemId;
    private final int itemQuantity;
    private final String[] actions;
    private final Widget[] children;

    /**
     * Index is the position among its parent's children, -1 for a root.
     */
    Widget(Properties world, int group, int child, int index, Widget[] children) {
        String prefix = "widget." + group + "." + child + ".";
        id = group << 16 | child;
        this.index = index;
        type = Integer.parseInt(world.getProperty(prefix + "type", "0"));
        text = world.getProperty(prefix + "text", "");
        name = world.getProperty(prefix + "name", "");
        hidden = Boolean.parseBoolean(world.getProperty(prefix + "hidden", "false"));
        int[] item = Client.numbers(world.getProperty(prefix + "item", "-1x0"));
        itemId = item[0];
        itemQuantity = item[1];
        actions = Client.actions(world.getProperty(prefix + "actions", ""));
        this.children = children;
    }

    public int getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getName() {
        return name;
    }

    public boolean isHidden() {
        return hidden;
    }

    public int getItemId() {
        return itemId;
    }

    public int getItemQuantity() {
        return itemQuantity;
    }

    public String[] getActions() {
        return actions.clone();
    }

    /**
     * Null for a widget without children.
     */
    public Widget[] getChildren() {
        // A root's children here are the other children of its group; in RuneLite those are
        // separate widgets, and getChildren gives only the dynamic children a widget creates.
        return children == null ? null : children.clone();
    }
}
