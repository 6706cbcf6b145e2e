/*
 * Stand-in for ch.ecma.csta.binding.AgentStateEntryAgentInfo of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

import java.util.ArrayList;

public class AgentStateEntryAgentInfo extends CastorObject {
    private static final long serialVersionUID = 1L;
    private final ArrayList<AgentInfoItem> _agentInfoItemList = new ArrayList<>();

    /**
     * This stub offers only add and indexed get, with no item count or array getter, so callers
     * cannot learn how many items there are. The SDK bean has those methods.
     */
    public void addAgentInfoItem(AgentInfoItem item) {
        _agentInfoItemList.add(item);
    }

    public AgentInfoItem getAgentInfoItem(int index) {
        return _agentInfoItemList.get(index);
    }
}
