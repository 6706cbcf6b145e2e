// Stand-in for the Genesys Platform SDK (outbound.protocol.outboundserver.events.EventDialingModeChanged).
package com.genesyslab.platform.outbound.protocol.outboundserver.events;

public class EventDialingModeChanged extends CampaignEvent {

    public static EventDialingModeChanged create() {
        return new EventDialingModeChanged();
    }
}
