/*
 * Holds fixed proxy settings, built from the app config and turned into the HTTP client's proxy.
 */
package com.evbenex.tcc.tfcloud.proxy;

/**
 * An HTTP proxy the cloud connections go through; username and password may be null.
 */
public class ProxyServer {
    private final String host;
    private final int port;
    private final String username;
    private final String password;

    public ProxyServer(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        // Gives only host and port, so logging a proxy never prints its credentials.
        return host + ":" + port;
    }
}
