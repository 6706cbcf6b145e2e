/*
 * Turns an AgentActionEvent into the cloud's JSON event: the action names the event type, and
 * getData fills in the user, the outcome and the groups.
 */
package com.evbenex.tcc.tfcloud.model;

import com.evbenex.tcc.manager.AgentGroup;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

/**
 * An agent login or logout and its outcome. The event type is the action ("agentlogin",
 * "agentlogout").
 */
public class TfAgentAction extends TfEvent {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so Java serialization keeps only the TfEvent fields and not the phone system
     * event.
     */
    private final transient AgentActionEvent event;

    public TfAgentAction(AgentActionEvent event) {
        super(event.getAction(), event.getCreatedTs());
        this.event = event;
    }

    @Override
    protected JsonObject getData() {
        // The user goes through messageToJson, so its password is cleared. A null status or reason
        // is put as a JSON null.
        JsonObject data = new JsonObject()
                .put("user", messageToJson(event.getUser()))
                .put("status", event.getStatus())
                .put("reason", event.getReason())
                .put("terminateUserSession", event.isTerminateUserSession());
        // The agentGroups key is left out when there is no list, and an empty list gives an empty
        // array. Each group is reduced to its id and name.
        if (event.getAgentGroups() != null) {
            JsonArray groups = new JsonArray();
            for (AgentGroup group : event.getAgentGroups()) {
                groups.add(new JsonObject().put("id", group.getId()).put("name", group.getName()));
            }
            data.put("agentGroups", groups);
        }
        return data;
    }

    @Override
    public String toString() {
        // Needs a non-null user to build the text.
        return "TfAgentAction{" + event.getAction() + ", " + event.getUser().getUsername() + ", " + event.getStatus() + "}";
    }
}
