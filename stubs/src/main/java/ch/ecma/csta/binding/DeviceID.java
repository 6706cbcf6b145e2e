/*
 * Stand-in for ch.ecma.csta.binding.DeviceID of the Avaya DMCC Java SDK, which no registry serves.
 * The content is "extension:switchName:address:instance"; setContent fills the parts from it.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;
import ch.ecma.csta.binding.types.TypeOfNumber;

public class DeviceID extends CastorObject {
    private static final long serialVersionUID = 1L;
    private String _content;
    private String extension;
    private String _switchName;
    private String _address;
    private String _deviceInstance;
    private TypeOfNumber _typeOfNumber;

    public String getContent() {
        return _content;
    }

    public void setContent(String content) {
        this._content = content;
        String[] parts = content == null ? new String[0] : content.split(":", -1);
        this.extension = parts.length > 0 ? parts[0] : null;
        this._switchName = parts.length > 1 ? parts[1] : null;
        this._address = parts.length > 2 ? parts[2] : null;
        this._deviceInstance = parts.length > 3 ? parts[3] : null;
    }

    public String getExtension() {
        return extension;
    }

    public String getAddress() {
        return _address;
    }

    public String getDeviceInstance() {
        return _deviceInstance;
    }

    public TypeOfNumber getTypeOfNumber() {
        return _typeOfNumber;
    }

    public void setTypeOfNumber(TypeOfNumber typeOfNumber) {
        this._typeOfNumber = typeOfNumber;
    }

    @Override
    public String toString() {
        return _content;
    }
}
