/*
 * Stand-in for ch.ecma.csta.binding.ConferenceCall of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class ConferenceCall extends CastorObject {
    private static final long serialVersionUID = 1L;
    private ConnectionID _heldCall;
    private ConnectionID _activeCall;

    public ConnectionID getHeldCall() {
        return _heldCall;
    }

    public void setHeldCall(ConnectionID heldCall) {
        this._heldCall = heldCall;
    }

    public ConnectionID getActiveCall() {
        return _activeCall;
    }

    public void setActiveCall(ConnectionID activeCall) {
        this._activeCall = activeCall;
    }
}
