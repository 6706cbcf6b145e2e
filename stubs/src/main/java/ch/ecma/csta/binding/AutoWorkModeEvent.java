/*
 * Stand-in for ch.ecma.csta.binding.AutoWorkModeEvent of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class AutoWorkModeEvent extends CastorObject {
    private static final long serialVersionUID = 1L;
    private SubjectDeviceID _invokingDevice;
    private boolean _autoWorkOn;
    private String _monitorCrossRefID;
    private CSTACommonArguments _extensions;

    public SubjectDeviceID getInvokingDevice() {
        return _invokingDevice;
    }

    public void setInvokingDevice(SubjectDeviceID invokingDevice) {
        this._invokingDevice = invokingDevice;
    }

    public boolean getAutoWorkOn() {
        return _autoWorkOn;
    }

    public void setAutoWorkOn(boolean autoWorkOn) {
        this._autoWorkOn = autoWorkOn;
    }

    public String getMonitorCrossRefID() {
        return _monitorCrossRefID;
    }

    public void setMonitorCrossRefID(String monitorCrossRefID) {
        this._monitorCrossRefID = monitorCrossRefID;
    }

    public CSTACommonArguments getExtensions() {
        return _extensions;
    }

    public void setExtensions(CSTACommonArguments extensions) {
        this._extensions = extensions;
    }
}
