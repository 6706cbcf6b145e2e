/*
 * Stand-in for com.avaya.cmapi.ServiceProvider of the Avaya DMCC Java SDK, which no registry
 * serves: a session with the server that hands out the service objects by class name.
 * No switch stand-in is attached yet, so getServiceProvider refuses to open a session.
 */
package com.avaya.cmapi;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServiceProvider {
    private final String negotiatedAPIVersion;
    private final Map<String, Object> services;
    private final List<ServiceProviderListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean connected = true;
    private volatile boolean sessionActive = true;

    protected ServiceProvider(String negotiatedAPIVersion, Map<String, Object> services) {
        this.negotiatedAPIVersion = negotiatedAPIVersion;
        this.services = services;
    }

    public static ServiceProvider getServiceProvider(Properties properties) throws Exception {
        throw new IOException("No switch is attached to the SDK stand-in; cannot open a session to "
                + properties.getProperty("cmapi.server_ip") + ":" + properties.getProperty("cmapi.server_port"));
    }

    public Object getService(String serviceClassName) {
        return services.get(serviceClassName);
    }

    public String getNegotiatedAPIVersion() {
        return negotiatedAPIVersion;
    }

    public void addServiceProviderListener(ServiceProviderListener listener) {
        listeners.add(listener);
    }

    public void disconnect(boolean terminateSession) {
        connected = false;
        if (terminateSession) {
            sessionActive = false;
        }
    }

    public void reconnect() throws Exception {
        if (!sessionActive) {
            throw new IOException("The session has been terminated; a new provider is needed");
        }
        connected = true;
    }

    public boolean isConnected() {
        return connected;
    }
}
