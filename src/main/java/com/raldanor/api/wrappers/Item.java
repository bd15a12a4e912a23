package com.raldanor.api.wrappers;

import com.raldanor.api.ScriptContext;
import com.raldanor.core.ActionResult;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.GameItem;

import java.util.List;

/**
 * Has no location, so an interaction can identify the item only by slot, id and name.
 */
public final class Item implements Interactable {
    private final ScriptContext context;
    private final GameItem item;

    public Item(ScriptContext context, GameItem item) {
        this.context = context;
        this.item = item;
    }

    public GameItem snapshot() {
        return item;
    }

    public int getSlot() {
        return item.slot();
    }

    @Override
    public int getId() {
        return item.id();
    }

    @Override
    public String getName() {
        return item.name();
    }

    public int getQuantity() {
        return item.quantity();
    }

    public int getPrice() {
        return item.price();
    }

    @Override
    public List<String> getActions() {
        return item.actions();
    }

    @Override
    public ActionResult interact(String action) {
        BotAction.Builder builder = BotAction.builder(ActionType.INTERACT_ITEM, getName())
                .attribute("option", action);
        // A negative slot or id (GameItem.named uses id -1) is left out instead of being sent as
        // -1. With both missing, only name and option remain.
        if (getSlot() >= 0) {
            builder.attribute("slot", getSlot());
        }
        if (getId() >= 0) {
            builder.attribute("id", getId());
        }
        return context.submit(builder.build());
    }

    /**
     * These pass fixed option text. Nothing checks that the item lists that action.
     */
    public ActionResult use() {
        return interact("Use");
    }

    public ActionResult eat() {
        return interact("Eat");
    }

    public ActionResult wear() {
        return interact("Wear");
    }

    @Override
    public String toString() {
        return "Item[slot=" + getSlot() + ", id=" + getId() + ", name=" + getName() + "]";
    }
}
