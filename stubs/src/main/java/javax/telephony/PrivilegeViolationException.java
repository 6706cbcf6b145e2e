/*
 * Stand-in for the JTAPI core API (javax.telephony) that Cisco ships with its JTAPI library: only the members TCC calls.
 */
package javax.telephony;

public class PrivilegeViolationException extends Exception {

    public PrivilegeViolationException() {
        super();
    }

    public PrivilegeViolationException(String message) {
        super(message);
    }
}
