/*
 * Stand-in for ch.ecma.csta.errors.CallingDeviceOutOfServiceException of the Avaya DMCC Java SDK, which no registry serves.
 */
package ch.ecma.csta.errors;

public class CallingDeviceOutOfServiceException extends CstaException {
    private static final long serialVersionUID = 1L;

    public CallingDeviceOutOfServiceException(String message) {
        super(message);
    }
}
