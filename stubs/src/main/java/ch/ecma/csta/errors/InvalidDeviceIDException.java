/*
 * Stand-in for ch.ecma.csta.errors.InvalidDeviceIDException of the Avaya DMCC Java SDK, which no registry serves.
 */
package ch.ecma.csta.errors;

public class InvalidDeviceIDException extends CstaException {
    private static final long serialVersionUID = 1L;

    public InvalidDeviceIDException(String message) {
        super(message);
    }
}
