/*
 * Stand-in for ch.ecma.csta.binding.AgentStateEntry of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class AgentStateEntry extends CastorObject {
    private static final long serialVersionUID = 1L;
    private String _agentID;
    private boolean _loggedOnState;
    private AgentStateEntryAgentInfo _agentStateEntryAgentInfo;

    /**
     * In this stub the agent ID can be set but not read, since there is no getAgentID; the SDK
     * bean has one.
     */
    public void setAgentID(String agentID) {
        this._agentID = agentID;
    }

    public boolean getLoggedOnState() {
        return _loggedOnState;
    }

    public void setLoggedOnState(boolean loggedOnState) {
        this._loggedOnState = loggedOnState;
    }

    public AgentStateEntryAgentInfo getAgentStateEntryAgentInfo() {
        return _agentStateEntryAgentInfo;
    }

    public void setAgentStateEntryAgentInfo(AgentStateEntryAgentInfo agentStateEntryAgentInfo) {
        this._agentStateEntryAgentInfo = agentStateEntryAgentInfo;
    }
}
