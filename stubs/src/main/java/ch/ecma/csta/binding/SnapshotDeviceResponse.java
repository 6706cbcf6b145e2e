/*
 * Stand-in for ch.ecma.csta.binding.SnapshotDeviceResponse of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class SnapshotDeviceResponse extends CastorObject {
    private static final long serialVersionUID = 1L;
    private CrossRefIDorSnapshotDeviceData _crossRefIDorSnapshotDeviceData;

    public CrossRefIDorSnapshotDeviceData getCrossRefIDorSnapshotDeviceData() {
        return _crossRefIDorSnapshotDeviceData;
    }

    public void setCrossRefIDorSnapshotDeviceData(CrossRefIDorSnapshotDeviceData crossRefIDorSnapshotDeviceData) {
        this._crossRefIDorSnapshotDeviceData = crossRefIDorSnapshotDeviceData;
    }
}
