// Stand-in for the Genesys Platform SDK (outbound.protocol.outboundserver.requests.RequestGetCampaignStatus).
package com.genesyslab.platform.outbound.protocol.outboundserver.requests;

public class RequestGetCampaignStatus extends CampaignRequest {

    public static RequestGetCampaignStatus create() {
        return new RequestGetCampaignStatus();
    }
}
