/*
 * Holds a single opcode table for the "delanor" protocol, built once in the static initializer
 * when the class is first used. One slot is marked ServerOpcodeTable.UNSUPPORTED, and all() is
 * called on the finished table.
 */
package app.ui;

import com.raldanor.core.protocol.ServerOpcodeTable;

public final class DelanorOpcodes {
    public static final ServerOpcodeTable opcodes;

    static {
        opcodes = new ServerOpcodeTable(
                "delanor",
                3214,
                new int[] {20, 412, 225, 965, 478},
                new int[] {561, 779, 27, 577, 729},
                new int[] {502, 900, 113, 872, 1062},
                new int[] {652, 567, 234, 244, 213},
                234,
                new int[] {74, 454, 539, 493, 847},
                57,
                ServerOpcodeTable.UNSUPPORTED,
                447,
                847,
                53,
                582,
                511);
        opcodes.all();
    }
}
