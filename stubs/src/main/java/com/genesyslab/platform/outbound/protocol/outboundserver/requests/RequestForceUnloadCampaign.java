// Stand-in for the Genesys Platform SDK (outbound.protocol.outboundserver.requests.RequestForceUnloadCampaign).
package com.genesyslab.platform.outbound.protocol.outboundserver.requests;

public class RequestForceUnloadCampaign extends CampaignRequest {

    public static RequestForceUnloadCampaign create() {
        return new RequestForceUnloadCampaign();
    }
}
