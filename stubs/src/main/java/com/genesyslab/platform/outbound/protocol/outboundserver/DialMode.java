// Stand-in for the Genesys Platform SDK (outbound.protocol.outboundserver.DialMode): a campaign group's dialing mode.
package com.genesyslab.platform.outbound.protocol.outboundserver;

public enum DialMode {
    Predictive, Progressive, Preview, PushPreview
}
