/*
 * Stand-in for ch.ecma.csta.binding.CompoundCallState of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.binding.types.LocalConnectionState;
import ch.ecma.csta.CastorObject;

public class CompoundCallState extends CastorObject {
    private static final long serialVersionUID = 1L;
    private LocalConnectionState[] _localConnectionState;

    public LocalConnectionState[] getLocalConnectionState() {
        return _localConnectionState;
    }

    public void setLocalConnectionState(LocalConnectionState[] localConnectionState) {
        this._localConnectionState = localConnectionState;
    }
}
