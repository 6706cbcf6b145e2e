/*
 * Stand-in for ch.ecma.csta.binding.SnapshotCallData of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

import java.util.ArrayList;

public class SnapshotCallData extends CastorObject {
    private static final long serialVersionUID = 1L;
    private final ArrayList<SnapshotCallResponseInfo> _snapshotCallResponseInfoList = new ArrayList<>();

    public void addSnapshotCallResponseInfo(SnapshotCallResponseInfo item) {
        _snapshotCallResponseInfoList.add(item);
    }

    public SnapshotCallResponseInfo[] getSnapshotCallResponseInfo() {
        return _snapshotCallResponseInfoList.toArray(new SnapshotCallResponseInfo[0]);
    }
}
