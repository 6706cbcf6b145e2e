// Stand-in for the Genesys Platform SDK (outbound.protocol.outboundserver.events.EventCampaignLoaded).
package com.genesyslab.platform.outbound.protocol.outboundserver.events;

public class EventCampaignLoaded extends CampaignEvent {

    public static EventCampaignLoaded create() {
        return new EventCampaignLoaded();
    }
}
