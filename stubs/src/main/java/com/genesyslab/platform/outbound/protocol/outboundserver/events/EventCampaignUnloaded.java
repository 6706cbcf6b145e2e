// Stand-in for the Genesys Platform SDK (outbound.protocol.outboundserver.events.EventCampaignUnloaded).
package com.genesyslab.platform.outbound.protocol.outboundserver.events;

public class EventCampaignUnloaded extends CampaignEvent {

    public static EventCampaignUnloaded create() {
        return new EventCampaignUnloaded();
    }
}
