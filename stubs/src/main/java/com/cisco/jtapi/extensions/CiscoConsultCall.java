/*
 * Stand-in for Cisco's JTAPI extensions (com.cisco.jtapi.extensions): only the members TCC calls.
 */
package com.cisco.jtapi.extensions;

import javax.telephony.TerminalConnection;

public interface CiscoConsultCall extends CiscoCall {

    /**
     * Null for a call that was not started as a consult call.
     */
    TerminalConnection getConsultingTerminalConnection();
}
