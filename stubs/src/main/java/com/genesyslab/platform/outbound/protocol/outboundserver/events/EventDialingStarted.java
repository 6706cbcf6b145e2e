// Stand-in for the Genesys Platform SDK (outbound.protocol.outboundserver.events.EventDialingStarted).
package com.genesyslab.platform.outbound.protocol.outboundserver.events;

public class EventDialingStarted extends CampaignEvent {

    public static EventDialingStarted create() {
        return new EventDialingStarted();
    }
}
