package com.evbenex.tcc.phonesystem.ciscofinesse.failover;

import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseConfig;

/**
 * Same purpose as FinesseHealthChecker but in FAILBACK scenario. Checks for connection to the Finesse using the given indicators and alerts listeners of a failover, if the conditions for failover are met.
 */
public class FinesseFailbackHealthChecker extends HealthChecker {

    /**
     * FinesseFailoverListener needs to be provided with the valid config and failover type (FAILOVER or FAILBACK)
     * @param listener
     * @param config
     * @param failoverType
     */
    public FinesseFailbackHealthChecker(FinesseFailoverListener listener, CiscoFinesseConfig config, FinesseFailoverType failoverType) {
        super(listener, config, failoverType);
    }

    @Override
    protected void doHealthCheck() {
        // Returning here only skips this scheduled run; the next run checks again.
        if (finesseHealthCheck == null) {
            logger.warn("Cannot perform health check as health check object is null.");
            return;
        }

        // Failback fires on the first successful probe, with no retry count. The failover checker
        // instead waits for several failures in a row.
        if (finesseHealthCheck.healthCheck()) {
           logger.info("Connection to primary Finesse Server: {} restored. Starting failback routine.", finesseHealthCheck);
           initiateFailover();
        } else {
            // checkInterval is in seconds, matching the period used in start().
            logger.warn("Connection to Primary Finesse Server: {} is still down. Retrying failback in {} seconds.", finesseHealthCheck, checkInterval);
        }
    }
}
