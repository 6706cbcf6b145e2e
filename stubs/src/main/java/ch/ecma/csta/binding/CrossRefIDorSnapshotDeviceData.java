/*
 * Stand-in for ch.ecma.csta.binding.CrossRefIDorSnapshotDeviceData of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class CrossRefIDorSnapshotDeviceData extends CastorObject {
    private static final long serialVersionUID = 1L;
    private SnapshotDeviceDataList _snapshotData;

    public SnapshotDeviceDataList getSnapshotData() {
        return _snapshotData;
    }

    public void setSnapshotData(SnapshotDeviceDataList snapshotData) {
        this._snapshotData = snapshotData;
    }
}
