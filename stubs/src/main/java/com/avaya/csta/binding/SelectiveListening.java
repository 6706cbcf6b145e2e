/*
 * Stand-in for com.avaya.csta.binding.SelectiveListening of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package com.avaya.csta.binding;

import ch.ecma.csta.binding.ConnectionID;
import ch.ecma.csta.CastorObject;

public class SelectiveListening extends CastorObject {
    private static final long serialVersionUID = 1L;
    private ConnectionID _subjectConnection;
    private boolean _allParties;

    public ConnectionID getSubjectConnection() {
        return _subjectConnection;
    }

    public void setSubjectConnection(ConnectionID subjectConnection) {
        this._subjectConnection = subjectConnection;
    }

    public void setAllParties(boolean allParties) {
        this._allParties = allParties;
    }
}
