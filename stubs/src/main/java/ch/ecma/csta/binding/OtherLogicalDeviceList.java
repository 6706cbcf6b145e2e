/*
 * Stand-in for ch.ecma.csta.binding.OtherLogicalDeviceList of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class OtherLogicalDeviceList extends CastorObject {
    private static final long serialVersionUID = 1L;
    private final ArrayList<DeviceID> _deviceIDList = new ArrayList<>();

    public void addDeviceID(DeviceID item) {
        _deviceIDList.add(item);
    }

    public DeviceID getDeviceID(int index) {
        return _deviceIDList.get(index);
    }

    public DeviceID[] getDeviceID() {
        return _deviceIDList.toArray(new DeviceID[0]);
    }

    public int getDeviceIDCount() {
        return _deviceIDList.size();
    }

    public Enumeration<DeviceID> enumerateDeviceID() {
        return Collections.enumeration(_deviceIDList);
    }
}
