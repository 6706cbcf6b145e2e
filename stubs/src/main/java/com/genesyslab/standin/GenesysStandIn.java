// In-process stand-in of the Genesys servers behind the Platform SDK stand-in: one Config Server (objects from a
// JSON data file, path in system property genesys.standin.data, default stubs/data/genesys/config.json), one
// Outbound Contact Server (keeps campaign group state) and a T-Server per endpoint port (delivers user events to
// DNs). Each T-Server also listens on 127.0.0.1 at its endpoint port (setting genesys.tserver.port) for control
// lines, see TServerStandIn.
package com.genesyslab.standin;

import com.genesyslab.platform.commons.collections.KeyValueCollection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GenesysStandIn {
    private static final GenesysStandIn INSTANCE = new GenesysStandIn();

    private final ConfigServerStandIn configServer = new ConfigServerStandIn();
    private final Map<Integer, TServerStandIn> tServers = new ConcurrentHashMap<>();
    private final OutboundServerStandIn outboundServer = new OutboundServerStandIn(configServer, this);

    private GenesysStandIn() {
    }

    public static GenesysStandIn get() {
        return INSTANCE;
    }

    public ConfigServerStandIn getConfigServer() {
        return configServer;
    }

    public OutboundServerStandIn getOutboundServer() {
        return outboundServer;
    }

    public TServerStandIn getTServer(int port) {
        return tServers.computeIfAbsent(port, p -> new TServerStandIn(p, outboundServer));
    }

    /**
     * Sends a user event to a DN through every T-Server.
     */
    void sendUserEvent(String dn, KeyValueCollection userData) {
        tServers.values().forEach(tServer -> tServer.sendUserEvent(dn, userData));
    }
}
