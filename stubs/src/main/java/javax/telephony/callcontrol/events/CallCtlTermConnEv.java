/*
 * Stand-in for the JTAPI call control events (javax.telephony.callcontrol.events) of Cisco's JTAPI library: only the members TCC calls.
 */
package javax.telephony.callcontrol.events;

import javax.telephony.events.TermConnEv;

public interface CallCtlTermConnEv extends CallCtlCallEv, TermConnEv {
}
