/*
 * Stand-in for the JTAPI core API (javax.telephony) that Cisco ships with its JTAPI library: only the members TCC calls.
 */
package javax.telephony;

import javax.telephony.events.CallEv;

public interface CallObserver {

    void callChangedEvent(CallEv[] eventList);
}
