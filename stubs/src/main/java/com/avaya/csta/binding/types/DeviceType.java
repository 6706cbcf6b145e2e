/*
 * Stand-in for com.avaya.csta.binding.types.DeviceType of the Avaya DMCC Java SDK, which no registry serves: an enum-like type
 * whose instances are compared with ==.
 */
package com.avaya.csta.binding.types;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class DeviceType implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Map<Integer, DeviceType> BY_TYPE = new HashMap<>();

    public static final DeviceType STATION = new DeviceType(0, "STATION");
    public static final DeviceType LOGICALAGENT = new DeviceType(1, "LOGICAL_AGENT");

    private final int type;
    private final String stringValue;

    private DeviceType(int type, String stringValue) {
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
