/*
 * Stand-in for com.avaya.csta.binding.GetCallInformationResponse of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package com.avaya.csta.binding;

import ch.ecma.csta.CastorObject;

public class GetCallInformationResponse extends CastorObject {
    private static final long serialVersionUID = 1L;
    private String _agentLoginID;
    private String _agentName;

    public String getAgentLoginID() {
        return _agentLoginID;
    }

    public void setAgentLoginID(String agentLoginID) {
        this._agentLoginID = agentLoginID;
    }

    public String getAgentName() {
        return _agentName;
    }

    public void setAgentName(String agentName) {
        this._agentName = agentName;
    }
}
