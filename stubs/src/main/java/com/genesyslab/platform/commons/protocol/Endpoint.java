// Stand-in for the Genesys Platform SDK (commons.protocol.Endpoint): name, host and port of a Genesys server.
package com.genesyslab.platform.commons.protocol;

import com.genesyslab.platform.commons.connection.configuration.PropertyConfiguration;

public class Endpoint {
    private final String name;
    private final String host;
    private final int port;
    private final PropertyConfiguration configuration;

    public Endpoint(String name, String host, int port) {
        this(name, host, port, null);
    }

    public Endpoint(String name, String host, int port, PropertyConfiguration configuration) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.configuration = configuration;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return name + "@" + host + ":" + port + (configuration != null ? " " + configuration : "");
    }
}
