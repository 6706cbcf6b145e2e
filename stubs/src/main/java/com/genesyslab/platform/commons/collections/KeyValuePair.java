// Stand-in for the Genesys Platform SDK (commons.collections.KeyValuePair): one key with a string or int value.
package com.genesyslab.platform.commons.collections;

/**
 * Holds a key and a String or Integer value tagged STRING or INT; getIntValue parses string
 * values.
 */
public class KeyValuePair {
    private final String key;
    private final Object value;
    private final ValueType valueType;

    public KeyValuePair(String key, String value) {
        this(key, value, ValueType.STRING);
    }

    public KeyValuePair(String key, int value) {
        this(key, value, ValueType.INT);
    }

    private KeyValuePair(String key, Object value, ValueType valueType) {
        this.key = key;
        this.value = value;
        this.valueType = valueType;
    }

    public String getStringKey() {
        return key;
    }

    public ValueType getValueType() {
        return valueType;
    }

    public Object getValue() {
        return value;
    }

    public String getStringValue() {
        return value == null ? null : value.toString();
    }

    public int getIntValue() {
        return value instanceof Integer ? (Integer) value : Integer.parseInt(getStringValue());
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
