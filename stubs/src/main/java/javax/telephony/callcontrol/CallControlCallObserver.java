/*
 * Stand-in for the JTAPI call control package (javax.telephony.callcontrol) of Cisco's JTAPI library: only the members TCC calls.
 */
package javax.telephony.callcontrol;

import javax.telephony.CallObserver;

public interface CallControlCallObserver extends CallObserver {
}
