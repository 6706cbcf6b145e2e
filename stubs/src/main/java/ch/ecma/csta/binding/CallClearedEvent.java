/*
 * Stand-in for ch.ecma.csta.binding.CallClearedEvent of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.binding.types.EventCause;
import ch.ecma.csta.binding.types.LocalConnectionState;
import ch.ecma.csta.CastorObject;

/**
 * Unlike the SDK bean, this stub has no getters for monitorCrossRefID, cause, localConnectionInfo
 * or callLinkageData, so here those values can be set but not read back.
 */
public class CallClearedEvent extends CastorObject {
    private static final long serialVersionUID = 1L;
    private ConnectionID _clearedCall;
    private String _monitorCrossRefID;
    private EventCause _cause;
    private LocalConnectionState _localConnectionInfo;
    private CallLinkageData _callLinkageData;

    public ConnectionID getClearedCall() {
        return _clearedCall;
    }

    public void setClearedCall(ConnectionID clearedCall) {
        this._clearedCall = clearedCall;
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
