/*
 * Stand-in for com.avaya.csta.binding.SetAgentStatePrivateData of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package com.avaya.csta.binding;

import com.avaya.csta.binding.types.WorkMode;
import ch.ecma.csta.CastorObject;

public class SetAgentStatePrivateData extends CastorObject {
    private static final long serialVersionUID = 1L;
    private WorkMode _workMode;
    private short _reasonCode;
    private boolean _enablePending;

    public void setWorkMode(WorkMode workMode) {
        this._workMode = workMode;
    }

    public short getReasonCode() {
        return _reasonCode;
    }

    public void setReasonCode(short reasonCode) {
        this._reasonCode = reasonCode;
    }

    public void setEnablePending(boolean enablePending) {
        this._enablePending = enablePending;
    }
}
