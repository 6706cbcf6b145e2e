/*
 * Holds one immutable record of a name, an optional message, a severity and a creation time. It is
 * Serializable because StateTracker puts lists of these into its HA snapshot.
 */
package com.evbenex.tcc.metrics;

import io.vertx.core.json.JsonObject;

import java.io.Serializable;

/**
 * Something that happened to TCC (a channel opened or closed, a failover, an alert), kept by
 * StateTracker and reported with the heartbeats.
 */
public class TccEvent implements Serializable {

    /**
     * A fixed serialVersionUID, so both nodes can read each other's snapshots as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public enum Type {
        INFO,
        WARNING,
        ERROR
    }

    private final String name;
    private final String message;
    private final Type type;
    private final long timestamp;

    public TccEvent(String name, String message, Type type) {
        this.name = name;
        this.message = message;
        this.type = type;
        // The time is taken in epoch milliseconds at construction, not when the event is stored or
        // sent.
        this.timestamp = System.currentTimeMillis();
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public Type getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject()
                .put("name", name)
                .put("type", type.name())
                .put("timestamp", timestamp);
        // The message key is left out entirely when there is no message, instead of being written
        // as null.
        if (message != null) {
            json.put("message", message);
        }
        return json;
    }

    @Override
    public String toString() {
        // For example, WARNING with the name failover and no message prints as "WARNING failover".
        return type + " " + name + (message == null ? "" : ": " + message);
    }
}
