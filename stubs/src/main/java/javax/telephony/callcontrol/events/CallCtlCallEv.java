/*
 * Stand-in for the JTAPI call control events (javax.telephony.callcontrol.events) of Cisco's JTAPI library: only the members TCC calls.
 */
package javax.telephony.callcontrol.events;

import javax.telephony.Address;
import javax.telephony.events.CallEv;

public interface CallCtlCallEv extends CallCtlEv, CallEv {

    Address getCallingAddress();

    Address getCalledAddress();

    Address getLastRedirectedAddress();
}
