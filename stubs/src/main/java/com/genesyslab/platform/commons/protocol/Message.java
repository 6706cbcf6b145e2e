// Stand-in for the Genesys Platform SDK (commons.protocol.Message): a request or event of a protocol.
package com.genesyslab.platform.commons.protocol;

public interface Message {

    String messageName();
}
