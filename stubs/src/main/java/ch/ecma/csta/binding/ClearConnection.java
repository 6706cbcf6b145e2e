/*
 * Stand-in for ch.ecma.csta.binding.ClearConnection of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class ClearConnection extends CastorObject {
    private static final long serialVersionUID = 1L;
    private ConnectionID _connectionToBeCleared;

    public ConnectionID getConnectionToBeCleared() {
        return _connectionToBeCleared;
    }

    public void setConnectionToBeCleared(ConnectionID connectionToBeCleared) {
        this._connectionToBeCleared = connectionToBeCleared;
    }
}
