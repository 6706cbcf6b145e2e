// Stand-in for the Genesys Platform SDK (outbound.protocol.outboundserver.requests.RequestLoadCampaign).
package com.genesyslab.platform.outbound.protocol.outboundserver.requests;

public class RequestLoadCampaign extends CampaignRequest {

    public static RequestLoadCampaign create() {
        return new RequestLoadCampaign();
    }
}
