/*
 * Stand-in for ch.ecma.csta.binding.SnapshotCall of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class SnapshotCall extends CastorObject {
    private static final long serialVersionUID = 1L;
    private ConnectionID _snapshotObject;

    public ConnectionID getSnapshotObject() {
        return _snapshotObject;
    }

    public void setSnapshotObject(ConnectionID snapshotObject) {
        this._snapshotObject = snapshotObject;
    }
}
