// Stand-in for the Genesys Platform SDK (commons.protocol.ChannelListener): channel open, close and error events.
package com.genesyslab.platform.commons.protocol;

import java.util.EventObject;

public interface ChannelListener {

    void onChannelOpened(EventObject eventObject);

    void onChannelClosed(ChannelClosedEvent channelClosedEvent);

    void onChannelError(ChannelErrorEvent channelErrorEvent);
}
