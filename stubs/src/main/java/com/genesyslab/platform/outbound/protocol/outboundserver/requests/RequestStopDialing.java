// Stand-in for the Genesys Platform SDK (outbound.protocol.outboundserver.requests.RequestStopDialing).
package com.genesyslab.platform.outbound.protocol.outboundserver.requests;

public class RequestStopDialing extends CampaignRequest {

    public static RequestStopDialing create() {
        return new RequestStopDialing();
    }
}
