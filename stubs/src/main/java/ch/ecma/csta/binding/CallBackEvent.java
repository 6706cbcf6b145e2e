/*
 * Stand-in for ch.ecma.csta.binding.CallBackEvent of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class CallBackEvent extends CastorObject {
    private static final long serialVersionUID = 1L;
    private SubjectDeviceID _originatingDevice;
    private SubjectDeviceID _targetDevice;
    private String _monitorCrossRefID;
    private CSTACommonArguments _extensions;

    public SubjectDeviceID getOriginatingDevice() {
        return _originatingDevice;
    }

    public void setOriginatingDevice(SubjectDeviceID originatingDevice) {
        this._originatingDevice = originatingDevice;
    }

    public SubjectDeviceID getTargetDevice() {
        return _targetDevice;
    }

    public void setTargetDevice(SubjectDeviceID targetDevice) {
        this._targetDevice = targetDevice;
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
