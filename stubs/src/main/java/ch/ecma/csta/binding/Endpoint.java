/*
 * Stand-in for ch.ecma.csta.binding.Endpoint of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class Endpoint extends CastorObject {
    private static final long serialVersionUID = 1L;
    private DeviceID _deviceID;

    public DeviceID getDeviceID() {
        return _deviceID;
    }

    public void setDeviceID(DeviceID deviceID) {
        this._deviceID = deviceID;
    }
}
