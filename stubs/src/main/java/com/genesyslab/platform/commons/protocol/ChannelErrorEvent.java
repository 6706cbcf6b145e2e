// Stand-in for the Genesys Platform SDK (commons.protocol.ChannelErrorEvent).
package com.genesyslab.platform.commons.protocol;

import java.util.EventObject;

public class ChannelErrorEvent extends EventObject {
    /**
     * The cause shows only in toString here; the SDK's class also returns it from getCause().
     */
    private final Throwable cause;

    public ChannelErrorEvent(Object source, Throwable cause) {
        super(source);
        this.cause = cause;
    }

    @Override
    public String toString() {
        return "ChannelErrorEvent{" + cause + "}";
    }
}
