/*
 * Stand-in for ch.ecma.csta.binding.GetAgentStateResponse of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class GetAgentStateResponse extends CastorObject {
    private static final long serialVersionUID = 1L;
    private AgentStateList _agentStateList;

    public AgentStateList getAgentStateList() {
        return _agentStateList;
    }

    public void setAgentStateList(AgentStateList agentStateList) {
        this._agentStateList = agentStateList;
    }
}
