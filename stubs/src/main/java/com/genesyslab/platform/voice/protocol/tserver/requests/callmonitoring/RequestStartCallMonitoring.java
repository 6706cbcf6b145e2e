// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.callmonitoring.RequestStartCallMonitoring).
package com.genesyslab.platform.voice.protocol.tserver.requests.callmonitoring;

import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.voice.protocol.tserver.RegModeMask;

public class RequestStartCallMonitoring implements Message {
    private RegModeMask regMode;
    private KeyValueCollection extensions;

    public static RequestStartCallMonitoring create(RegModeMask regMode) {
        RequestStartCallMonitoring request = new RequestStartCallMonitoring();
        request.regMode = regMode;
        return request;
    }

    public void setExtensions(KeyValueCollection extensions) {
        this.extensions = extensions;
    }

    @Override
    public String messageName() {
        return "RequestStartCallMonitoring";
    }

    @Override
    public String toString() {
        return "RequestStartCallMonitoring{regMode=" + regMode + ", extensions=" + extensions + "}";
    }
}
