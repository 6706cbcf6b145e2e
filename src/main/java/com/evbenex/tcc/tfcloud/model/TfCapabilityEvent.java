/*
 * Sends the phone system's capability JSON as the data of a capabilities event.
 */
package com.evbenex.tcc.tfcloud.model;

import com.evbenex.tcc.config.capability.CapabilityEvent;

import io.vertx.core.json.JsonObject;

/**
 * The capabilities of the phone system (CapabilitiesBuilder.toJson) as the event data.
 */
public class TfCapabilityEvent extends TfEvent {
    private static final long serialVersionUID = 1L;
    private static final String TYPE = "capabilities";

    private final transient CapabilityEvent event;

    public TfCapabilityEvent(CapabilityEvent event) {
        super(TYPE, event.getCreatedTs());
        this.event = event;
    }

    @Override
    protected JsonObject getData() {
        // A deep copy, so whatever is later done to the outgoing JSON leaves the event's
        // capabilities as they were. Null capabilities become an empty object.
        return event.getCapabilities() != null ? event.getCapabilities().copy() : new JsonObject();
    }

    @Override
    public String toString() {
        return "TfCapabilityEvent{" + event.getCapabilities() + "}";
    }
}
