package com.evbenex.tcc.phonesystem;

/**
 * State of the phone system.
 */
public enum PhoneSystemState {
    /** when phone system has been just created, but it's not running. */
    CREATED,
    /** when phone system is running, before any failover. */
    RUNNING_BEFORE_FAILOVER,
    /** when phone system is running, after a failover. */
    RUNNING_AFTER_FAILOVER
}
