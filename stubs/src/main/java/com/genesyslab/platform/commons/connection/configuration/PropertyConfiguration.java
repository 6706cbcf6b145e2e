// Stand-in for the Genesys Platform SDK (commons.connection.configuration.PropertyConfiguration): the connection
// options of an Endpoint (ADDP keep-alive and free options). The in-process stand-in servers keep no real socket,
// so these options are only held and shown.
package com.genesyslab.platform.commons.connection.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

public class PropertyConfiguration {
    private final Map<String, String> options = new LinkedHashMap<>();

    public void setUseAddp(boolean useAddp) {
        options.put("protocol", useAddp ? "addp" : "");
    }

    public void setAddpClientTimeout(int timeout) {
        options.put("addp-timeout", String.valueOf(timeout));
    }

    public void setAddpServerTimeout(int timeout) {
        options.put("addp-remote-timeout", String.valueOf(timeout));
    }

    public void setAddpTraceMode(ClientADDPOptions.AddpTraceMode traceMode) {
        options.put("addp-trace-mode", String.valueOf(traceMode));
    }

    public void setOption(String key, String value) {
        options.put(key, value);
    }

    @Override
    public String toString() {
        return options.toString();
    }
}
