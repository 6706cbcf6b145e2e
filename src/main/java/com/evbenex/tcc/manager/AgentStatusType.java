/*
 * Four statuses. The text sent is the lower-cased constant name, so renaming a constant changes
 * what goes out in events.
 */
package com.evbenex.tcc.manager;

/**
 * The agent statuses known to the cloud. getName() is the lower-case form used in agent status events;
 * valueOf(name.toUpperCase()) goes back.
 */
public enum AgentStatusType {
    AVAILABLE,
    BUSY,
    OFFLINE,
    WRAPUP;

    public String getName() {
        return name().toLowerCase();
    }
}
