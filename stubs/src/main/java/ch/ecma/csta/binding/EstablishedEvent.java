/*
 * Stand-in for ch.ecma.csta.binding.EstablishedEvent of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.binding.types.EventCause;
import ch.ecma.csta.binding.types.LocalConnectionState;
import ch.ecma.csta.CastorObject;

public class EstablishedEvent extends CastorObject {
    private static final long serialVersionUID = 1L;
    private ConnectionID _establishedConnection;
    private SubjectDeviceID _answeringDevice;
    private ExtendedDeviceID _callingDevice;
    private CalledDeviceID _calledDevice;
    private ExtendedDeviceID _lastRedirectionDevice;
    private ExtendedDeviceID _networkCallingDevice;
    private UserData _userData;
    private String _monitorCrossRefID;
    private EventCause _cause;
    private LocalConnectionState _localConnectionInfo;
    private CallLinkageData _callLinkageData;
    private CSTACommonArguments _extensions;

    public ConnectionID getEstablishedConnection() {
        return _establishedConnection;
    }

    public void setEstablishedConnection(ConnectionID establishedConnection) {
        this._establishedConnection = establishedConnection;
    }

    public SubjectDeviceID getAnsweringDevice() {
        return _answeringDevice;
    }

    public void setAnsweringDevice(SubjectDeviceID answeringDevice) {
        this._answeringDevice = answeringDevice;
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

    /**
     * lastRedirectionDevice, monitorCrossRefID, cause, localConnectionInfo and extensions have no
     * getters here, unlike the SDK bean.
     */
    public void setLastRedirectionDevice(ExtendedDeviceID lastRedirectionDevice) {
        this._lastRedirectionDevice = lastRedirectionDevice;
    }

    /**
     * Unlike the SDK bean, this stub has no setter for networkCallingDevice, so this returns null
     * unless the field is filled reflectively.
     */
    public ExtendedDeviceID getNetworkCallingDevice() {
        return _networkCallingDevice;
    }

    public UserData getUserData() {
        return _userData;
    }

    public void setUserData(UserData userData) {
        this._userData = userData;
    }

    public void setMonitorCrossRefID(String monitorCrossRefID) {
        this._monitorCrossRefID = monitorCrossRefID;
    }

    public void setCause(EventCause cause) {
        this._cause = cause;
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

    public void setExtensions(CSTACommonArguments extensions) {
        this._extensions = extensions;
    }
}
