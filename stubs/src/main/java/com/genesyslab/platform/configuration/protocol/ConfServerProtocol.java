// Stand-in for the Genesys Platform SDK (configuration.protocol.ConfServerProtocol): the Config Server protocol,
// joined to the in-process stand-in Config Server (com.genesyslab.standin.ConfigServerStandIn).
package com.genesyslab.platform.configuration.protocol;

import com.genesyslab.platform.commons.protocol.ClientChannel;
import com.genesyslab.platform.commons.protocol.Endpoint;
import com.genesyslab.standin.GenesysStandIn;
import com.genesyslab.standin.StandInServer;

public class ConfServerProtocol extends ClientChannel {
    private String userName;
    private String userPassword;

    public ConfServerProtocol(Endpoint endpoint) {
        super(endpoint);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Stored but never read here, while the SDK sends the password to log in when the channel
     * opens.
     */
    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    @Override
    protected StandInServer resolveServer() {
        return GenesysStandIn.get().getConfigServer();
    }
}
