/*
 * Stand-in for ch.ecma.csta.binding.ButtonPress of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class ButtonPress extends CastorObject {
    private static final long serialVersionUID = 1L;
    private DeviceID _device;
    private String _button;

    /**
     * Only setters exist here; the SDK bean also has getters.
     */
    public void setDevice(DeviceID device) {
        this._device = device;
    }

    public void setButton(String button) {
        this._button = button;
    }
}
