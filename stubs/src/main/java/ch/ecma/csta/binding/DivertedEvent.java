/*
 * Stand-in for ch.ecma.csta.binding.DivertedEvent of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.binding.types.EventCause;
import ch.ecma.csta.binding.types.LocalConnectionState;
import ch.ecma.csta.CastorObject;

public class DivertedEvent extends CastorObject {
    private static final long serialVersionUID = 1L;
    private ConnectionID _connection;
    private SubjectDeviceID _divertingDevice;
    private SubjectDeviceID _newDestination;
    private String _monitorCrossRefID;
    private EventCause _cause;
    private LocalConnectionState _localConnectionInfo;
    private CallLinkageData _callLinkageData;

    public ConnectionID getConnection() {
        return _connection;
    }

    public void setConnection(ConnectionID connection) {
        this._connection = connection;
    }

    public SubjectDeviceID getDivertingDevice() {
        return _divertingDevice;
    }

    public void setDivertingDevice(SubjectDeviceID divertingDevice) {
        this._divertingDevice = divertingDevice;
    }

    /**
     * newDestination, monitorCrossRefID, localConnectionInfo and callLinkageData have only setters
     * here; the SDK bean also has getters for them.
     */
    public void setNewDestination(SubjectDeviceID newDestination) {
        this._newDestination = newDestination;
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

    public void setLocalConnectionInfo(LocalConnectionState localConnectionInfo) {
        this._localConnectionInfo = localConnectionInfo;
    }

    public void setCallLinkageData(CallLinkageData callLinkageData) {
        this._callLinkageData = callLinkageData;
    }
}
