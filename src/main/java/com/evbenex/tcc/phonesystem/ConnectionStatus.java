/*
 * Three connection states: connected, disconnected, and disconnected-ignored.
 */
package com.evbenex.tcc.phonesystem;

public enum ConnectionStatus {
    CONNECTED,
    DISCONNECTED,
    DISCONNECTED_IGNORED
}
