// Stand-in for the Genesys Platform SDK (commons.protocol.ChannelClosedEvent).
package com.genesyslab.platform.commons.protocol;

import java.util.EventObject;

public class ChannelClosedEvent extends EventObject {

    public ChannelClosedEvent(Object source) {
        super(source);
    }
}
