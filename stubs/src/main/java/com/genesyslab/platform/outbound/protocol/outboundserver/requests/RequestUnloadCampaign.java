// Stand-in for the Genesys Platform SDK (outbound.protocol.outboundserver.requests.RequestUnloadCampaign).
package com.genesyslab.platform.outbound.protocol.outboundserver.requests;

public class RequestUnloadCampaign extends CampaignRequest {

    public static RequestUnloadCampaign create() {
        return new RequestUnloadCampaign();
    }
}
