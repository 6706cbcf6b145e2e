/*
 * Chooses and builds the agent status poll algorithm from a Properties configuration. Both public
 * overloads wrap the adapter, cache and an optional AES server into connector parameters and pass
 * them to one private selector. When monitoring is switched off or the algorithm name is unknown,
 * the selector returns null, so callers must handle a missing algorithm.
 */
package com.evbenex.tcc.phonesystem.avaya.agentstatus;

import com.evbenex.tcc.phonesystem.avaya.AvayaAESServer;
import com.evbenex.tcc.phonesystem.avaya.AvayaAdapter;
import com.evbenex.tcc.phonesystem.avaya.CmapiConnectorParameters;
import com.evbenex.tcc.phonesystem.avaya.agentstatus.smartpoll.SmartPoll;
import com.evbenex.tcc.phonesystem.cache.PSCache;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for the agent status poll algorithms.
 */
public class PollManager {

    private static final Logger logger = LoggerFactory.getLogger(PollManager.class);

    /**
     * Monitoring switch. A missing key counts as true, and any trimmed value other than a
     * case-insensitive "true" turns monitoring off.
     */
    private static final String PROP_FILE_AGENT_STATUS_MONITORING = "avayaaes.agentstatus.monitoring";
    /**
     * Name of the algorithm to build. Only "smartpoll" is recognised, and it is also the default.
     */
    private static final String PROP_FILE_AGENT_STATUS_MONITORING_ALGORITHM = "avayaaes.agentstatus.poll.algorithm";

    //Disable constructor - static factory class
    private PollManager() {
    }

    /**
     * Variant that binds the connector parameters to the given AES server.
     */
    public static PollAlgorithm getPollAlgorithm(Properties config, PSCache mappingHolder, AvayaAdapter avayaAdapter, AvayaAESServer aesServer) {
        return getPollAlgorithm(config, new CmapiConnectorParameters(avayaAdapter, mappingHolder, aesServer));
    }

    /**
     * Variant without an AES server argument; the parameters are built from the adapter and cache
     * only.
     */
    public static PollAlgorithm getPollAlgorithm(Properties config, PSCache mappingHolder, AvayaAdapter avayaAdapter) {
        return getPollAlgorithm(config, new CmapiConnectorParameters(avayaAdapter, mappingHolder));
    }

    private static PollAlgorithm getPollAlgorithm(Properties config, CmapiConnectorParameters cmapiConnectorParameters) {
        PollAlgorithm pollAlgorithm = null;

        final boolean agentStatesMonitoring = Boolean.parseBoolean(config.getProperty(PROP_FILE_AGENT_STATUS_MONITORING, "true").trim());
        logger.debug("agentStatesMonitoring: {}", agentStatesMonitoring);

        if (agentStatesMonitoring) {
            final String monitoringAlgorithmName = config.getProperty(
                    PROP_FILE_AGENT_STATUS_MONITORING_ALGORITHM,
                    "smartpoll");
            logger.debug("Selected agent status monitoring algorithm: {}", monitoringAlgorithmName);
            // Matching is exact, case-sensitive and untrimmed. For example "SmartPoll" or
            // "smartpoll " falls to the default branch, which only logs an error and leaves the
            // result null.
            switch (monitoringAlgorithmName) {
                case "smartpoll":
                    pollAlgorithm = new SmartPoll(config, cmapiConnectorParameters);
                    break;
                default:
                    logger.error("Unknown agent status polling algorithm selected: {}", monitoringAlgorithmName);
                    break;
            }
        }

        // null when monitoring is disabled or the name was not recognised.
        return pollAlgorithm;
    }

}
