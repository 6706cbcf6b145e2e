/*
 * Stand-in for the JTAPI core API (javax.telephony) that Cisco ships with its JTAPI library: only the members TCC calls.
 */
package javax.telephony;

public interface Address {

    String getName();

    Terminal[] getTerminals();

    Connection[] getConnections();

    void addObserver(AddressObserver observer) throws ResourceUnavailableException, MethodNotSupportedException;

    void removeObserver(AddressObserver observer);

    void addCallObserver(CallObserver observer) throws ResourceUnavailableException, MethodNotSupportedException;
}
