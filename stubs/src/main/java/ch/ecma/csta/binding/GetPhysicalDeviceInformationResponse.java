/*
 * Stand-in for ch.ecma.csta.binding.GetPhysicalDeviceInformationResponse of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class GetPhysicalDeviceInformationResponse extends CastorObject {
    private static final long serialVersionUID = 1L;
    private Boolean _hasLogicalElement;
    private OtherLogicalDeviceList _otherLogicalDeviceList;

    public Boolean getHasLogicalElement() {
        return _hasLogicalElement;
    }

    public void setHasLogicalElement(Boolean hasLogicalElement) {
        this._hasLogicalElement = hasLogicalElement;
    }

    public OtherLogicalDeviceList getOtherLogicalDeviceList() {
        return _otherLogicalDeviceList;
    }

    public void setOtherLogicalDeviceList(OtherLogicalDeviceList otherLogicalDeviceList) {
        this._otherLogicalDeviceList = otherLogicalDeviceList;
    }
}
