/*
 * Holds AXL settings: version, credentials and a fixed host list with a cursor that setNextHost
 * moves round-robin. The version, username and password fields are public and mutable.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.axl;

import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoUcmInitializerData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AxlProperties {
    // the logger
    private static final Logger logger = LoggerFactory.getLogger(AxlProperties.class);
    // the axl version
    public String axlVersion;
    // the username for axl
    public String username;
    // the password for axl
    public String password;
    // the hosts
    private final String[] hosts;
    // the current host index
    private int currentHostIndex = 0;

    public AxlProperties(String axlVersion, String[] hosts, String username, String password) {
        this.axlVersion = axlVersion;
        this.hosts = hosts;
        this.username = username;
        this.password = password;
    }

    /**
     * Builds a one-element host list from the initializer config, so rotation always returns to
     * that same host.
     */
    public AxlProperties(CiscoUcmInitializerData ciscoUcmInitializerData) {
        this(ciscoUcmInitializerData.getDefaultAxlVersion(),
            new String[] { ciscoUcmInitializerData.getConfig().getCurrentUcmHost() },
            ciscoUcmInitializerData.getConfig().getUcmApplicationUserName(),
            new String(ciscoUcmInitializerData.getConfig().getUcmApplicationUserPassword()));

    }

    // set the next host
    public void setNextHost() {
        // Wraps to 0 past the last host: with three hosts the index goes 0, 1, 2, 0. The host
        // array must be non-empty, or the lookup below throws.
        currentHostIndex++;
        if (currentHostIndex >= hosts.length)
            currentHostIndex = 0;
        logger.info("Next host: {}", hosts[currentHostIndex]);
    }

    // get the current host
    public String getCurrentHost() {
        return hosts[currentHostIndex];
    }
}
