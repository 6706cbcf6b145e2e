/*
 * Callbacks that HealthChecker.initiateFailover calls, one for each failover type.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.failover;

public interface FinesseFailoverListener {
    public void onFinesseFailover();
    public void onFinesseUCMFailover();

    public void onFinesseFailback();
    public void onFinesseUCMFailback();
}
