/*
 * Stand-in for ch.ecma.csta.binding.SingleStepTransferCall of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class SingleStepTransferCall extends CastorObject {
    private static final long serialVersionUID = 1L;
    private ConnectionID _activeCall;
    private DeviceID _transferredTo;

    public ConnectionID getActiveCall() {
        return _activeCall;
    }

    public void setActiveCall(ConnectionID activeCall) {
        this._activeCall = activeCall;
    }

    public DeviceID getTransferredTo() {
        return _transferredTo;
    }

    public void setTransferredTo(DeviceID transferredTo) {
        this._transferredTo = transferredTo;
    }
}
