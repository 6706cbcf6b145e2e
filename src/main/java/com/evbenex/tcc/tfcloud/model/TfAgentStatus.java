/*
 * Turns an AgentStatusEvent into a cloud event of type agentstatus, and exposes the user so the
 * sender can pick the organizations.
 */
package com.evbenex.tcc.tfcloud.model;

import com.evbenex.tcc.manager.psevents.AgentStatusEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.json.JsonObject;

/**
 * A change of an agent's status, sent to the organizations of the agent (getUser).
 */
public class TfAgentStatus extends TfEvent {
    private static final long serialVersionUID = 1L;
    private static final String TYPE = "agentstatus";

    /**
     * Transient, so it is not part of the serialized form; getUser and getData need the instance
     * built from the event.
     */
    private final transient AgentStatusEvent event;

    public TfAgentStatus(AgentStatusEvent event) {
        super(TYPE, event.getCreatedTs());
        this.event = event;
    }

    public Ccm.User getUser() {
        return event.getUser();
    }

    @Override
    protected JsonObject getData() {
        JsonObject data = new JsonObject()
                .put("user", messageToJson(event.getUser()))
                .put("status", event.getStatus())
                .put("reason", event.getReason());
        // Only the extension number is sent, and the key is absent when the event has no
        // extension.
        if (event.getExtension() != null) {
            data.put("extension", event.getExtension().getNumber());
        }
        return data;
    }

    @Override
    public String toString() {
        return "TfAgentStatus{" + event + "}";
    }
}
