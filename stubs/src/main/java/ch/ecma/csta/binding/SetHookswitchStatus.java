/*
 * Stand-in for ch.ecma.csta.binding.SetHookswitchStatus of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class SetHookswitchStatus extends CastorObject {
    private static final long serialVersionUID = 1L;
    private DeviceID _device;
    private String _hookswitch;
    private Boolean _hookswitchOnhook;

    public void setDevice(DeviceID device) {
        this._device = device;
    }

    public void setHookswitch(String hookswitch) {
        this._hookswitch = hookswitch;
    }

    public void setHookswitchOnhook(Boolean hookswitchOnhook) {
        this._hookswitchOnhook = hookswitchOnhook;
    }
}
