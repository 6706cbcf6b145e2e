/*
 * Stand-in for ch.ecma.csta.binding.SnapshotCallResponse of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class SnapshotCallResponse extends CastorObject {
    private static final long serialVersionUID = 1L;
    private CrossRefIDorSnapshotCallData _crossRefIDorSnapshotCallData;

    public CrossRefIDorSnapshotCallData getCrossRefIDorSnapshotCallData() {
        return _crossRefIDorSnapshotCallData;
    }

    public void setCrossRefIDorSnapshotCallData(CrossRefIDorSnapshotCallData crossRefIDorSnapshotCallData) {
        this._crossRefIDorSnapshotCallData = crossRefIDorSnapshotCallData;
    }
}
