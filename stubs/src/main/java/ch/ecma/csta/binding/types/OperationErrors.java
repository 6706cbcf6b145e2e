/*
 * Stand-in for ch.ecma.csta.binding.types.OperationErrors of the Avaya DMCC Java SDK, which no registry serves: an enum-like type
 * whose instances are compared with ==.
 */
package ch.ecma.csta.binding.types;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class OperationErrors implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Map<Integer, OperationErrors> BY_TYPE = new HashMap<>();

    public static final OperationErrors GENERIC = new OperationErrors(0, "generic");

    private final int type;
    private final String stringValue;

    private OperationErrors(int type, String stringValue) {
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
