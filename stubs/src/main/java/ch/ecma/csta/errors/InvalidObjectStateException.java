/*
 * Stand-in for ch.ecma.csta.errors.InvalidObjectStateException of the Avaya DMCC Java SDK, which no registry serves.
 */
package ch.ecma.csta.errors;

public class InvalidObjectStateException extends CstaException {
    private static final long serialVersionUID = 1L;

    public InvalidObjectStateException(String message) {
        super(message);
    }
}
