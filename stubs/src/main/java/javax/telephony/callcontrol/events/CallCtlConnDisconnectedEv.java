/*
 * Stand-in for the JTAPI call control events (javax.telephony.callcontrol.events) of Cisco's JTAPI library: only the members TCC calls.
 */
package javax.telephony.callcontrol.events;

public interface CallCtlConnDisconnectedEv extends CallCtlConnEv {
}
