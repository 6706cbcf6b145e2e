/*
 * Stand-in for ch.ecma.csta.binding.types.ReqAgentState of the Avaya DMCC Java SDK, which no registry serves: an enum-like type
 * whose instances are compared with ==.
 */
package ch.ecma.csta.binding.types;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class ReqAgentState implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Map<Integer, ReqAgentState> BY_TYPE = new HashMap<>();

    public static final ReqAgentState LOGGEDON = new ReqAgentState(0, "loggedOn");
    public static final ReqAgentState LOGGEDOFF = new ReqAgentState(1, "loggedOff");
    public static final ReqAgentState NOTREADY = new ReqAgentState(2, "notReady");
    public static final ReqAgentState READY = new ReqAgentState(3, "ready");
    public static final ReqAgentState WORKINGAFTERCALL = new ReqAgentState(4, "workingAfterCall");

    private final int type;
    private final String stringValue;

    private ReqAgentState(int type, String stringValue) {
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
