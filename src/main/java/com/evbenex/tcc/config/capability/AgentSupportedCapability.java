/*
 * Agent-related capability identifiers, each carrying the camelCase name that toString returns;
 * that name is a capability's JSON key and, lowercased, forms its
 * phonesystem.capability.<name>.enabled config key.
 */
package com.evbenex.tcc.config.capability;

public enum AgentSupportedCapability implements SupportedCapability {
    AGENT_LEG("agentLeg"),
    AGENT_SESSION("agentSession"),
    AGENT_DIRECTORY("agentDirectory"),
    AGENT_STATUS("agentStatus"),
    AGENT_REPORTS("agentReports"),
    AGENT_TOOLBAR("agentToolbar"),
    AGENT_CAN_ONLY_LOGOUT_IF_AGENT_STATUS_NOT_READY("agentCanOnlyLogoutIfAgentStatusNotReady"),
    TEST_CALL("testCall");

    private final String name;

    AgentSupportedCapability(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
