/*
 * Stand-in for the JTAPI core API (javax.telephony) that Cisco ships with its JTAPI library: only the members TCC calls.
 */
package javax.telephony;

public class InvalidStateException extends Exception {

    public InvalidStateException() {
        super();
    }

    public InvalidStateException(String message) {
        super(message);
    }
}
