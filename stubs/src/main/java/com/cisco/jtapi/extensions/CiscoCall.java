/*
 * Stand-in for Cisco's JTAPI extensions (com.cisco.jtapi.extensions): only the members TCC calls.
 */
package com.cisco.jtapi.extensions;

import javax.telephony.Address;
import javax.telephony.callcontrol.CallControlCall;

/**
 * The string form of {@link #getCallID()} is the call id as a decimal number.
 */
public interface CiscoCall extends CallControlCall {

    CiscoCallID getCallID();

    Address getCurrentCallingAddress();

    Address getCurrentCalledAddress();

    boolean isConference();
}
