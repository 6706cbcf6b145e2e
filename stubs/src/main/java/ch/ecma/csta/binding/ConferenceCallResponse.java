/*
 * Stand-in for ch.ecma.csta.binding.ConferenceCallResponse of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class ConferenceCallResponse extends CastorObject {
    private static final long serialVersionUID = 1L;
    private ConnectionID _conferenceCall;
    private ConnectionList _connections;

    public ConnectionID getConferenceCall() {
        return _conferenceCall;
    }

    public void setConferenceCall(ConnectionID conferenceCall) {
        this._conferenceCall = conferenceCall;
    }

    public ConnectionList getConnections() {
        return _connections;
    }

    public void setConnections(ConnectionList connections) {
        this._connections = connections;
    }
}
