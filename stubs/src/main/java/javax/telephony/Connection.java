/*
 * Stand-in for the JTAPI core API (javax.telephony) that Cisco ships with its JTAPI library: only the members TCC calls.
 */
package javax.telephony;

public interface Connection {

    int ALERTING = 50;

    int getState();

    Call getCall();

    Address getAddress();

    TerminalConnection[] getTerminalConnections();

    void disconnect() throws PrivilegeViolationException, ResourceUnavailableException, MethodNotSupportedException,
            InvalidStateException;
}
