/*
 * Stand-in for ch.ecma.csta.binding.LocalDeviceID of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class LocalDeviceID extends CastorObject {
    private static final long serialVersionUID = 1L;
    private String _content;
    private DeviceID _staticID;

    public String getContent() {
        return _content;
    }

    public void setContent(String content) {
        this._content = content;
    }

    public DeviceID getStaticID() {
        return _staticID;
    }

    public void setStaticID(DeviceID staticID) {
        this._staticID = staticID;
    }
}
