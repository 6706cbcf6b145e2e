// Stand-in for the Genesys Platform SDK (outbound.protocol.outboundserver.requests.RequestRegisterCampaign).
package com.genesyslab.platform.outbound.protocol.outboundserver.requests;

public class RequestRegisterCampaign extends CampaignRequest {

    public static RequestRegisterCampaign create() {
        return new RequestRegisterCampaign();
    }
}
