/*
 * Stand-in for ch.ecma.csta.binding.ExtendedDeviceID of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class ExtendedDeviceID extends CastorObject {
    private static final long serialVersionUID = 1L;
    private DeviceID _deviceIdentifier;

    public DeviceID getDeviceIdentifier() {
        return _deviceIdentifier;
    }

    public void setDeviceIdentifier(DeviceID deviceIdentifier) {
        this._deviceIdentifier = deviceIdentifier;
    }
}
