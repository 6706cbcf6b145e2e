/*
 * Stand-in for ch.ecma.csta.binding.UserData of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class UserData extends CastorObject {
    private static final long serialVersionUID = 1L;
    private byte[] _string;

    public byte[] getString() {
        return _string;
    }

    public void setString(byte[] string) {
        this._string = string;
    }
}
