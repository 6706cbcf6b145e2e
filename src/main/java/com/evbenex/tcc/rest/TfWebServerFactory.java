/*
 * Enum singleton that caches one TfWebServer per port.
 */
package com.evbenex.tcc.rest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one web server per port, so a second caller for the same port gets the server that may
 * already be running.
 */
public enum TfWebServerFactory {
    INSTANCE;

    private final Map<Integer, TfWebServer> servers = new ConcurrentHashMap<>();

    public TfWebServer createServer(int port) {
        // computeIfAbsent creates a DefaultRestServerVerticle for the port at most once, even when
        // calls run at the same time.
        return servers.computeIfAbsent(port, DefaultRestServerVerticle::new);
    }
}
