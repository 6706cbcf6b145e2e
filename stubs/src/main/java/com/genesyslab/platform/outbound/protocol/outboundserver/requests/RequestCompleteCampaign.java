// Stand-in for the Genesys Platform SDK (outbound.protocol.outboundserver.requests.RequestCompleteCampaign).
package com.genesyslab.platform.outbound.protocol.outboundserver.requests;

public class RequestCompleteCampaign extends CampaignRequest {

    public static RequestCompleteCampaign create() {
        return new RequestCompleteCampaign();
    }
}
