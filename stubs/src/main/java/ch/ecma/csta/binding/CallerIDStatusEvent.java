/*
 * Stand-in for ch.ecma.csta.binding.CallerIDStatusEvent of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class CallerIDStatusEvent extends CastorObject {
    private static final long serialVersionUID = 1L;
    private SubjectDeviceID _device;
    private boolean _callerIDProvided;
    private String _monitorCrossRefID;
    private CSTACommonArguments _extensions;

    public SubjectDeviceID getDevice() {
        return _device;
    }

    public void setDevice(SubjectDeviceID device) {
        this._device = device;
    }

    public boolean getCallerIDProvided() {
        return _callerIDProvided;
    }

    public void setCallerIDProvided(boolean callerIDProvided) {
        this._callerIDProvided = callerIDProvided;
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
