/*
 * Stand-in for com.avaya.csta.binding.AgentLoginExtensionEvent of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package com.avaya.csta.binding;

import ch.ecma.csta.CastorObject;

public class AgentLoginExtensionEvent extends CastorObject {
    private static final long serialVersionUID = 1L;
    private boolean _isFinalResponse;
    private AgentLoginExtensionList _agentLoginExtensionList;
    private String _monitorCrossRefID;

    public boolean getIsFinalResponse() {
        return _isFinalResponse;
    }

    public void setIsFinalResponse(boolean isFinalResponse) {
        this._isFinalResponse = isFinalResponse;
    }

    public AgentLoginExtensionList getAgentLoginExtensionList() {
        return _agentLoginExtensionList;
    }

    public void setAgentLoginExtensionList(AgentLoginExtensionList agentLoginExtensionList) {
        this._agentLoginExtensionList = agentLoginExtensionList;
    }

    public void setMonitorCrossRefID(String monitorCrossRefID) {
        this._monitorCrossRefID = monitorCrossRefID;
    }
}
