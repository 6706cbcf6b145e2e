/*
 * Stand-in for ch.ecma.csta.binding.CallLinkageData of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class CallLinkageData extends CastorObject {
    private static final long serialVersionUID = 1L;
    private GlobalCallData _globalCallData;

    public GlobalCallData getGlobalCallData() {
        return _globalCallData;
    }

    public void setGlobalCallData(GlobalCallData globalCallData) {
        this._globalCallData = globalCallData;
    }
}
