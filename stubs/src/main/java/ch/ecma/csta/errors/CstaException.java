/*
 * Stand-in for ch.ecma.csta.errors.CstaException of the Avaya DMCC Java SDK, which no registry
 * serves: the checked base of the errors a CSTA request can end in.
 */
package ch.ecma.csta.errors;

public class CstaException extends Exception {
    private static final long serialVersionUID = 1L;

    public CstaException(String message) {
        super(message);
    }
}
