// Stand-in for the Genesys Platform SDK (commons.protocol.MessageHandler): receives a protocol's unsolicited events
// (and, with copy-response on, the responses to requests).
package com.genesyslab.platform.commons.protocol;

public interface MessageHandler {

    void onMessage(Message message);
}
