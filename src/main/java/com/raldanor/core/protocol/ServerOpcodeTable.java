package com.raldanor.core.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The opcodes for one server.
 *
 * <p>Option opcodes are keyed by the option's position in the option array ({@code option_1} …
 * {@code option_5}). An option <em>name</em> is resolved to its position at call time
 * (see {@link #itemOpcode} and {@link #groundItemOpcode}).
 */
public record ServerOpcodeTable(
        String serverId,
        /** The interface id under which inventory contents are sent. */
        int inventoryInterfaceId,

        // Each array is indexed by the option's position (0 = option_1 … 4 = option_5).
        int[] npcOptionOpcodes,
        int[] playerOptionOpcodes,
        int[] objectOptionOpcodes,
        int[] groundItemOptionOpcodes,
        /** Fallback ground-item opcode when the "Take" option is not found in the option array. */
        int groundItemTakeOpcode,
        /** Item option opcodes in option_1..option_5 order. */
        int[] itemOptionOpcodes,

        int widgetActionOpcode,
        int toggleSettingOpcode,

        int itemUseOpcode,
        int itemDropOpcode,
        int itemOnItemOpcode,
        int itemOnNpcOpcode,
        int itemOnObjectOpcode
) {
    /** Marks an opcode that is unset / not applicable. */
    public static final int UNSUPPORTED = -1;

    /**
     * serverId must be non-blank, and each option array must have exactly five entries. The arrays
     * are copied in. The other opcodes are not checked, and any negative value is treated as
     * unset.
     */
    public ServerOpcodeTable {
        if (serverId == null || serverId.isBlank()) {
            throw new IllegalArgumentException("serverId is required");
        }
        // Defensive copies so the record stays immutable.
        npcOptionOpcodes = requireFiveEntries(npcOptionOpcodes, "npcOptionOpcodes");
        playerOptionOpcodes = requireFiveEntries(playerOptionOpcodes, "playerOptionOpcodes");
        objectOptionOpcodes = requireFiveEntries(objectOptionOpcodes, "objectOptionOpcodes");
        groundItemOptionOpcodes = requireFiveEntries(groundItemOptionOpcodes, "groundItemOptionOpcodes");
        itemOptionOpcodes = requireFiveEntries(itemOptionOpcodes, "itemOptionOpcodes");
    }

    /**
     * Accessors return copies, so changing a returned array never alters the table.
     */
    @Override
    public int[] npcOptionOpcodes() {
        return Arrays.copyOf(npcOptionOpcodes, npcOptionOpcodes.length);
    }

    @Override
    public int[] playerOptionOpcodes() {
        return Arrays.copyOf(playerOptionOpcodes, playerOptionOpcodes.length);
    }

    @Override
    public int[] objectOptionOpcodes() {
        return Arrays.copyOf(objectOptionOpcodes, objectOptionOpcodes.length);
    }

    @Override
    public int[] groundItemOptionOpcodes() {
        return Arrays.copyOf(groundItemOptionOpcodes, groundItemOptionOpcodes.length);
    }

    @Override
    public int[] itemOptionOpcodes() {
        return Arrays.copyOf(itemOptionOpcodes, itemOptionOpcodes.length);
    }

    /**
     * Resolve an item option opcode by option <em>name</em>. Returns the found index's opcode, or
     * {@link #UNSUPPORTED} when the option cannot be resolved to a position.
     */
    public int itemOpcode(List<String> itemOptions, String optionName) {
        // "Use" and "Drop" map to their own opcodes.
        String key = normalize(optionName);
        // Use and Drop are checked before the option list, so they take their own opcodes even if
        // they also appear at some position.
        if (key.equals("use")) {
            return itemUseOpcode;
        }
        if (key.equals("drop")) {
            return itemDropOpcode;
        }
        // A name that resolves to no position gives -1, which elementAt turns into UNSUPPORTED.
        int index = indexOfOption(itemOptions, optionName);
        return elementAt(itemOptionOpcodes, index);
    }

    /** Ground-item opcode by option name, with the Take fallback. */
    public int groundItemOpcode(List<String> groundItemOptions, String optionName) {
        int index = indexOfOption(groundItemOptions, optionName);
        int opcode = elementAt(groundItemOptionOpcodes, index);
        // Any negative slot counts as unset, so only then does "take" fall back. Example: options
        // [Take, Examine] with slot 0 set to -1 returns groundItemTakeOpcode.
        if (opcode >= 0) {
            return opcode;
        }
        return normalize(optionName).equals("take") ? groundItemTakeOpcode : UNSUPPORTED;
    }

    /** All set opcodes. */
    public List<OpcodeDefinition> all() {
        var list = new ArrayList<OpcodeDefinition>();
        // The inventory interface id is always listed, even when negative; every other entry is
        // listed only when it is >= 0.
        list.add(new OpcodeDefinition("interface", "inventory", inventoryInterfaceId));
        addOptions(list, "npc", npcOptionOpcodes);
        addOptions(list, "player", playerOptionOpcodes);
        addOptions(list, "object", objectOptionOpcodes);
        addOptions(list, "ground_item", groundItemOptionOpcodes);
        addIfPresent(list, "ground_item", "take_fallback", groundItemTakeOpcode);
        addOptions(list, "item", itemOptionOpcodes);
        addIfPresent(list, "widget", "action", widgetActionOpcode);
        addIfPresent(list, "setting", "toggle", toggleSettingOpcode);
        addIfPresent(list, "item", "use", itemUseOpcode);
        addIfPresent(list, "item", "drop", itemDropOpcode);
        addIfPresent(list, "item_on", "item", itemOnItemOpcode);
        addIfPresent(list, "item_on", "npc", itemOnNpcOpcode);
        addIfPresent(list, "item_on", "object", itemOnObjectOpcode);
        return List.copyOf(list);
    }

    /**
     * Out-of-range indexes, including -1 from a failed lookup, give UNSUPPORTED instead of
     * throwing.
     */
    private static int elementAt(int[] values, int index) {
        return index < 0 || index >= values.length ? UNSUPPORTED : values[index];
    }

    /** Position of {@code optionName} in the option list, else the slot of a generic positional name. */
    private static int indexOfOption(List<String> options, String optionName) {
        String wanted = normalize(optionName);
        if (options != null) {
            for (int i = 0; i < options.size(); i++) {
                if (normalize(options.get(i)).equals(wanted)) {
                    return i;
                }
            }
        }
        return positionalSlot(wanted);
    }

    /** Which slot (0–4) a generic positional option name refers to, or -1. */
    private static int positionalSlot(String name) {
        return switch (name) {
            case "first", "1", "1st" -> 0;
            case "second", "2", "2nd" -> 1;
            case "third", "3", "3rd" -> 2;
            case "fourth", "4", "4th" -> 3;
            case "fifth", "5", "5th" -> 4;
            default -> -1;
        };
    }

    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        // Non-breaking spaces become spaces, and tags are stripped before trimming and
        // lower-casing, so "<b> Take </b>" matches "take". Null gives "".
        return value.replace('\u00a0', ' ').replaceAll("<[^>]+>", "").trim().toLowerCase(Locale.ROOT);
    }

    private static int[] requireFiveEntries(int[] values, String name) {
        // A null array and a wrong length are rejected the same way; the caller's array is never
        // stored.
        if (values == null || values.length != 5) {
            throw new IllegalArgumentException(name + " must contain exactly 5 entries");
        }
        return Arrays.copyOf(values, values.length);
    }

    private static void addOptions(List<OpcodeDefinition> list, String group, int[] values) {
        for (int i = 0; i < values.length; i++) {
            // Names are 1-based: index 0 is listed as option_1.
            addIfPresent(list, group, "option_" + (i + 1), values[i]);
        }
    }

    private static void addIfPresent(List<OpcodeDefinition> list, String group, String name, int value) {
        if (value >= 0) {
            list.add(new OpcodeDefinition(group, name, value));
        }
    }
}
