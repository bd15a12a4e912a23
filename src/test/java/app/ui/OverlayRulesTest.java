/*
 * Checks how overlay models are built from BotAction attributes: tracker rows and on/off state,
 * the script paint's title, text and off switches, and the lookup of debug overlay types by wire
 * name, including aliases, rejections and which types cannot be rendered.
 */
package app.ui;

import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.debug.DebugOverlayType;
import com.raldanor.core.tracker.TrackerState;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OverlayRulesTest {
    @Test
    void trackerReadsCountedRowsAndDropsBlankLabels() {
        // With count 3, rows 0 to 2 are read; row 1 has a blank label and is dropped, and " 4 " is
        // trimmed to "4", leaving two rows.
        var state = TrackerState.fromAction(BotAction.builder(ActionType.TRACKER, "Kills")
                .attribute("count", 3)
                .attribute("label.0", "Killed").attribute("value.0", " 4 ")
                .attribute("label.1", " ").attribute("value.1", "x")
                .attribute("label.2", "Loot").attribute("value.2", "Coins")
                .build());
        assertTrue(state.enabled());
        assertEquals("Kills", state.title());
        assertArrayEquals(new String[][] {{"Killed", "4"}, {"Loot", "Coins"}}, state.rows());
        // A count that is not a number gives no entries at all, even though label.0 is present.
        assertEquals(0, TrackerState.fromAction(BotAction.builder(ActionType.TRACKER, "x")
                .attribute("count", "many").attribute("label.0", "a").build()).entries().size());
        // A target of "off" turns the tracker off even though the enabled attribute is true.
        assertFalse(TrackerState.fromAction(BotAction.builder(ActionType.TRACKER, "off")
                .attribute("enabled", true).build()).enabled());
        // With no enabled attribute a tracker is on, but "yes" is not read as true.
        assertFalse(TrackerState.fromAction(BotAction.builder(ActionType.TRACKER, "x")
                .attribute("enabled", "yes").build()).enabled());
    }

    @Test
    void scriptPaintDefaultsTitleToTargetAndTurnsOffOnOff() {
        // With no title attribute the target becomes the title, trimmed from " Killer " to
        // "Killer".
        var paint = ScriptPaintOverlay.fromAction(BotAction.builder(ActionType.SCRIPT_PAINT, " Killer ")
                .attribute("text", "Kills: 4").build());
        assertTrue(paint.enabled());
        assertEquals("Killer", paint.title());
        assertEquals("Kills: 4", paint.text());
        // Either a "clear" target or enabled set to "no" turns the paint off.
        assertFalse(ScriptPaintOverlay.fromAction(BotAction.of(ActionType.SCRIPT_PAINT, "clear")).enabled());
        assertFalse(ScriptPaintOverlay.fromAction(BotAction.builder(ActionType.SCRIPT_PAINT, "x")
                .attribute("enabled", "no").build()).enabled());
    }

    @Test
    void overlayWireNamesAcceptAliasesAndRejectUnknownOnes() {
        // Lookups trim, ignore case and treat spaces and hyphens alike, and the short aliases pick
        // the same types as their full names.
        assertEquals(DebugOverlayType.GROUND_ITEMS, DebugOverlayType.fromWireName(" ground-items "));
        assertEquals(DebugOverlayType.GROUND_ITEMS, DebugOverlayType.fromWireName("Ground Items"));
        assertEquals(DebugOverlayType.GAME_OBJECTS, DebugOverlayType.fromWireName("objects"));
        assertEquals(DebugOverlayType.NPCS, DebugOverlayType.fromWireName("npc"));
        assertEquals(DebugOverlayType.INVENTORY_INSPECTOR, DebugOverlayType.fromWireName("items"));
        assertEquals(DebugOverlayType.EQUIPMENT_INSPECTOR, DebugOverlayType.fromWireName("equipment"));
        // Blank and unknown names both throw rather than fall back to some default type.
        assertThrows(IllegalArgumentException.class, () -> DebugOverlayType.fromWireName(" "));
        assertThrows(IllegalArgumentException.class, () -> DebugOverlayType.fromWireName("dragons"));
        // The list follows the declaration order of values(), so adding or reordering a
        // non-renderable type changes this expectation.
        assertEquals(List.of("Detached Camera", "Sound Effects", "Script Inspector", "Shell", "Swing Defaults"),
                java.util.Arrays.stream(DebugOverlayType.values()).filter(type -> !type.isRenderable())
                        .map(DebugOverlayType::displayName).toList());
    }
}
