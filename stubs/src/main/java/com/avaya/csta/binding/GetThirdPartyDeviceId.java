/*
 * Stand-in for com.avaya.csta.binding.GetThirdPartyDeviceId of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package com.avaya.csta.binding;

import ch.ecma.csta.CastorObject;

public class GetThirdPartyDeviceId extends CastorObject {
    private static final long serialVersionUID = 1L;
    private String _switchName;
    private String _extension;

    public void setSwitchName(String switchName) {
        this._switchName = switchName;
    }

    public String getExtension() {
        return _extension;
    }

    public void setExtension(String extension) {
        this._extension = extension;
    }
}
