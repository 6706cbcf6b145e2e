/*
 * Chooses the host to connect to for a failover type: failover types give the config's current
 * Finesse or UCM host, and failback types give the primary one.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.utils;

import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseConfig;
import com.evbenex.tcc.phonesystem.ciscofinesse.failover.FinesseFailoverType;

public class FinesseConfigUtils
{

    public static String getHostDependingOnFailoverType( CiscoFinesseConfig config, FinesseFailoverType failoverType )
    {
        String currentHost;

        switch (failoverType) {

            case FINESSE_FAILOVER:
                currentHost = config.getCurrentHost();
                break;
            case UCM_FAILOVER:
                currentHost = config.getCurrentUcmHost();
                break;
            case FINESSE_FAILBACK:
                currentHost = config.getPrimaryHost();
                break;
            case UCM_FAILBACK:
                currentHost = config.getPrimaryUcmHost();
                break;
            default:
                // Reached only by a FinesseFailoverType constant that has no case above; a null
                // type fails earlier, at the switch.
                throw new IncompatibleClassChangeError();
        }
        return currentHost;
    }


}
