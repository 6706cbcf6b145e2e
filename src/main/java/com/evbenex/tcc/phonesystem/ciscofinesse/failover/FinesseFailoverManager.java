package com.evbenex.tcc.phonesystem.ciscofinesse.failover;

import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseConfig;
import com.evbenex.tcc.phonesystem.ciscofinesse.failover.factory.HealthCheckerFactory;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseConfigUtils;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper class that adds / removes a failover listener and checks if the configured Finesse server is up and running.
 */
public class FinesseFailoverManager {

    private static final Logger logger = LoggerFactory.getLogger(FinesseFailoverManager.class);

    /**
     * key - failover server host, value - heartbeat service instance
     */
    private final HashMap<String, HealthChecker> healthCheckers = new HashMap<>();

    /**
     * Adds failover listener to the given server.
     * @param failoverListener
     * @param config
     * @param failoverType
     */
    public void addFinesseFailoverListener(FinesseFailoverListener failoverListener, CiscoFinesseConfig config, FinesseFailoverType failoverType) {
        String host = FinesseConfigUtils.getHostDependingOnFailoverType(config, failoverType);
        // An empty host leaves no map entry, so a later removeListener for it does nothing.
        if (StringUtils.isEmpty(host)) {
            logger.warn("Finesse server host has not been found. Finesse failover listener will not start.");
            return;
        }

        // Only one checker is kept per host. A second add for the same host is ignored, even with
        // another listener or failover type.
        if (healthCheckers.containsKey(host)) {
            return;
        }

        // Building the checker parses the host, so an unparseable host throws here before anything
        // is stored.
        HealthCheckerFactory healthCheckerFactory = new HealthCheckerFactory();
        HealthChecker healthChecker = healthCheckerFactory.getHealthChecker(failoverListener, config, failoverType);
        // The checker is stored before starting it, so removeListener can always find a started
        // checker. The first check runs 30 seconds after start().
        healthCheckers.put(host, healthChecker);
        healthChecker.start();

        logger.info("Added {} listener for: {}.", failoverType, host);
    }

    /**
     * Removes / stops failover checker listener for the given server host.
     * @param host
     */
    public void removeListener(String host) {
        if (!healthCheckers.containsKey(host)) {
            return;
        }

        // stop() shuts down that checker's own executor, so a removed checker cannot be started
        // again; a new add builds a fresh one.
        healthCheckers.get(host).stop();
        healthCheckers.remove(host);
        logger.info("Removed listener for: {}", host);
    }

    /**
     * Returns the live map, not a copy. Changes made through it skip start() and stop().
     */
    public HashMap<String, HealthChecker> getHealthCheckers() {
        return healthCheckers;
    }
}
