/*
 * Stand-in for the JTAPI core API (javax.telephony) that Cisco ships with its JTAPI library: only the members TCC calls.
 */
package javax.telephony;

public interface Provider {

    int IN_SERVICE = 16;

    int getState();

    void shutdown();

    Call createCall() throws ResourceUnavailableException, InvalidStateException, PrivilegeViolationException,
            MethodNotSupportedException;

    Address getAddress(String number) throws InvalidArgumentException;

    Address[] getAddresses() throws ResourceUnavailableException;

    Terminal getTerminal(String name) throws InvalidArgumentException;

    Terminal[] getTerminals() throws ResourceUnavailableException;

    void addObserver(ProviderObserver observer) throws ResourceUnavailableException, MethodNotSupportedException;
}
