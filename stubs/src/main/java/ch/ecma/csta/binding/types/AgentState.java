/*
 * Stand-in for ch.ecma.csta.binding.types.AgentState of the Avaya DMCC Java SDK, which no registry serves: an enum-like type
 * whose instances are compared with ==.
 */
package ch.ecma.csta.binding.types;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class AgentState implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Map<Integer, AgentState> BY_TYPE = new HashMap<>();

    public static final AgentState AGENTNULL = new AgentState(0, "agentNull");
    public static final AgentState AGENTREADY = new AgentState(1, "agentReady");
    public static final AgentState AGENTNOTREADY = new AgentState(2, "agentNotReady");
    public static final AgentState AGENTBUSY = new AgentState(3, "agentBusy");
    public static final AgentState AGENTWORKINGAFTERCALL = new AgentState(4, "agentWorkingAfterCall");

    private final int type;
    private final String stringValue;

    private AgentState(int type, String stringValue) {
        this.type = type;
        this.stringValue = stringValue;
        BY_TYPE.put(type, this);
    }

    @Override
    public String toString() {
        return stringValue;
    }

    // Keeps == working for instances read back from a Java-serialized snapshot.
    private Object readResolve() {
        return BY_TYPE.get(type);
    }
}
