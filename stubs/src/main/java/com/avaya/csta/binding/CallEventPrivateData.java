/*
 * Stand-in for com.avaya.csta.binding.CallEventPrivateData of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package com.avaya.csta.binding;

import ch.ecma.csta.CastorObject;

public class CallEventPrivateData extends CastorObject {
    private static final long serialVersionUID = 1L;
    private OriginalCallInfo _originalCallInfo;

    public void setOriginalCallInfo(OriginalCallInfo originalCallInfo) {
        this._originalCallInfo = originalCallInfo;
    }
}
