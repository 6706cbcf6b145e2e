/*
 * Collects, once at construction, what a status-poller connection needs from the adapter and from
 * one AES server entry. The switch-wide values and the event targets are final. The AES address,
 * port and credentials have setters and can be replaced later.
 */
package com.evbenex.tcc.phonesystem.avaya;

import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.cache.PSCache;

/**
 * What the agent status poller needs to reach the AES XML interface: the AES address and
 * credentials, the switch name and call server address for the device IDs, and where the statuses
 * go (event listener and cache). Without an AES server the adapter's primary one is used.
 */
public class CmapiConnectorParameters {

    private final PSEventListener psEventListener;
    private final PSCache psCache;
    private final String cSwitchName;
    private final String callServerIp;
    private final boolean secureConnection;
    private String cmIp;
    private String cmHost;
    private int cmPort;
    private String username;
    private String password;

    public CmapiConnectorParameters(AvayaAdapter avayaAdapter, PSCache psCache) {
        // Delegates with the adapter's primary AES server; a null server fails in the other
        // constructor at its first getter.
        this(avayaAdapter, psCache, avayaAdapter.getPrimaryAvayaAESServer());
    }

    public CmapiConnectorParameters(AvayaAdapter avayaAdapter, PSCache psCache, AvayaAESServer aesServer) {
        this.psEventListener = avayaAdapter.getEventListener();
        this.psCache = psCache;
        this.cSwitchName = avayaAdapter.getSwitchname();
        this.callServerIp = avayaAdapter.getCallServer();
        // parseBoolean gives true only for "true" in any letter case; null or any other text gives
        // false.
        this.secureConnection = Boolean.parseBoolean(aesServer.getSecure());
        this.cmIp = aesServer.getServerIp();
        this.cmHost = aesServer.getServerHostname();
        // The port must be decimal text, so "4721" gives 4721. Null or any other text throws
        // NumberFormatException and no object is built.
        this.cmPort = Integer.parseInt(aesServer.getServerPort());
        this.username = aesServer.getUsername();
        this.password = aesServer.getPassword();
    }

    public PSEventListener getPsEventListener() {
        return psEventListener;
    }

    public PSCache getPsCache() {
        return psCache;
    }

    public String getcSwitchName() {
        return cSwitchName;
    }

    public String getCallServerIp() {
        return callServerIp;
    }

    public boolean isSecureConnection() {
        return secureConnection;
    }

    public String getCmIp() {
        return cmIp;
    }

    public void setCmIp(String cmIp) {
        this.cmIp = cmIp;
    }

    public String getCmHost() {
        return cmHost;
    }

    public void setCmHost(String cmHost) {
        this.cmHost = cmHost;
    }

    public int getCmPort() {
        return cmPort;
    }

    public void setCmPort(int cmPort) {
        this.cmPort = cmPort;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
