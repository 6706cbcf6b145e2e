// Stand-in for the Genesys Platform SDK (outbound.protocol.outboundserver.requests.RequestStartDialing).
package com.genesyslab.platform.outbound.protocol.outboundserver.requests;

public class RequestStartDialing extends CampaignRequest {

    public static RequestStartDialing create() {
        return new RequestStartDialing();
    }
}
