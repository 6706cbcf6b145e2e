// Stand-in for the Genesys Platform SDK (outbound.protocol.outboundserver.events.EventCampaignStatus).
package com.genesyslab.platform.outbound.protocol.outboundserver.events;

public class EventCampaignStatus extends CampaignEvent {

    public static EventCampaignStatus create() {
        return new EventCampaignStatus();
    }
}
