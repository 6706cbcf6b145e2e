/*
 * Stand-in for ch.ecma.csta.errors.ResourceBusyException of the Avaya DMCC Java SDK, which no registry serves.
 */
package ch.ecma.csta.errors;

public class ResourceBusyException extends CstaException {
    private static final long serialVersionUID = 1L;

    public ResourceBusyException(String message) {
        super(message);
    }
}
