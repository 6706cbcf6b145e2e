/*
 * Stand-in for ch.ecma.csta.binding.ConferencedEvent of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.binding.types.EventCause;
import ch.ecma.csta.binding.types.LocalConnectionState;
import ch.ecma.csta.CastorObject;

public class ConferencedEvent extends CastorObject {
    private static final long serialVersionUID = 1L;
    private ConnectionID _primaryOldCall;
    private ConnectionID _secondaryOldCall;
    private SubjectDeviceID _conferencingDevice;
    private SubjectDeviceID _addedParty;
    private ConnectionList _conferenceConnections;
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

    public SubjectDeviceID getConferencingDevice() {
        return _conferencingDevice;
    }

    public void setConferencingDevice(SubjectDeviceID conferencingDevice) {
        this._conferencingDevice = conferencingDevice;
    }

    /**
     * Unlike the SDK bean, this stub has no getters for addedParty, localConnectionInfo,
     * callLinkageData or extensions, so here they can be set but not read back.
     */
    public void setAddedParty(SubjectDeviceID addedParty) {
        this._addedParty = addedParty;
    }

    public ConnectionList getConferenceConnections() {
        return _conferenceConnections;
    }

    public void setConferenceConnections(ConnectionList conferenceConnections) {
        this._conferenceConnections = conferenceConnections;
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
