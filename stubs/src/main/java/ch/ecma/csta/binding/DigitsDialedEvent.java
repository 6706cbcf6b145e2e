/*
 * Stand-in for ch.ecma.csta.binding.DigitsDialedEvent of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.binding.types.EventCause;
import ch.ecma.csta.binding.types.LocalConnectionState;
import ch.ecma.csta.CastorObject;

public class DigitsDialedEvent extends CastorObject {
    private static final long serialVersionUID = 1L;
    private ConnectionID _dialingConnection;
    private SubjectDeviceID _dialingDevice;
    private String _dialingSequence;
    private String _monitorCrossRefID;
    private EventCause _cause;
    private LocalConnectionState _localConnectionInfo;
    private CallLinkageData _callLinkageData;
    private CSTACommonArguments _extensions;

    public ConnectionID getDialingConnection() {
        return _dialingConnection;
    }

    public void setDialingConnection(ConnectionID dialingConnection) {
        this._dialingConnection = dialingConnection;
    }

    public SubjectDeviceID getDialingDevice() {
        return _dialingDevice;
    }

    public void setDialingDevice(SubjectDeviceID dialingDevice) {
        this._dialingDevice = dialingDevice;
    }

    public String getDialingSequence() {
        return _dialingSequence;
    }

    public void setDialingSequence(String dialingSequence) {
        this._dialingSequence = dialingSequence;
    }

    public String getMonitorCrossRefID() {
        return _monitorCrossRefID;
    }

    public void setMonitorCrossRefID(String monitorCrossRefID) {
        this._monitorCrossRefID = monitorCrossRefID;
    }

    public EventCause getCause() {
        return _cause;
    }

    public void setCause(EventCause cause) {
        this._cause = cause;
    }

    public LocalConnectionState getLocalConnectionInfo() {
        return _localConnectionInfo;
    }

    public void setLocalConnectionInfo(LocalConnectionState localConnectionInfo) {
        this._localConnectionInfo = localConnectionInfo;
    }

    public CallLinkageData getCallLinkageData() {
        return _callLinkageData;
    }

    public void setCallLinkageData(CallLinkageData callLinkageData) {
        this._callLinkageData = callLinkageData;
    }

    public CSTACommonArguments getExtensions() {
        return _extensions;
    }

    public void setExtensions(CSTACommonArguments extensions) {
        this._extensions = extensions;
    }
}
