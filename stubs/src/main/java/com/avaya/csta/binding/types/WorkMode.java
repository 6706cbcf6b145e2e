/*
 * Stand-in for com.avaya.csta.binding.types.WorkMode of the Avaya DMCC Java SDK, which no registry serves: an enum-like type
 * whose instances are compared with ==.
 */
package com.avaya.csta.binding.types;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class WorkMode implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Map<Integer, WorkMode> BY_TYPE = new HashMap<>();

    /**
     * This is the only work mode in the stub, while the DMCC SDK type also defines the other agent
     * work modes.
     */
    public static final WorkMode AUXWORK = new WorkMode(0, "AUX_WORK");

    private final int type;
    private final String stringValue;

    private WorkMode(int type, String stringValue) {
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
