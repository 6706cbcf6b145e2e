/*
 * Stand-in for the JTAPI core API (javax.telephony) that Cisco ships with its JTAPI library: only the members TCC calls.
 */
package javax.telephony;

public class ResourceUnavailableException extends Exception {

    /**
     * The type only goes into the message here; JTAPI's class keeps it and returns it from
     * getType(), which this stub lacks.
     */
    public ResourceUnavailableException(int type) {
        super("Resource unavailable, type " + type);
    }
}
