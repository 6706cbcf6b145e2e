/*
 * Stand-in for the JTAPI core API (javax.telephony) that Cisco ships with its JTAPI library: only the members TCC calls.
 */
package javax.telephony;

public interface Terminal {

    String getName();

    Address[] getAddresses();

    TerminalConnection[] getTerminalConnections();
}
