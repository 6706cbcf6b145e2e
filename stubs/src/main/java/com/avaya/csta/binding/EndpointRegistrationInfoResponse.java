/*
 * Stand-in for com.avaya.csta.binding.EndpointRegistrationInfoResponse of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package com.avaya.csta.binding;

import ch.ecma.csta.CastorObject;

public class EndpointRegistrationInfoResponse extends CastorObject {
    private static final long serialVersionUID = 1L;
    private String[] _endpointRegistrationInfo;

    public String[] getEndpointRegistrationInfo() {
        return _endpointRegistrationInfo;
    }

    public void setEndpointRegistrationInfo(String[] endpointRegistrationInfo) {
        this._endpointRegistrationInfo = endpointRegistrationInfo;
    }
}
