/*
 * Stand-in for ch.ecma.csta.binding.ConnectionID of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class ConnectionID extends CastorObject {
    private static final long serialVersionUID = 1L;
    private String _callID;
    private LocalDeviceID _deviceID;

    public String getCallID() {
        return _callID;
    }

    public void setCallID(String callID) {
        this._callID = callID;
    }

    public LocalDeviceID getDeviceID() {
        return _deviceID;
    }

    public void setDeviceID(LocalDeviceID deviceID) {
        this._deviceID = deviceID;
    }
}
