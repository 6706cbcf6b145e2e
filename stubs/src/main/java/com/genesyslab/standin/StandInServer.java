// Part of the in-process stand-in of the Genesys servers behind the Platform SDK stand-in: what a ClientChannel
// is joined to in place of a socket.
package com.genesyslab.standin;

import com.genesyslab.platform.commons.protocol.ClientChannel;
import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.commons.protocol.ProtocolException;

public interface StandInServer {

    void connect(ClientChannel client) throws ProtocolException;

    void disconnect(ClientChannel client);

    Message handle(ClientChannel client, Message request) throws ProtocolException;
}
