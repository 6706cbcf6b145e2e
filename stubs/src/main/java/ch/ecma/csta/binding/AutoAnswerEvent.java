/*
 * Stand-in for ch.ecma.csta.binding.AutoAnswerEvent of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class AutoAnswerEvent extends CastorObject {
    private static final long serialVersionUID = 1L;
    private SubjectDeviceID _invokingDevice;
    private boolean _autoAnswerOn;
    private String _monitorCrossRefID;
    private CSTACommonArguments _extensions;

    public SubjectDeviceID getInvokingDevice() {
        return _invokingDevice;
    }

    public void setInvokingDevice(SubjectDeviceID invokingDevice) {
        this._invokingDevice = invokingDevice;
    }

    public boolean getAutoAnswerOn() {
        return _autoAnswerOn;
    }

    public void setAutoAnswerOn(boolean autoAnswerOn) {
        this._autoAnswerOn = autoAnswerOn;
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
