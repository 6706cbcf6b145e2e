/*
 * Stand-in for ch.ecma.csta.binding.DeviceHistoryListItem of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class DeviceHistoryListItem extends CastorObject {
    private static final long serialVersionUID = 1L;
    private OldDeviceID _oldDeviceID;

    public OldDeviceID getOldDeviceID() {
        return _oldDeviceID;
    }

    public void setOldDeviceID(OldDeviceID oldDeviceID) {
        this._oldDeviceID = oldDeviceID;
    }
}
