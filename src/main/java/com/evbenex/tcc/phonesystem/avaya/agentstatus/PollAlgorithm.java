/*
 * Contract for an agent status polling strategy. Callers set it up with initialize, report agent
 * login, logout and hook changes, trigger single polls, manage the AES connection and session, and
 * finally close it.
 */
package com.evbenex.tcc.phonesystem.avaya.agentstatus;

import com.evbenex.tcc.phonesystem.avaya.AvayaAESServer;

import java.util.List;

public interface PollAlgorithm extends AgentStatusPollPriorityModifier {

    void initialize();

    void initialize(List<String> agentIds);

    void handleAgentLogin(String agentId);

    void handleAgentLogout(String agentId);

    void handleAgentOnHook(String agentId);

    void handleAgentOffHook(String agentId);

    void doSinglePoll(String agentId);

    void restoreConnection();

    void refreshSession();

    void close();

    void changeServer(AvayaAESServer aesServer);

    void addAgentsToHighPriorityPolling(List<String> agentIds);
}
