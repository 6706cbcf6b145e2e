/*
 * Immutable message carrying an agent's new status and reason code, combined into one
 * StatusReasonCodePair when built, plus an optional extension.
 */
package com.evbenex.tcc.phonesystem.cache;

import com.evbenex.tcc.phonesystem.StatusReasonCodePair;

/**
 * The agent's status changed. Without an extension, the cache finds the agent's extension from an
 * earlier UsernameExtensionCacheEvent.
 */
public class AgentStatusCacheEvent extends CacheEvent {

    private final String agent;
    private final String extension;
    private final StatusReasonCodePair statusReasonCodePair;

    public AgentStatusCacheEvent(String agent, String status, String reasonCode) {
        // Delegates with a null extension, which getExtension then returns; the status pair is
        // still built from both strings.
        this(agent, null, status, reasonCode);
    }

    public AgentStatusCacheEvent(String agent, String extension, String status, String reasonCode) {
        this.agent = agent;
        this.extension = extension;
        this.statusReasonCodePair = new StatusReasonCodePair(status, reasonCode);
    }

    public String getAgent() {
        return agent;
    }

    public String getExtension() {
        return extension;
    }

    public StatusReasonCodePair getStatusReasonCodePair() {
        return statusReasonCodePair;
    }
}
