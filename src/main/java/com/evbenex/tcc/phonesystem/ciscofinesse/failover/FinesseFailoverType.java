/*
 * Names the four failover kinds, and maps each one to an adapter module name. A Finesse kind and
 * its UCM partner share the same name.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.failover;

public enum FinesseFailoverType {
    FINESSE_FAILOVER, UCM_FAILOVER, FINESSE_FAILBACK, UCM_FAILBACK;

    public String getInitializationModuleName() {
        String moduleName;
        switch (this) {
            case FINESSE_FAILOVER:
            case FINESSE_FAILBACK:
                moduleName = "CiscoFinesseAdapter";
                break;
            case UCM_FAILOVER:
            case UCM_FAILBACK:
                moduleName = "CiscoFinesseAdapter UCM Module";
                break;
            // This cannot be reached with the four constants above. It throws only if a constant
            // is added without a case here.
            default:
                throw new IncompatibleClassChangeError();
        }

        return moduleName;
    }
}
