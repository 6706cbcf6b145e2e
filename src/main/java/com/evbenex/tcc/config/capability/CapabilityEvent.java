/*
 * Wraps a capabilities JSON object in a phone system event. The object is kept as given, without a
 * copy. toString names only the event type and leaves out the content.
 */
package com.evbenex.tcc.config.capability;

import com.evbenex.tcc.phonesystem.PSEvent;

import io.vertx.core.json.JsonObject;

/**
 * Carries the capabilities of the phone system (CapabilitiesBuilder.toJson) to the cloud.
 */
public class CapabilityEvent extends PSEvent {
    private final JsonObject capabilities;

    public CapabilityEvent(JsonObject capabilities) {
        super();
        this.capabilities = capabilities;
    }

    public JsonObject getCapabilities() {
        return capabilities;
    }

    @Override
    public String toString() {
        return "CapabilityEvent";
    }
}
