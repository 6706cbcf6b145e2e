/*
 * Immutable description of one TCC: a name, a host and a port. toString joins them as the name, a
 * space, then host:port.
 */
package com.evbenex.tcc.ha;

/**
 * One TCC of an HA pair, reached through its REST API at host and port.
 */
public class TccInstance {
    private final String name;
    /**
     * A boxed Integer, so the port may be null; toString then prints "null" after the colon.
     */
    private final Integer port;
    private final String host;

    public TccInstance(String name, Integer port, String host) {
        this.name = name;
        this.port = port;
        this.host = host;
    }

    public String getName() {
        return name;
    }

    public Integer getPort() {
        return port;
    }

    public String getHost() {
        return host;
    }

    @Override
    public String toString() {
        return name + " " + host + ":" + port;
    }
}
