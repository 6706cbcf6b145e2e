/*
 * Stand-in for ch.ecma.csta.errors.OperationException of the Avaya DMCC Java SDK, which no
 * registry serves: an operation error with its CSTA error code.
 */
package ch.ecma.csta.errors;

import ch.ecma.csta.binding.CSTAErrorCode;

public class OperationException extends CstaException {
    private static final long serialVersionUID = 1L;
    private final CSTAErrorCode cstaErrorCode;

    public OperationException(String message, CSTAErrorCode cstaErrorCode) {
        super(message);
        this.cstaErrorCode = cstaErrorCode;
    }

    public CSTAErrorCode getCSTAErrorCode() {
        return cstaErrorCode;
    }
}
