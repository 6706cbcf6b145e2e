/*
 * Stand-in for Cisco's JTAPI extensions (com.cisco.jtapi.extensions): only the members TCC calls.
 */
package com.cisco.jtapi.extensions;

import javax.telephony.TerminalConnection;

public interface CiscoTransferEndEv extends CiscoCallEv {

    CiscoCall getFinalCall();

    CiscoCall getTransferredCall();

    TerminalConnection getTransferController();
}
