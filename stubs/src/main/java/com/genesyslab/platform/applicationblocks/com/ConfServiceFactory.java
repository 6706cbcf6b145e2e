// Stand-in for the Genesys Platform SDK (applicationblocks.com.ConfServiceFactory): an IConfService over an opened
// ConfServerProtocol; the objects come from the in-process stand-in Config Server.
package com.genesyslab.platform.applicationblocks.com;

import com.genesyslab.platform.configuration.protocol.ConfServerProtocol;
import com.genesyslab.standin.GenesysStandIn;

public final class ConfServiceFactory {

    private ConfServiceFactory() {
    }

    public static IConfService createConfService(ConfServerProtocol protocol) {
        return new IConfService() {
            @Override
            public <T> java.util.Collection<T> retrieveMultipleObjects(Class<T> type) throws ConfigException {
                if (!protocol.isOpened()) {
                    throw new ConfigException("Config Server protocol is not opened");
                }
                return GenesysStandIn.get().getConfigServer().retrieve(type);
            }
        };
    }
}
