// Stand-in for the Genesys Platform SDK (outbound.protocol.OutboundServerProtocol): the Outbound Contact Server
// protocol, joined to the in-process stand-in Outbound server (com.genesyslab.standin.OutboundServerStandIn).
package com.genesyslab.platform.outbound.protocol;

import com.genesyslab.platform.commons.protocol.ClientChannel;
import com.genesyslab.platform.commons.protocol.Endpoint;
import com.genesyslab.standin.GenesysStandIn;
import com.genesyslab.standin.StandInServer;

public class OutboundServerProtocol extends ClientChannel {

    public OutboundServerProtocol() {
    }

    public OutboundServerProtocol(Endpoint endpoint) {
        super(endpoint);
    }

    @Override
    protected StandInServer resolveServer() {
        return GenesysStandIn.get().getOutboundServer();
    }
}
