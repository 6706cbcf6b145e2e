/*
 * Stand-in for ch.ecma.csta.binding.SnapshotDevice of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class SnapshotDevice extends CastorObject {
    private static final long serialVersionUID = 1L;
    private DeviceID _snapshotObject;

    public DeviceID getSnapshotObject() {
        return _snapshotObject;
    }

    public void setSnapshotObject(DeviceID snapshotObject) {
        this._snapshotObject = snapshotObject;
    }
}
