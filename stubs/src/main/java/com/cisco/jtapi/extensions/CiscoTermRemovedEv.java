/*
 * Stand-in for Cisco's JTAPI extensions (com.cisco.jtapi.extensions): only the members TCC calls.
 */
package com.cisco.jtapi.extensions;

import javax.telephony.Terminal;
import javax.telephony.events.ProvEv;

public interface CiscoTermRemovedEv extends ProvEv {

    Terminal getTerminal();
}
