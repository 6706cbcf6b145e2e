/*
 * Stand-in for Cisco's JTAPI extensions (com.cisco.jtapi.extensions): only the members TCC calls.
 */
package com.cisco.jtapi.extensions;

import javax.telephony.events.AddrEv;

public interface CiscoAddrInServiceEv extends AddrEv {
}
