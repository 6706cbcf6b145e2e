/*
 * Stand-in for ch.ecma.csta.binding.RetrieveCall of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class RetrieveCall extends CastorObject {
    private static final long serialVersionUID = 1L;
    private ConnectionID _callToBeRetrieved;

    public ConnectionID getCallToBeRetrieved() {
        return _callToBeRetrieved;
    }

    public void setCallToBeRetrieved(ConnectionID callToBeRetrieved) {
        this._callToBeRetrieved = callToBeRetrieved;
    }
}
