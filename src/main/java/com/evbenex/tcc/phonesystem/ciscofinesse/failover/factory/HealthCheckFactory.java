/*
 * Chooses the probe for a failover type. Finesse kinds get a FinesseServerHealthCheck, which also
 * tests the XMPP port from the config. UCM kinds get a single-port FinesseHealthCheck. Both use
 * the config's health-check timeout. The two overloads differ only in where the host string comes
 * from: FinesseConfigUtils for that failover type, or the caller.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.failover.factory;

import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseConfig;
import com.evbenex.tcc.phonesystem.ciscofinesse.failover.FinesseFailoverType;
import com.evbenex.tcc.phonesystem.ciscofinesse.failover.FinesseHealthCheck;
import com.evbenex.tcc.phonesystem.ciscofinesse.failover.FinesseServerHealthCheck;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseConfigUtils;

/**
 * Creates health checks for the configured server
 */
public class HealthCheckFactory {

    /**
     * Creates health check for the configured server
     * @param config
     * @param failoverType
     * @return
     */
    public FinesseHealthCheck getHealthCheck(CiscoFinesseConfig config, FinesseFailoverType failoverType) {
        FinesseHealthCheck check;

        switch (failoverType) {
            case FINESSE_FAILOVER:
            case FINESSE_FAILBACK:
                check = new FinesseServerHealthCheck(FinesseConfigUtils.getHostDependingOnFailoverType(config, failoverType), config.getHealthCheckTimeout(),
                        config.getXmppPort());
                break;
            case UCM_FAILOVER:
            case UCM_FAILBACK:
                check = new FinesseHealthCheck(FinesseConfigUtils.getHostDependingOnFailoverType(config, failoverType), config.getHealthCheckTimeout());
                break;
            default:
                // Only reachable if a constant is added to FinesseFailoverType without a case
                // here.
                throw new IncompatibleClassChangeError();
        }

        return check;
    }

    /**
     * Creates health check for the given host
     * @param config
     * @param failoverType
     * @param host
     * @return
     */
    public FinesseHealthCheck getHealthCheck(CiscoFinesseConfig config, FinesseFailoverType failoverType, String host) {
        FinesseHealthCheck check;

        switch (failoverType) {
            case FINESSE_FAILOVER:
            case FINESSE_FAILBACK:
                // The caller's host must use the same address:port form. A null XMPP port from the
                // config leaves 5223 in place.
                check = new FinesseServerHealthCheck(host, config.getHealthCheckTimeout(), config.getXmppPort());
                break;
            case UCM_FAILOVER:
            case UCM_FAILBACK:
                check = new FinesseHealthCheck(host, config.getHealthCheckTimeout());
                break;
            default:
                throw new IncompatibleClassChangeError();
        }

        return check;
    }
}
