package com.evbenex.tcc.phonesystem.avaya.agentstatus.smartpoll;

import com.evbenex.tcc.phonesystem.avaya.AvayaAESServer;
import com.evbenex.tcc.phonesystem.avaya.CmapiConnectorParameters;
import com.evbenex.tcc.phonesystem.avaya.agentstatus.PollAlgorithm;
import com.evbenex.tcc.phonesystem.avaya.agentstatus.aessession.AESSessionRefresher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Poll algorithm that hands all work to an AgentStatusPoller. Every method except the initialize
 * methods and close needs baseInit to have run first; before that, or after close, statusPoller is
 * null and the call throws NullPointerException.
 */
public class SmartPoll implements PollAlgorithm {
    private static final Logger logger = LoggerFactory.getLogger(SmartPoll.class);

    private final Properties config;
    private final CmapiConnectorParameters cmapiConnectorParameters;

    private AgentStatusPoller statusPoller;
    private AESSessionRefresher sessionRefresher;

    public SmartPoll(Properties config, CmapiConnectorParameters cmapiConnectorParameters) {
        this.config = config;
        this.cmapiConnectorParameters = cmapiConnectorParameters;
    }

    /**
     * Moves agents to high priority polling.
     * @param agentIdsList list of agent ids to move to high priority polling
     */
    @Override
    public void addAgentsToHighPriorityPolling(final List<String> agentIdsList) {
        // Direct priority moves pass false, while the login, logout and hook handlers pass true.
        agentIdsList.forEach(agentId -> statusPoller.moveToHighPriority(agentId, false));
    }

    /**
     * Moves agent to high priority polling.
     * @param agentId agent id
     */
    @Override
    public void moveToHighPriority(final String agentId) {
        statusPoller.moveToHighPriority(agentId, false);
    }

    /**
     * Moves agent to low priority polling.
     * @param agentId agent id
     */
    @Override
    public void moveToLowPriority(String agentId) {
        statusPoller.moveToLowPriority(agentId, false);
    }

    /**
     * Deletes an agent from AgentStatusPoller.
     * @param agentId agent id
     */
    @Override
    public void deleteAgent(String agentId) {
        statusPoller.deleteAgent(agentId);
    }

    /**
     * Handles the agent login. Agent is moved to high priority polling.
     * @param agentId agent id
     */
    @Override
    public void handleAgentLogin(final String agentId) {
        statusPoller.moveToHighPriority(agentId, true);
    }

    /**
     * Handles the agent logout. Agent is moved to low priority polling.
     * @param agentId agent id
     */
    @Override
    public void handleAgentLogout(final String agentId) {
        statusPoller.moveToLowPriority(agentId, true);
    }

    /**
     * Handles the agent On Hook. Agent is moved to high priority polling.
     * @param agentId agent id
     */
    @Override
    public void handleAgentOnHook(final String agentId) {
        statusPoller.moveToHighPriority(agentId, true);
    }

    /**
     * Handles the agent Off Hook. Agent is moved to low priority polling.
     * @param agentId agent id
     */
    @Override
    public void handleAgentOffHook(final String agentId) {
        statusPoller.moveToLowPriority(agentId, true);
    }

    /**
     * Only do a single poll for an agent.
     * @param agentId agent id for who status will be requested.
     */
    @Override
    public void doSinglePoll(final String agentId) {
        statusPoller.doSinglePoll(agentId);
    }

    @Override
    public void initialize() {
        logger.info("Initializing SmartPoll with agents from avayaaes.agentids config property.");
        final String agentIds = config.getProperty("avayaaes.agentids", "");
        // An unset property gives "", which splits to a one-element list [""]. The list is copied
        // into an ArrayList because Arrays.asList is fixed-size, and the removeAll in baseInit
        // would then throw UnsupportedOperationException.
        final List<String> agentIdsList = new ArrayList<>(Arrays.asList(agentIds.split(",")));
        baseInit(agentIdsList);
    }

    @Override
    public void initialize(List<String> agentIdsList) {
        logger.info("Initializing SmartPoll with agents from list. If you want to view all agents enable trace logs.");
        logger.trace("SmartPoll agent ids for whom their statuses will be polled: {}", agentIdsList);
        baseInit(agentIdsList);
    }

    /*
     * Initialize structures and start the poller and the session refresher.
     */
    public void baseInit(List<String> agentIdsList) {
        // Drops empty ids, e.g. "a,,b" yields [a, b]. This changes the caller's list in place, so
        // a list passed to initialize(List) must be modifiable.
        agentIdsList.removeAll(Collections.singleton(""));
        statusPoller = new AgentStatusPoller(this, new SmartPollConfig(config), cmapiConnectorParameters);

        // add initial agents id to priority pool
        agentIdsList.forEach(agentId -> statusPoller.moveToHighPriority(agentId, false));

        // start the poller and session refresher
        sessionRefresher = new AESSessionRefresher(statusPoller);
        // The initial agents are queued before start, so the first polling cycle already sees
        // them.
        statusPoller.start();
        sessionRefresher.start();
    }

    @Override
    public void restoreConnection(){
        statusPoller.restoreConnection();
    }

    @Override
    public void refreshSession() { statusPoller.refreshAesSession(); }

    @Override
    public void close() {
        // The null check lets close run more than once. sessionRefresher is only checked through
        // statusPoller, because baseInit assigns both.
        if (statusPoller != null) {
            sessionRefresher.stop();
            statusPoller.stopPolling();
            statusPoller.stopMonitorPool();

            statusPoller = null;
        }
    }

    @Override
    public void changeServer(AvayaAESServer aesServer) {
        statusPoller.changeServer(aesServer);
    }
}
