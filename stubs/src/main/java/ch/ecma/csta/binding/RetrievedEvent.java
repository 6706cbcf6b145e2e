/*
 * Stand-in for ch.ecma.csta.binding.RetrievedEvent of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.binding.types.EventCause;
import ch.ecma.csta.binding.types.LocalConnectionState;
import ch.ecma.csta.CastorObject;

/**
 * Unlike the SDK class, with a getter per field, this stub cannot read back the cross-reference
 * ID, cause, connection state or call linkage data once set.
 */
public class RetrievedEvent extends CastorObject {
    private static final long serialVersionUID = 1L;
    private ConnectionID _retrievedConnection;
    private SubjectDeviceID _retrievingDevice;
    private String _monitorCrossRefID;
    private EventCause _cause;
    private LocalConnectionState _localConnectionInfo;
    private CallLinkageData _callLinkageData;

    public ConnectionID getRetrievedConnection() {
        return _retrievedConnection;
    }

    public void setRetrievedConnection(ConnectionID retrievedConnection) {
        this._retrievedConnection = retrievedConnection;
    }

    public SubjectDeviceID getRetrievingDevice() {
        return _retrievingDevice;
    }

    public void setRetrievingDevice(SubjectDeviceID retrievingDevice) {
        this._retrievingDevice = retrievingDevice;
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

    public void setCallLinkageData(CallLinkageData callLinkageData) {
        this._callLinkageData = callLinkageData;
    }
}
