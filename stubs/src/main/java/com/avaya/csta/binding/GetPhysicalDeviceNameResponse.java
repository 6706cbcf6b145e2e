/*
 * Stand-in for com.avaya.csta.binding.GetPhysicalDeviceNameResponse of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package com.avaya.csta.binding;

import com.avaya.csta.binding.types.DeviceType;
import ch.ecma.csta.CastorObject;

public class GetPhysicalDeviceNameResponse extends CastorObject {
    private static final long serialVersionUID = 1L;
    private DeviceType _deviceType;

    public DeviceType getDeviceType() {
        return _deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this._deviceType = deviceType;
    }
}
