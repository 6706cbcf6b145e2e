/*
 * Stand-in for ch.ecma.csta.binding.ServiceInitiatedEvent of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.binding.types.EventCause;
import ch.ecma.csta.binding.types.LocalConnectionState;
import ch.ecma.csta.CastorObject;

/**
 * Unlike the SDK class, with a getter per field, this stub cannot read back the initiating device,
 * cross-reference ID, cause or connection state once set.
 */
public class ServiceInitiatedEvent extends CastorObject {
    private static final long serialVersionUID = 1L;
    private ConnectionID _initiatedConnection;
    private SubjectDeviceID _initiatingDevice;
    private String _monitorCrossRefID;
    private EventCause _cause;
    private LocalConnectionState _localConnectionInfo;
    private CallLinkageData _callLinkageData;

    public ConnectionID getInitiatedConnection() {
        return _initiatedConnection;
    }

    public void setInitiatedConnection(ConnectionID initiatedConnection) {
        this._initiatedConnection = initiatedConnection;
    }

    public void setInitiatingDevice(SubjectDeviceID initiatingDevice) {
        this._initiatingDevice = initiatingDevice;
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
