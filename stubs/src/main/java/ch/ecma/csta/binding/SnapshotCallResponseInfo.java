/*
 * Stand-in for ch.ecma.csta.binding.SnapshotCallResponseInfo of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.binding.types.LocalConnectionState;
import ch.ecma.csta.CastorObject;

public class SnapshotCallResponseInfo extends CastorObject {
    private static final long serialVersionUID = 1L;
    private SubjectDeviceID _deviceOnCall;
    private ConnectionID _callIdentifier;
    private LocalConnectionState _localConnectionInfo;

    public SubjectDeviceID getDeviceOnCall() {
        return _deviceOnCall;
    }

    public void setDeviceOnCall(SubjectDeviceID deviceOnCall) {
        this._deviceOnCall = deviceOnCall;
    }

    public ConnectionID getCallIdentifier() {
        return _callIdentifier;
    }

    public void setCallIdentifier(ConnectionID callIdentifier) {
        this._callIdentifier = callIdentifier;
    }

    public LocalConnectionState getLocalConnectionInfo() {
        return _localConnectionInfo;
    }

    public void setLocalConnectionInfo(LocalConnectionState localConnectionInfo) {
        this._localConnectionInfo = localConnectionInfo;
    }
}
