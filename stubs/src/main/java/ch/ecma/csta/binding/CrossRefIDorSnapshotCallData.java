/*
 * Stand-in for ch.ecma.csta.binding.CrossRefIDorSnapshotCallData of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class CrossRefIDorSnapshotCallData extends CastorObject {
    private static final long serialVersionUID = 1L;
    private String _monitorCrossRefID;
    private SnapshotCallData _snapshotData;

    public String getMonitorCrossRefID() {
        return _monitorCrossRefID;
    }

    public void setMonitorCrossRefID(String monitorCrossRefID) {
        this._monitorCrossRefID = monitorCrossRefID;
    }

    public SnapshotCallData getSnapshotData() {
        return _snapshotData;
    }

    public void setSnapshotData(SnapshotCallData snapshotData) {
        this._snapshotData = snapshotData;
    }
}
