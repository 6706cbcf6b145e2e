/*
 * Stand-in for ch.ecma.csta.errors.InvalidAgentStateException of the Avaya DMCC Java SDK, which no registry serves.
 */
package ch.ecma.csta.errors;

public class InvalidAgentStateException extends CstaException {
    private static final long serialVersionUID = 1L;

    public InvalidAgentStateException(String message) {
        super(message);
    }
}
