// Stand-in for the Genesys Platform SDK (outbound.protocol.outboundserver.requests.RequestUnregisterCampaign).
package com.genesyslab.platform.outbound.protocol.outboundserver.requests;

public class RequestUnregisterCampaign extends CampaignRequest {

    public static RequestUnregisterCampaign create() {
        return new RequestUnregisterCampaign();
    }
}
