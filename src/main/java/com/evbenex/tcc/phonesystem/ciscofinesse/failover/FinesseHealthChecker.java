package com.evbenex.tcc.phonesystem.ciscofinesse.failover;

import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseConfig;

/**
 * Checks for connection to the Finesse using the given indicators and alerts listeners of a failover, if the conditions for failover are met.
 */
public class FinesseHealthChecker extends HealthChecker {

    /**
     * FinesseFailoverListener needs to be provided with the valid config and failover type (FAILOVER or FAILBACK)
     * @param listener
     * @param config
     * @param failoverType
     */
    public FinesseHealthChecker(FinesseFailoverListener listener, CiscoFinesseConfig config, FinesseFailoverType failoverType) {
        super(listener, config, failoverType);
    }

    @Override
    protected void doHealthCheck() {
        if (finesseHealthCheck == null) {
            logger.warn("Cannot perform health check as health check object is null.");
            return;
        }

        this.healthCheckStatus = finesseHealthCheck.healthCheck();

        if (this.healthCheckStatus) {
            // Any success refills the retry budget, so only consecutive failures lead to failover.
            retries = this.maxRetries;
        }

        // Example with maxRetries 3: failures one to three log 2, 1 and 0 retries left, and the
        // fourth failure in a row starts failover.
        if (!healthCheckStatus && retries <= 0) {
            logger.error("Connection to Finesse: {} failed. Starting failover routine.", finesseHealthCheck);
            initiateFailover();
        } else if (!healthCheckStatus) {
            logger.info("Health check for Finesse: {} failed. Retries left: {}.", finesseHealthCheck, --retries);
        }
    }
}
