/*
 * Describes a script by id, name and description; the protocol set is copied, and null becomes an
 * empty set.
 */
package com.raldanor.api;

import java.util.Set;

/**
 * Protocols hold ServerProtocol names, such as "RSPS_317".
 */
public record ScriptManifest(String id, String name, String description, Set<String> protocols) {
    public ScriptManifest {
        protocols = Set.copyOf(protocols == null ? Set.of() : protocols);
    }
}
