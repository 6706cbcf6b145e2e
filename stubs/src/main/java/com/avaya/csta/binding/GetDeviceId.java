/*
 * Stand-in for com.avaya.csta.binding.GetDeviceId of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package com.avaya.csta.binding;

import com.avaya.csta.binding.types.DeviceInstance;
import ch.ecma.csta.CastorObject;

public class GetDeviceId extends CastorObject {
    private static final long serialVersionUID = 1L;
    private String _switchName;
    private String _switchIPInterface;
    private String _extension;
    private DeviceInstance _deviceInstance;
    private Boolean _controllableByOtherSessions;

    public void setSwitchName(String switchName) {
        this._switchName = switchName;
    }

    public void setSwitchIPInterface(String switchIPInterface) {
        this._switchIPInterface = switchIPInterface;
    }

    public String getExtension() {
        return _extension;
    }

    public void setExtension(String extension) {
        this._extension = extension;
    }

    public void setDeviceInstance(DeviceInstance deviceInstance) {
        this._deviceInstance = deviceInstance;
    }

    public void setControllableByOtherSessions(Boolean controllableByOtherSessions) {
        this._controllableByOtherSessions = controllableByOtherSessions;
    }
}
