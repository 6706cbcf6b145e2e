/*
 * Stand-in for ch.ecma.csta.binding.types.LocalConnectionState of the Avaya DMCC Java SDK, which no registry serves: an enum-like type
 * whose instances are compared with ==; getType() gives the integer code the project tests.
 */
package ch.ecma.csta.binding.types;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class LocalConnectionState implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Map<Integer, LocalConnectionState> BY_TYPE = new HashMap<>();

    public static final LocalConnectionState NULL = new LocalConnectionState(0, "null");
    public static final LocalConnectionState INITIATED = new LocalConnectionState(1, "initiated");
    public static final LocalConnectionState ALERTING = new LocalConnectionState(2, "alerting");
    public static final LocalConnectionState CONNECTED = new LocalConnectionState(3, "connected");
    public static final LocalConnectionState HOLD = new LocalConnectionState(4, "hold");

    private final int type;
    private final String stringValue;

    private LocalConnectionState(int type, String stringValue) {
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
