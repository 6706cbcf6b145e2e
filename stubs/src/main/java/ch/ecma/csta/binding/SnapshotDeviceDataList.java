/*
 * Stand-in for ch.ecma.csta.binding.SnapshotDeviceDataList of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

import java.util.ArrayList;

public class SnapshotDeviceDataList extends CastorObject {
    private static final long serialVersionUID = 1L;
    private final ArrayList<SnapshotDeviceResponseInfo> _snapshotDeviceResponseInfoList = new ArrayList<>();

    public void addSnapshotDeviceResponseInfo(SnapshotDeviceResponseInfo item) {
        _snapshotDeviceResponseInfoList.add(item);
    }

    public SnapshotDeviceResponseInfo[] getSnapshotDeviceResponseInfo() {
        return _snapshotDeviceResponseInfoList.toArray(new SnapshotDeviceResponseInfo[0]);
    }
}
