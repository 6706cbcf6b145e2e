/*
 * Stand-in for the JTAPI core API (javax.telephony) that Cisco ships with its JTAPI library: only the members TCC calls.
 */
package javax.telephony;

public class InvalidArgumentException extends Exception {

    public InvalidArgumentException() {
        super();
    }

    public InvalidArgumentException(String message) {
        super(message);
    }
}
