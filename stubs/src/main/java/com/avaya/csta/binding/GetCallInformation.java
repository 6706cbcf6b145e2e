/*
 * Stand-in for com.avaya.csta.binding.GetCallInformation of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package com.avaya.csta.binding;

import ch.ecma.csta.binding.DeviceID;
import ch.ecma.csta.CastorObject;

public class GetCallInformation extends CastorObject {
    private static final long serialVersionUID = 1L;
    private DeviceID _device;

    public DeviceID getDevice() {
        return _device;
    }

    public void setDevice(DeviceID device) {
        this._device = device;
    }
}
