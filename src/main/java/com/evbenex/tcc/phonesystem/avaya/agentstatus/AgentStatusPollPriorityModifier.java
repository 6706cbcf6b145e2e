/*
 * Operations that change how often, or whether, an agent's state is polled, keyed by agent ID.
 */
package com.evbenex.tcc.phonesystem.avaya.agentstatus;

/**
 * Moves an agent between the polling priorities: logged-in agents are polled often (high
 * priority), logged-out ones seldom (low priority); an agent the switch does not know is dropped.
 */
public interface AgentStatusPollPriorityModifier {

    void moveToHighPriority(String agentId);

    void moveToLowPriority(String agentId);

    void deleteAgent(String agentId);
}
