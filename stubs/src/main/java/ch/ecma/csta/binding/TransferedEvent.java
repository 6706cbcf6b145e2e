/*
 * Stand-in for ch.ecma.csta.binding.TransferedEvent of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.binding.types.EventCause;
import ch.ecma.csta.binding.types.LocalConnectionState;
import ch.ecma.csta.CastorObject;

/**
 * Unlike the SDK class, with a getter per field, this stub cannot read back the monitor
 * cross-reference ID, call linkage data or extensions once set.
 */
public class TransferedEvent extends CastorObject {
    private static final long serialVersionUID = 1L;
    private ConnectionID _primaryOldCall;
    private ConnectionID _secondaryOldCall;
    private SubjectDeviceID _transferringDevice;
    private SubjectDeviceID _transferredToDevice;
    private ConnectionList _transferredConnections;
    private DeviceHistory _deviceHistory;
    private String _monitorCrossRefID;
    private EventCause _cause;
    private LocalConnectionState _localConnectionInfo;
    private CallLinkageData _callLinkageData;
    private CSTACommonArguments _extensions;

    public ConnectionID getPrimaryOldCall() {
        return _primaryOldCall;
    }

    public void setPrimaryOldCall(ConnectionID primaryOldCall) {
        this._primaryOldCall = primaryOldCall;
    }

    public ConnectionID getSecondaryOldCall() {
        return _secondaryOldCall;
    }

    public void setSecondaryOldCall(ConnectionID secondaryOldCall) {
        this._secondaryOldCall = secondaryOldCall;
    }

    public SubjectDeviceID getTransferringDevice() {
        return _transferringDevice;
    }

    public void setTransferringDevice(SubjectDeviceID transferringDevice) {
        this._transferringDevice = transferringDevice;
    }

    public SubjectDeviceID getTransferredToDevice() {
        return _transferredToDevice;
    }

    public void setTransferredToDevice(SubjectDeviceID transferredToDevice) {
        this._transferredToDevice = transferredToDevice;
    }

    public ConnectionList getTransferredConnections() {
        return _transferredConnections;
    }

    public void setTransferredConnections(ConnectionList transferredConnections) {
        this._transferredConnections = transferredConnections;
    }

    public DeviceHistory getDeviceHistory() {
        return _deviceHistory;
    }

    public void setDeviceHistory(DeviceHistory deviceHistory) {
        this._deviceHistory = deviceHistory;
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

    public void setCallLinkageData(CallLinkageData callLinkageData) {
        this._callLinkageData = callLinkageData;
    }

    public void setExtensions(CSTACommonArguments extensions) {
        this._extensions = extensions;
    }
}
