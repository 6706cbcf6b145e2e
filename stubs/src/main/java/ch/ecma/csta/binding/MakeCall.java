/*
 * Stand-in for ch.ecma.csta.binding.MakeCall of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class MakeCall extends CastorObject {
    private static final long serialVersionUID = 1L;
    private DeviceID _callingDevice;
    private DeviceID _calledDirectoryNumber;

    public DeviceID getCallingDevice() {
        return _callingDevice;
    }

    public void setCallingDevice(DeviceID callingDevice) {
        this._callingDevice = callingDevice;
    }

    public DeviceID getCalledDirectoryNumber() {
        return _calledDirectoryNumber;
    }

    public void setCalledDirectoryNumber(DeviceID calledDirectoryNumber) {
        this._calledDirectoryNumber = calledDirectoryNumber;
    }
}
