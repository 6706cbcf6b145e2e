/*
 * Stand-in for ch.ecma.csta.binding.SnapshotDeviceResponseInfo of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class SnapshotDeviceResponseInfo extends CastorObject {
    private static final long serialVersionUID = 1L;
    private ConnectionID _connectionIdentifier;
    private LocalCallState _localCallState;

    public ConnectionID getConnectionIdentifier() {
        return _connectionIdentifier;
    }

    public void setConnectionIdentifier(ConnectionID connectionIdentifier) {
        this._connectionIdentifier = connectionIdentifier;
    }

    public LocalCallState getLocalCallState() {
        return _localCallState;
    }

    public void setLocalCallState(LocalCallState localCallState) {
        this._localCallState = localCallState;
    }
}
