// Stand-in for the Genesys Platform SDK (outbound.protocol.outboundserver.events.EventCampaignRegistered).
package com.genesyslab.platform.outbound.protocol.outboundserver.events;

public class EventCampaignRegistered extends CampaignEvent {

    public static EventCampaignRegistered create() {
        return new EventCampaignRegistered();
    }
}
