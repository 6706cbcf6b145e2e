/*
 * Immutable value that ConfigServerClient builds from a matched CfgPerson. It holds the person's
 * user name and DBID; there are no setters, so both stay as constructed.
 */
package com.evbenex.tcc.phonesystem.genesys.model;

/**
 * An agent (Config Server person) as the outbound code needs it: login name and DBID.
 */
public class GenesysAgent {

    private final String username;
    private final Integer DBID;

    public GenesysAgent(String username, Integer DBID) {
        this.username = username;
        this.DBID = DBID;
    }

    public String getUsername() {
        return username;
    }

    public Integer getDBID() {
        return DBID;
    }

    @Override
    public String toString() {
        return "GenesysAgent{username=" + username + ", DBID=" + DBID + "}";
    }
}
