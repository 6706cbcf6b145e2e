/*
 * Stand-in for ch.ecma.csta.binding.AgentStateList of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

import java.util.ArrayList;

public class AgentStateList extends CastorObject {
    private static final long serialVersionUID = 1L;
    private final ArrayList<AgentStateEntry> _agentStateEntryList = new ArrayList<>();

    /**
     * Only add and indexed get are stubbed. Without the SDK's count and array getters, a caller
     * can only reach entries by an index it already knows.
     */
    public void addAgentStateEntry(AgentStateEntry item) {
        _agentStateEntryList.add(item);
    }

    public AgentStateEntry getAgentStateEntry(int index) {
        return _agentStateEntryList.get(index);
    }
}
