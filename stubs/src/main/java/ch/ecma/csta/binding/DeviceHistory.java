/*
 * Stand-in for ch.ecma.csta.binding.DeviceHistory of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

import java.util.ArrayList;

public class DeviceHistory extends CastorObject {
    private static final long serialVersionUID = 1L;
    private final ArrayList<DeviceHistoryListItem> _deviceHistoryListItemList = new ArrayList<>();

    /**
     * Unlike the SDK list, this stub has no count or array getter.
     */
    public void addDeviceHistoryListItem(DeviceHistoryListItem item) {
        _deviceHistoryListItemList.add(item);
    }

    public DeviceHistoryListItem getDeviceHistoryListItem(int index) {
        return _deviceHistoryListItemList.get(index);
    }
}
