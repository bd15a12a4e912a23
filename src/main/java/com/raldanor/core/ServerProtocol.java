/*
 * Lists the supported protocols; ServerProfile uses RSPS_317 when no protocol is set.
 */
package com.raldanor.core;

/**
 * The game protocol a server speaks. Script manifests list these names.
 */
public enum ServerProtocol {
    RSPS_317
}
