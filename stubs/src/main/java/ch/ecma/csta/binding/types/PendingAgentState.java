/*
 * Stand-in for ch.ecma.csta.binding.types.PendingAgentState of the Avaya DMCC Java SDK, which no registry serves: an enum-like type
 * whose instances are compared with ==; getType() gives the integer code the project tests.
 */
package ch.ecma.csta.binding.types;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class PendingAgentState implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Map<Integer, PendingAgentState> BY_TYPE = new HashMap<>();

    public static final PendingAgentState AGENTNOTREADY = new PendingAgentState(0, "agentNotReady");
    public static final PendingAgentState AGENTNULL = new PendingAgentState(1, "agentNull");
    public static final PendingAgentState AGENTWORKINGAFTERCALL = new PendingAgentState(2, "agentWorkingAfterCall");

    private final int type;
    private final String stringValue;

    private PendingAgentState(int type, String stringValue) {
        this.type = type;
        this.stringValue = stringValue;
        BY_TYPE.put(type, this);
    }

    public int getType() {
        return type;
    }

    public static PendingAgentState valueOf(int type) {
        return BY_TYPE.get(type);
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
