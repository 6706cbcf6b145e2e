/*
 * Stand-in for com.avaya.csta.binding.EnteredDigitsEvent of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package com.avaya.csta.binding;

import ch.ecma.csta.binding.ConnectionID;
import ch.ecma.csta.CastorObject;

public class EnteredDigitsEvent extends CastorObject {
    private static final long serialVersionUID = 1L;
    private ConnectionID _connection;
    private String _digits;
    private String _monitorCrossRefID;

    public ConnectionID getConnection() {
        return _connection;
    }

    public void setConnection(ConnectionID connection) {
        this._connection = connection;
    }

    public String getDigits() {
        return _digits;
    }

    public void setDigits(String digits) {
        this._digits = digits;
    }

    public String getMonitorCrossRefID() {
        return _monitorCrossRefID;
    }

    public void setMonitorCrossRefID(String monitorCrossRefID) {
        this._monitorCrossRefID = monitorCrossRefID;
    }
}
