/*
 * Stand-in for ch.ecma.csta.binding.ConnectionListItem of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class ConnectionListItem extends CastorObject {
    private static final long serialVersionUID = 1L;
    private ConnectionID _oldConnection;
    private ConnectionID _newConnection;
    private Endpoint _endpoint;

    /**
     * Unlike the SDK bean, this stub has no getOldConnection, so the old connection can be set but
     * not read back.
     */
    public void setOldConnection(ConnectionID oldConnection) {
        this._oldConnection = oldConnection;
    }

    public ConnectionID getNewConnection() {
        return _newConnection;
    }

    public void setNewConnection(ConnectionID newConnection) {
        this._newConnection = newConnection;
    }

    public Endpoint getEndpoint() {
        return _endpoint;
    }

    public void setEndpoint(Endpoint endpoint) {
        this._endpoint = endpoint;
    }
}
