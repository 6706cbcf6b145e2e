/*
 * Stand-in for Cisco's JTAPI extensions (com.cisco.jtapi.extensions): only the members TCC calls.
 */
package com.cisco.jtapi.extensions;

import javax.telephony.InvalidStateException;
import javax.telephony.MethodNotSupportedException;
import javax.telephony.PrivilegeViolationException;
import javax.telephony.ResourceUnavailableException;
import javax.telephony.callcontrol.CallControlConnection;

/**
 * Adds connection ID, reason, party info and per-party disconnect to CallControlConnection.
 */
public interface CiscoConnection extends CallControlConnection {

    CiscoConnectionID getConnectionID();

    int getReason();

    CiscoPartyInfo[] getPartyInfo();

    void disconnect(CiscoPartyInfo partyInfo) throws PrivilegeViolationException, ResourceUnavailableException,
            MethodNotSupportedException, InvalidStateException;
}
