/*
 * Pairs each failover type with its checker logic. Failover types get FinesseHealthChecker, which
 * counts down retries on failed checks before calling the listener. Failback types get
 * FinesseFailbackHealthChecker, which calls the listener when a check succeeds. The returned
 * checker is built but not scheduled; the caller must call start.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.failover.factory;

import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseConfig;
import com.evbenex.tcc.phonesystem.ciscofinesse.failover.FinesseFailbackHealthChecker;
import com.evbenex.tcc.phonesystem.ciscofinesse.failover.FinesseFailoverListener;
import com.evbenex.tcc.phonesystem.ciscofinesse.failover.FinesseFailoverType;
import com.evbenex.tcc.phonesystem.ciscofinesse.failover.FinesseHealthChecker;
import com.evbenex.tcc.phonesystem.ciscofinesse.failover.HealthChecker;

/**
 * Creates failover checker for the configured server
 */
public class HealthCheckerFactory {

    /**
     * Creates failover checker for the configured server
     * @param listener
     * @param config
     * @param failoverType
     * @return
     */
    public HealthChecker getHealthChecker(FinesseFailoverListener listener, CiscoFinesseConfig config, FinesseFailoverType failoverType) {
        HealthChecker checker;
        switch (failoverType) {
            case FINESSE_FAILOVER:
            case UCM_FAILOVER:
                // Both checker constructors build their probe through HealthCheckFactory, so an
                // unparsable host fails here, before anything is scheduled.
                checker = new FinesseHealthChecker(listener, config, failoverType);
                break;
            case FINESSE_FAILBACK:
            case UCM_FAILBACK:
                checker = new FinesseFailbackHealthChecker(listener, config, failoverType);
                break;
            default:
                // Only reachable if a new enum constant is added without a case here.
                throw new IncompatibleClassChangeError();
        }

        return checker;
    }
}
