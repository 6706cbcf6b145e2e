/*
 * Stand-in for the JTAPI core API (javax.telephony) that Cisco ships with its JTAPI library: only the members TCC calls.
 */
package javax.telephony;

public class InvalidPartyException extends Exception {

    public InvalidPartyException() {
        super();
    }

    public InvalidPartyException(String message) {
        super(message);
    }
}
