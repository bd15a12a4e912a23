/*
 * Holds the opcode table that this server's adapter uses. The table is built once, when the class
 * is first initialized, and is read through the static field by RoatPkzEmbeddedAdapter.
 */
package app.ui;

import com.raldanor.core.protocol.ServerOpcodeTable;

public final class RoatPkzOpcodes {
    /**
     * Public, static and set only in the static block, so every adapter instance shares this one
     * table object.
     */
    public static final ServerOpcodeTable opcodes;

    static {
        // Built once at class initialization, in the ServerOpcodeTable constructor's argument
        // order. No server-specific values are known, so these are the 317 client's menu-action ids.
        opcodes = new ServerOpcodeTable(
                "roatpkz",
                3214,
                new int[] {20, 412, 225, 965, 478},
                new int[] {561, 779, 27, 577, 729},
                new int[] {502, 900, 113, 872, 1062},
                new int[] {652, 567, 234, 244, 213},
                234,
                new int[] {74, 454, 539, 493, 847},
                315,
                169,
                447,
                847,
                870,
                582,
                62);
    }
}
