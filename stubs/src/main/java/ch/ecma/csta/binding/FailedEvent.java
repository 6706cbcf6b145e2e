/*
 * Stand-in for ch.ecma.csta.binding.FailedEvent of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.binding.types.EventCause;
import ch.ecma.csta.binding.types.LocalConnectionState;
import ch.ecma.csta.CastorObject;

/**
 * The stub holds the failure details as plain fields. Unlike the SDK's Castor-generated bean, it
 * has no setter for the last redirection device or for the extensions, so getLastRedirectionDevice
 * and getExtensions always return null here.
 */
public class FailedEvent extends CastorObject {
    private static final long serialVersionUID = 1L;
    private ConnectionID _failedConnection;
    private SubjectDeviceID _failingDevice;
    private ExtendedDeviceID _callingDevice;
    private CalledDeviceID _calledDevice;
    private ExtendedDeviceID _lastRedirectionDevice;
    private String _monitorCrossRefID;
    private EventCause _cause;
    private LocalConnectionState _localConnectionInfo;
    private CallLinkageData _callLinkageData;
    private CSTACommonArguments _extensions;

    public ConnectionID getFailedConnection() {
        return _failedConnection;
    }

    public void setFailedConnection(ConnectionID failedConnection) {
        this._failedConnection = failedConnection;
    }

    public SubjectDeviceID getFailingDevice() {
        return _failingDevice;
    }

    public void setFailingDevice(SubjectDeviceID failingDevice) {
        this._failingDevice = failingDevice;
    }

    public ExtendedDeviceID getCallingDevice() {
        return _callingDevice;
    }

    public void setCallingDevice(ExtendedDeviceID callingDevice) {
        this._callingDevice = callingDevice;
    }

    public CalledDeviceID getCalledDevice() {
        return _calledDevice;
    }

    public void setCalledDevice(CalledDeviceID calledDevice) {
        this._calledDevice = calledDevice;
    }

    public ExtendedDeviceID getLastRedirectionDevice() {
        return _lastRedirectionDevice;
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
}
