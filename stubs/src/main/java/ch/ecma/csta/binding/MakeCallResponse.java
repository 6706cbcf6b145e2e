/*
 * Stand-in for ch.ecma.csta.binding.MakeCallResponse of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class MakeCallResponse extends CastorObject {
    private static final long serialVersionUID = 1L;
    private ConnectionID _callingDevice;

    public ConnectionID getCallingDevice() {
        return _callingDevice;
    }

    public void setCallingDevice(ConnectionID callingDevice) {
        this._callingDevice = callingDevice;
    }
}
