/*
 * Stand-in for Cisco's JTAPI extensions (com.cisco.jtapi.extensions): only the members TCC calls.
 */
package com.cisco.jtapi.extensions;

import javax.telephony.events.CallEv;

public interface CiscoCallEv extends CallEv {

    int getCiscoFeatureReason();
}
