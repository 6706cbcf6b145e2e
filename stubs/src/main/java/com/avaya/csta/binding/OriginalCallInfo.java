/*
 * Stand-in for com.avaya.csta.binding.OriginalCallInfo of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package com.avaya.csta.binding;

import ch.ecma.csta.binding.ExtendedDeviceID;
import ch.ecma.csta.CastorObject;

public class OriginalCallInfo extends CastorObject {
    private static final long serialVersionUID = 1L;
    private ExtendedDeviceID _networkCallingDevice;
    private ExtendedDeviceID _networkCalledDevice;

    public void setNetworkCallingDevice(ExtendedDeviceID networkCallingDevice) {
        this._networkCallingDevice = networkCallingDevice;
    }

    public void setNetworkCalledDevice(ExtendedDeviceID networkCalledDevice) {
        this._networkCalledDevice = networkCalledDevice;
    }
}
