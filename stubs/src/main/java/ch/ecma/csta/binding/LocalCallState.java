/*
 * Stand-in for ch.ecma.csta.binding.LocalCallState of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class LocalCallState extends CastorObject {
    private static final long serialVersionUID = 1L;
    private CompoundCallState _compoundCallState;

    public CompoundCallState getCompoundCallState() {
        return _compoundCallState;
    }

    public void setCompoundCallState(CompoundCallState compoundCallState) {
        this._compoundCallState = compoundCallState;
    }
}
