// Stand-in for the Genesys Platform SDK (outbound.protocol.outboundserver.events.EventCampaignUnregistered).
package com.genesyslab.platform.outbound.protocol.outboundserver.events;

public class EventCampaignUnregistered extends CampaignEvent {

    public static EventCampaignUnregistered create() {
        return new EventCampaignUnregistered();
    }
}
