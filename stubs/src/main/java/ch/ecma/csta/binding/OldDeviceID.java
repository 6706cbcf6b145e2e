/*
 * Stand-in for ch.ecma.csta.binding.OldDeviceID of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class OldDeviceID extends CastorObject {
    private static final long serialVersionUID = 1L;
    private DeviceID _numberDialed;

    public DeviceID getNumberDialed() {
        return _numberDialed;
    }

    public void setNumberDialed(DeviceID numberDialed) {
        this._numberDialed = numberDialed;
    }
}
