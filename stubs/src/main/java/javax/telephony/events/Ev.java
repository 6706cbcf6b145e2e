/*
 * Stand-in for the JTAPI core events (javax.telephony.events) of Cisco's JTAPI library: only the members TCC calls.
 */
package javax.telephony.events;

public interface Ev {

    int getCause();

    int getMetaCode();
}
