/*
 * Stand-in for ch.ecma.csta.binding.OriginatedEvent of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.binding.types.EventCause;
import ch.ecma.csta.binding.types.LocalConnectionState;
import ch.ecma.csta.CastorObject;

/**
 * Unlike the SDK class, which gives each field a getter, this stub lets the cross-reference ID,
 * cause and local connection state be set but never read back.
 */
public class OriginatedEvent extends CastorObject {
    private static final long serialVersionUID = 1L;
    private ConnectionID _originatedConnection;
    private ExtendedDeviceID _callingDevice;
    private CalledDeviceID _calledDevice;
    private String _monitorCrossRefID;
    private EventCause _cause;
    private LocalConnectionState _localConnectionInfo;
    private CallLinkageData _callLinkageData;

    public ConnectionID getOriginatedConnection() {
        return _originatedConnection;
    }

    public void setOriginatedConnection(ConnectionID originatedConnection) {
        this._originatedConnection = originatedConnection;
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
}
