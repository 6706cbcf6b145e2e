/*
 * Stand-in for ch.ecma.csta.binding.types.TypeOfNumber of the Avaya DMCC Java SDK, which no registry serves: an enum-like type
 * whose instances are compared with ==; getType() gives the integer code the project tests.
 */
package ch.ecma.csta.binding.types;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class TypeOfNumber implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Map<Integer, TypeOfNumber> BY_TYPE = new HashMap<>();

    public static final TypeOfNumber EXTERNAL = new TypeOfNumber(0, "external");
    public static final TypeOfNumber INTERNAL = new TypeOfNumber(17, "internal");

    private final int type;
    private final String stringValue;

    private TypeOfNumber(int type, String stringValue) {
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
