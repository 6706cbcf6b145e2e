package com.evbenex.tcc.phonesystem.avaya.dataRetrieval;

/**
 * This class contains information about the Agent and its extension
 */
public class AgentExtensionPair {
    private String agentId;
    private String extension;

    /**
     * Both values are stored as given, with no null or format check.
     */
    public AgentExtensionPair(String agentId, String extension) {
        this.agentId = agentId;
        this.extension = extension;
    }

    public String getAgentId() {
        return agentId;
    }

    public String getExtension() {
        return extension;
    }
}
