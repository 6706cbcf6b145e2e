/*
 * Stand-in for ch.ecma.csta.binding.AgentInfoItem of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.binding.types.AgentState;
import ch.ecma.csta.binding.types.PendingAgentState;
import ch.ecma.csta.CastorObject;

public class AgentInfoItem extends CastorObject {
    private static final long serialVersionUID = 1L;
    private AgentState _agentState;
    private PendingAgentState _pendingAgentState;

    public AgentState getAgentState() {
        return _agentState;
    }

    public void setAgentState(AgentState agentState) {
        this._agentState = agentState;
    }

    /**
     * No setter for this field exists in this stub, so the value is always null here.
     * Castor-generated SDK beans have a setter for each field.
     */
    public PendingAgentState getPendingAgentState() {
        return _pendingAgentState;
    }
}
