/*
 * Stand-in for ch.ecma.csta.binding.GlobalCallLinkageID of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class GlobalCallLinkageID extends CastorObject {
    private static final long serialVersionUID = 1L;
    private String _globallyUniqueCallLinkageID;

    public String getGloballyUniqueCallLinkageID() {
        return _globallyUniqueCallLinkageID;
    }

    public void setGloballyUniqueCallLinkageID(String globallyUniqueCallLinkageID) {
        this._globallyUniqueCallLinkageID = globallyUniqueCallLinkageID;
    }
}
