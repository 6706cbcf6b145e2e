/*
 * Stand-in for ch.ecma.csta.binding.HoldCall of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class HoldCall extends CastorObject {
    private static final long serialVersionUID = 1L;
    private ConnectionID _callToBeHeld;

    public ConnectionID getCallToBeHeld() {
        return _callToBeHeld;
    }

    public void setCallToBeHeld(ConnectionID callToBeHeld) {
        this._callToBeHeld = callToBeHeld;
    }
}
