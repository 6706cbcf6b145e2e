/*
 * Stand-in for ch.ecma.csta.binding.NetworkReachedEvent of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.binding.types.EventCause;
import ch.ecma.csta.binding.types.LocalConnectionState;
import ch.ecma.csta.CastorObject;

/**
 * Unlike the SDK class, which pairs a getter and setter with each field, this stub never sets user
 * data, so getUserData always returns null, and it offers no getter for the network interface,
 * cross-reference ID, cause, connection state or extensions.
 */
public class NetworkReachedEvent extends CastorObject {
    private static final long serialVersionUID = 1L;
    private ConnectionID _outboundConnection;
    private ExtendedDeviceID _networkInterfaceUsed;
    private ExtendedDeviceID _callingDevice;
    private CalledDeviceID _calledDevice;
    private UserData _userData;
    private String _monitorCrossRefID;
    private EventCause _cause;
    private LocalConnectionState _localConnectionInfo;
    private CallLinkageData _callLinkageData;
    private CSTACommonArguments _extensions;

    public ConnectionID getOutboundConnection() {
        return _outboundConnection;
    }

    public void setOutboundConnection(ConnectionID outboundConnection) {
        this._outboundConnection = outboundConnection;
    }

    public void setNetworkInterfaceUsed(ExtendedDeviceID networkInterfaceUsed) {
        this._networkInterfaceUsed = networkInterfaceUsed;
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

    public UserData getUserData() {
        return _userData;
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
