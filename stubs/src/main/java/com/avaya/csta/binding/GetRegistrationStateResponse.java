/*
 * Stand-in for com.avaya.csta.binding.GetRegistrationStateResponse of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package com.avaya.csta.binding;

import com.avaya.csta.binding.types.RegistrationState;
import ch.ecma.csta.CastorObject;

public class GetRegistrationStateResponse extends CastorObject {
    private static final long serialVersionUID = 1L;
    private RegistrationState _registrationState;

    public RegistrationState getRegistrationState() {
        return _registrationState;
    }

    public void setRegistrationState(RegistrationState registrationState) {
        this._registrationState = registrationState;
    }
}
