/*
 * Stand-in for the JTAPI core API (javax.telephony) that Cisco ships with its JTAPI library: only the members TCC calls.
 */
package javax.telephony;

public interface Call {

    Connection[] getConnections();

    int getState();

    Connection[] connect(Terminal origterm, Address origaddr, String dialedDigits)
            throws ResourceUnavailableException, PrivilegeViolationException, InvalidPartyException,
            InvalidArgumentException, InvalidStateException, MethodNotSupportedException;
}
