/*
 * Stand-in for ch.ecma.csta.binding.OtherLogicalDeviceList of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

import java.util.ArrayList;

public class OtherLogicalDeviceList extends CastorObject {
    private static final long serialVersionUID = 1L;
    private final ArrayList<DeviceID> _deviceIDList = new ArrayList<>();

    public void addDeviceID(DeviceID item) {
        _deviceIDList.add(item);
    }

    public DeviceID[] getDeviceID() {
        return _deviceIDList.toArray(new DeviceID[0]);
    }
}
