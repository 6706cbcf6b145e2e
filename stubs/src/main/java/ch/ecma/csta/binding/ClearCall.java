/*
 * Stand-in for ch.ecma.csta.binding.ClearCall of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class ClearCall extends CastorObject {
    private static final long serialVersionUID = 1L;
    private ConnectionID _callToBeCleared;

    public ConnectionID getCallToBeCleared() {
        return _callToBeCleared;
    }

    public void setCallToBeCleared(ConnectionID callToBeCleared) {
        this._callToBeCleared = callToBeCleared;
    }
}
