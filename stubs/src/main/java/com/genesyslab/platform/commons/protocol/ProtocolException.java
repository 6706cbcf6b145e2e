// Stand-in for the Genesys Platform SDK (commons.protocol.ProtocolException): a request the server refused or
// could not take.
package com.genesyslab.platform.commons.protocol;

public class ProtocolException extends Exception {

    public ProtocolException(String message) {
        super(message);
    }
}
