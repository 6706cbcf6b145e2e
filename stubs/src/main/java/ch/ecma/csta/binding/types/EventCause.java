/*
 * Stand-in for ch.ecma.csta.binding.types.EventCause of the Avaya DMCC Java SDK, which no registry serves: an enum-like type
 * whose instances are compared with ==; getType() gives the integer code the project tests.
 */
package ch.ecma.csta.binding.types;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class EventCause implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Map<Integer, EventCause> BY_TYPE = new HashMap<>();

    public static final EventCause NORMAL = new EventCause(78, "normal");
    public static final EventCause DESTNOTOBTAINABLE = new EventCause(12, "destNotObtainable");
    public static final EventCause REORDERTONE = new EventCause(47, "reorderTone");
    public static final EventCause ACTIVEPARTICIPATION = new EventCause(4, "activeParticipation");
    public static final EventCause CALLPICKUP = new EventCause(22, "callPickup");
    public static final EventCause NEWCALL = new EventCause(32, "newCall");
    public static final EventCause SINGLESTEPTRANSFER = new EventCause(103, "singleStepTransfer");
    public static final EventCause TRANSFER = new EventCause(109, "transfer");
    public static final EventCause CONFERENCE = new EventCause(9, "conference");

    private final int type;
    private final String stringValue;

    private EventCause(int type, String stringValue) {
        this.type = type;
        this.stringValue = stringValue;
        BY_TYPE.put(type, this);
    }

    public int getType() {
        return type;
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
