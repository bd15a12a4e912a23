package com.raldanor.core.protocol;

/**
 * A single opcode entry of a server's opcode table.
 */
public record OpcodeDefinition(String group, String name, int value) {
}
