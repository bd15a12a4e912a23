/*
 * Names each kind of request; the embedded adapter switches on it in execute and rejects the types
 * it does not handle.
 */
package com.raldanor.core;

/**
 * What a BotAction asks for. The adapter decides how, or whether, each type is carried out.
 */
public enum ActionType {
    MENU_ACTION,
    INTERACT_NPC,
    INTERACT_PLAYER,
    INTERACT_OBJECT,
    INTERACT_GROUND_ITEM,
    INTERACT_ITEM,
    INTERACT_WIDGET,
    WALK,
    PRAYER,
    KEYBOARD,
    TRACKER,
    SCRIPT_PAINT,
    DEBUG_OVERLAY
}
