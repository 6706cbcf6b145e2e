/*
 * Stand-in for com.avaya.cmapi.ServiceProvider of the Avaya DMCC Java SDK, which no registry
 * serves: a session with the server that hands out the service objects by class name. The server end is the
 * switch stand-in (stubs.avaya.AvayaSwitch) in the same JVM.
 */
package com.avaya.cmapi;

import java.util.Map;
import java.util.Properties;

import stubs.avaya.AvayaSession;
import stubs.avaya.AvayaSwitch;

public class ServiceProvider {
    private final String negotiatedAPIVersion;
    private final AvayaSession session;
    private final Map<String, Object> services;

    protected ServiceProvider(String negotiatedAPIVersion, Map<String, Object> services) {
        this(negotiatedAPIVersion, null, services);
    }

    private ServiceProvider(String negotiatedAPIVersion, AvayaSession session, Map<String, Object> services) {
        this.negotiatedAPIVersion = negotiatedAPIVersion;
        this.session = session;
        this.services = services;
    }

    public static ServiceProvider getServiceProvider(Properties properties) throws Exception {
        AvayaSession session = AvayaSwitch.get().openSession(properties.getProperty("cmapi.server_ip"),
                properties.getProperty("cmapi.server_port"), properties.getProperty("cmapi.username"),
                properties.getProperty("cmapi.password"));
        String offered = properties.getProperty("cmapi.api_version_list", APIProtocolVersion.VERSION_LIST);
        // Takes the first version in the offered list as the negotiated one, with no exchange with
        // any server. An offered list of "8.1,7.1" gives "8.1". In the DMCC SDK the server chooses
        // the version from the offered list when the session starts.
        return new ServiceProvider(offered.split(",")[0], session, session.services());
    }

    public Object getService(String serviceClassName) {
        return services.get(serviceClassName);
    }

    public String getNegotiatedAPIVersion() {
        return negotiatedAPIVersion;
    }

    public void addServiceProviderListener(ServiceProviderListener listener) {
        session.addListener(listener);
    }

    public void disconnect(boolean terminateSession) {
        session.close(terminateSession);
    }

    public void reconnect() throws Exception {
        session.reconnect();
    }
}
