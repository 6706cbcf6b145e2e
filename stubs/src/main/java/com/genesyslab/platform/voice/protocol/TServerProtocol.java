// Stand-in for the Genesys Platform SDK (voice.protocol.TServerProtocol): the T-Server protocol, joined to the
// in-process stand-in T-Server (com.genesyslab.standin.TServerStandIn).
package com.genesyslab.platform.voice.protocol;

import com.genesyslab.platform.commons.protocol.ClientChannel;
import com.genesyslab.platform.commons.protocol.Endpoint;
import com.genesyslab.standin.GenesysStandIn;
import com.genesyslab.standin.StandInServer;

public class TServerProtocol extends ClientChannel {

    public TServerProtocol(Endpoint endpoint) {
        super(endpoint);
    }

    @Override
    protected StandInServer resolveServer() {
        return GenesysStandIn.get().getTServer(getEndpoint().getPort());
    }
}
