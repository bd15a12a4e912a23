package com.raldanor.api.wrappers;

import com.raldanor.api.ActionOption;
import com.raldanor.api.ScriptContext;
import com.raldanor.core.ActionResult;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.GameWidget;

import java.util.List;

/**
 * Interface component view. Unlike the other wrappers, the option is sent as a number together
 * with its text.
 */
public final class Widget implements Interactable {
    private final ScriptContext context;
    private final GameWidget widget;

    public Widget(ScriptContext context, GameWidget widget) {
        this.context = context;
        this.widget = widget;
    }

    public GameWidget snapshot() {
        return widget;
    }

    @Override
    public int getId() {
        return widget.id();
    }

    public int getGroupId() {
        return widget.groupId();
    }

    public int getChildId() {
        return widget.childId();
    }

    public int getIndex() {
        return widget.index();
    }

    public int getType() {
        return widget.type();
    }

    @Override
    public String getName() {
        // A blank name falls back to the widget text, so label-only components still get a target.
        // The text itself may be empty.
        return widget.name().isBlank() ? widget.text() : widget.name();
    }

    public String getText() {
        return widget.text();
    }

    public boolean isVisible() {
        return widget.visible();
    }

    public boolean isHidden() {
        return widget.hidden();
    }

    /**
     * Both flags are stored separately and can disagree. Usable requires visible and not hidden.
     */
    public boolean isUsable() {
        return isVisible() && !isHidden();
    }

    public int getItemId() {
        return widget.itemId();
    }

    public int getItemQuantity() {
        return widget.itemQuantity();
    }

    @Override
    public List<String> getActions() {
        return widget.actions();
    }

    @Override
    public ActionResult interact(String action) {
        // Any index of zero or below becomes 1, so an unmatched action still submits option 1 with
        // the requested text.
        int option = getOptionIndex(action);
        return interact(option <= 0 ? 1 : option, action);
    }

    @Override
    public ActionResult interact(ActionOption option) {
        // A null option is rejected before anything reaches the context.
        if (option == null) {
            return ActionResult.rejected("Action option is required for " + getName());
        }
        return interact(option.index(), option.actionName());
    }

    @Override
    public ActionResult interact(int option) {
        // With no label, the text is built from the number, e.g. 3 becomes "Op3".
        return interact(option, "Op" + option);
    }

    private ActionResult interact(int option, String actionName) {
        return context.submit(BotAction.builder(ActionType.INTERACT_WIDGET, getName())
                .attribute("widgetId", getId())
                .attribute("groupId", getGroupId())
                .attribute("childId", getChildId())
                .attribute("index", getIndex())
                .attribute("option", option)
                .attribute("optionText", actionName)
                .attribute("itemId", getItemId())
                .attribute("itemQuantity", getItemQuantity())
                .build());
    }
}
