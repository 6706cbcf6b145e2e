/*
 * Stand-in for the JTAPI core API (javax.telephony) that Cisco ships with its JTAPI library: only the members TCC calls.
 */
package javax.telephony;

public class JtapiPeerUnavailableException extends Exception {

    public JtapiPeerUnavailableException() {
        super();
    }

    public JtapiPeerUnavailableException(String message) {
        super(message);
    }
}
