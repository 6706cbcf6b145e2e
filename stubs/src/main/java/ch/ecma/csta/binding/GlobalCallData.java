/*
 * Stand-in for ch.ecma.csta.binding.GlobalCallData of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class GlobalCallData extends CastorObject {
    private static final long serialVersionUID = 1L;
    private GlobalCallLinkageID _globalCallLinkageID;

    public GlobalCallLinkageID getGlobalCallLinkageID() {
        return _globalCallLinkageID;
    }

    public void setGlobalCallLinkageID(GlobalCallLinkageID globalCallLinkageID) {
        this._globalCallLinkageID = globalCallLinkageID;
    }
}
