package com.evbenex.tcc.phonesystem.ciscoucm.login;

/**
 * A full login monitors the user's extensions and logs the agent in on the presence server; the
 * Finesse login only adds a call observer to the extensions.
 */
public enum CiscoLoginMethod {
    CISCO_UCM_FULL_LOGIN,
    CISCO_UCM_LOGIN_FOR_FINESSE
}
