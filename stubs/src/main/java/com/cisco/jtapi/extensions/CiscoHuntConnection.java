/*
 * Stand-in for Cisco's JTAPI extensions (com.cisco.jtapi.extensions): only the members TCC calls.
 */
package com.cisco.jtapi.extensions;

public interface CiscoHuntConnection extends CiscoConnection {

    /**
     * The connections of the hunt list members the call is offered to.
     */
    CiscoConnection[] getAgentConnections();
}
