/*
 * A key-value item with an optional source. The key is fixed; value and source can change after
 * creation. toJson turns any value into text, so the JSON no longer tells a number from a string.
 * equals, however, compares the raw values, so a value of 5 and a value of "5" make different
 * items.
 */
package com.evbenex.tcc.manager;

import io.vertx.core.json.JsonObject;

import java.io.Serializable;
import java.util.Objects;

/**
 * One item of data attached to a call (a call variable, IVR data, ...), sent in the call event's
 * "callData" array. Two items are equal when key, value and source are all equal.
 */
public class CallData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Where the item came from.
     */
    public enum CallDataSource {
        CUSTOM,
        IVR,
        USER
    }

    private final String key;
    /**
     * value and source are mutable yet take part in equals and hashCode. Changing either on an
     * item already held in a HashSet leaves it stored under its old hash.
     */
    private Object value;
    private CallDataSource source;

    public CallData(String key, Object value, CallDataSource source) {
        this.key = key;
        this.value = value;
        this.source = source;
    }

    /**
     * An item with no known source.
     */
    public CallData(String key, String value) {
        this(key, value, null);
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public CallDataSource getSource() {
        return source;
    }

    public void setSource(CallDataSource source) {
        this.source = source;
    }

    /**
     * {"key", "value", "source"}: the value as text, the source only when known.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.put("key", key);
        // A null value is stored as a JSON null, so the "value" key is present either way.
        json.put("value", value == null ? null : value.toString());
        // Without a source, the "source" key is left out entirely rather than set to null.
        if (source != null) {
            json.put("source", source.name());
        }
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CallData)) {
            return false;
        }
        CallData callData = (CallData) o;
        // Identity comparison is enough for the source, since it is an enum constant.
        return Objects.equals(key, callData.key)
                && Objects.equals(value, callData.value)
                && source == callData.source;
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value, source);
    }

    @Override
    public String toString() {
        // For example, key "account", value 42 and source IVR give "account=42 (IVR)"; with no
        // source, only "account=42".
        return key + "=" + value + (source == null ? "" : " (" + source + ")");
    }
}
