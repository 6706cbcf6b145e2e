/*
 * Stand-in for ch.ecma.csta.binding.CSTAErrorCode of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.binding.types.OperationErrors;
import ch.ecma.csta.CastorObject;

/**
 * Only the operation branch is kept here; the SDK class also has the other error branches.
 */
public class CSTAErrorCode extends CastorObject {
    private static final long serialVersionUID = 1L;
    private OperationErrors _operation;

    public OperationErrors getOperation() {
        return _operation;
    }

    public void setOperation(OperationErrors operation) {
        this._operation = operation;
    }
}
