/*
 * Stand-in for ch.ecma.csta.binding.TransferCallResponse of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class TransferCallResponse extends CastorObject {
    private static final long serialVersionUID = 1L;
    private ConnectionID _transferredCall;
    private ConnectionList _connections;

    public ConnectionID getTransferredCall() {
        return _transferredCall;
    }

    public void setTransferredCall(ConnectionID transferredCall) {
        this._transferredCall = transferredCall;
    }

    public void setConnections(ConnectionList connections) {
        this._connections = connections;
    }
}
