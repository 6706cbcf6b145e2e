/*
 * Stand-in for ch.ecma.csta.binding.CrossRefIDorSnapshotCallData of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class CrossRefIDorSnapshotCallData extends CastorObject {
    private static final long serialVersionUID = 1L;
    private SnapshotCallData _snapshotData;

    public SnapshotCallData getSnapshotData() {
        return _snapshotData;
    }

    public void setSnapshotData(SnapshotCallData snapshotData) {
        this._snapshotData = snapshotData;
    }
}
