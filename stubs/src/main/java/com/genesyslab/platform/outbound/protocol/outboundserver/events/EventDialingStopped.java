// Stand-in for the Genesys Platform SDK (outbound.protocol.outboundserver.events.EventDialingStopped).
package com.genesyslab.platform.outbound.protocol.outboundserver.events;

public class EventDialingStopped extends CampaignEvent {

    public static EventDialingStopped create() {
        return new EventDialingStopped();
    }
}
