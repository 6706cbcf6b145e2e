/*
 * Turns a HeartbeatEvent into the cloud's heartbeat event for one organization, with its metric
 * values.
 */
package com.evbenex.tcc.tfcloud.model;

import com.evbenex.tcc.manager.psevents.HeartbeatEvent;

import io.vertx.core.json.JsonObject;

import java.util.LinkedHashMap;

/**
 * The periodic state report of TCC for one organization: {"orgId", "metrics": {name: value}}.
 */
public class TfHeartbeatEvent extends TfEvent {
    private static final long serialVersionUID = 1L;
    private static final String TYPE = "heartbeat";

    private final transient HeartbeatEvent event;

    public TfHeartbeatEvent(HeartbeatEvent event) {
        super(TYPE, event.getCreatedTs());
        this.event = event;
    }

    @Override
    protected JsonObject getData() {
        // A JsonObject built from a map uses that map directly, so a LinkedHashMap copy keeps the
        // event's map apart while keeping its order. Null metrics give an empty object.
        JsonObject metrics = event.getMetrics() != null
                ? new JsonObject(new LinkedHashMap<>(event.getMetrics()))
                : new JsonObject();
        return new JsonObject()
                .put("orgId", event.getOrgId())
                .put("metrics", metrics);
    }

    @Override
    public String toString() {
        return "TfHeartbeatEvent{" + event.getOrgId() + "}";
    }
}
