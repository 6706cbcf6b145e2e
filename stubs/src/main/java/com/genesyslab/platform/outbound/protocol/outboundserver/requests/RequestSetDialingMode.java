// Stand-in for the Genesys Platform SDK (outbound.protocol.outboundserver.requests.RequestSetDialingMode).
package com.genesyslab.platform.outbound.protocol.outboundserver.requests;

import com.genesyslab.platform.outbound.protocol.outboundserver.DialMode;

public class RequestSetDialingMode extends CampaignRequest {
    private DialMode dialMode;

    public static RequestSetDialingMode create() {
        return new RequestSetDialingMode();
    }

    public DialMode getDialMode() {
        return dialMode;
    }

    public void setDialMode(DialMode dialMode) {
        this.dialMode = dialMode;
    }
}
