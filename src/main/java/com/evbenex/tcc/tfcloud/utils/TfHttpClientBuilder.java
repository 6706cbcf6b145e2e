/*
 * Creates a fresh Unirest client on each call, setting the timeouts and, from
 * ProxyServerConfigurationHolder, an optional proxy.
 */
package com.evbenex.tcc.tfcloud.utils;

import com.evbenex.tcc.tfcloud.proxy.ProxyServer;
import com.evbenex.tcc.tfcloud.proxy.ProxyServerConfigurationHolder;

import java.util.Collection;

import kong.unirest.Proxy;
import kong.unirest.Unirest;
import kong.unirest.UnirestInstance;

/**
 * Builds a Unirest client with the given timeouts (ms), through the configured proxy if there is
 * one. The caller closes it.
 */
public class TfHttpClientBuilder {

    public static UnirestInstance buildHttpClient(int connectTimeout, int socketTimeout) {
        // A separate instance, so its settings and its closing don't touch Unirest's shared
        // default client.
        UnirestInstance unirest = Unirest.spawnInstance();
        unirest.config()
                .connectTimeout(connectTimeout)
                .socketTimeout(socketTimeout);
        Collection<ProxyServer> proxyServers = ProxyServerConfigurationHolder.getProxyServers();
        if (!proxyServers.isEmpty()) {
            // Only the first configured proxy is used, and its username and password may be null.
            ProxyServer proxyServer = proxyServers.iterator().next();
            unirest.config().proxy(new Proxy(proxyServer.getHost(), proxyServer.getPort(),
                    proxyServer.getUsername(), proxyServer.getPassword()));
        }
        return unirest;
    }
}
