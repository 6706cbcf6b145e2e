// Stand-in for the Genesys Platform SDK (commons.connection.configuration.ClientADDPOptions): ADDP option values.
package com.genesyslab.platform.commons.connection.configuration;

public class ClientADDPOptions {

    public enum AddpTraceMode {
        None, Local
    }
}
