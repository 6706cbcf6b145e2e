/*
 * Params for a single-agent save: the agent's state after the change plus two flags. They are
 * serialized as a JSON object with the agent nested through its own convertToJson.
 */
package com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand;

import com.evbenex.tcc.phonesystem.stateDb.model.AgentEntity;

import io.vertx.core.json.JsonObject;

import org.assertj.core.util.Objects;

public class SaveAgentChangesParams extends DbChangeParams {

    // Agent after the changes
    private final AgentEntity newAgent;

    // Should we update agent's extensions tables
    private final boolean saveExtensionsChanges;

    // Should we send cloud events
    private final boolean sendCloudEvents;

    public SaveAgentChangesParams() {
        // Defaults are an empty agent with both flags true.
        this.newAgent = new AgentEntity();
        this.saveExtensionsChanges = true;
        this.sendCloudEvents = true;
    }

    /**
     * Stores the agent reference as given, so later changes to that object appear in this params'
     * JSON.
     */
    public SaveAgentChangesParams(AgentEntity newAgent, boolean saveExtensionsChanges, boolean sendCloudEvents) {
        this.newAgent = newAgent;
        this.saveExtensionsChanges = saveExtensionsChanges;
        this.sendCloudEvents = sendCloudEvents;
    }

    @Override
    public JsonObject convertToJson() {
        JsonObject paramsJson = new JsonObject();

        // newAgent must not be null here, or this call throws NullPointerException.
        paramsJson.put("newAgent", newAgent.convertToJson());
        paramsJson.put("saveExtensionsChanges", saveExtensionsChanges);
        paramsJson.put("sendCloudEvents", sendCloudEvents);

        return paramsJson;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SaveAgentChangesParams newParams)) {
            return false;
        }
        // Null-safe comparison; the booleans are boxed, and agent equality depends on
        // AgentEntity's own equals.
        return Objects.areEqual(newParams.newAgent, this.newAgent) &&
                Objects.areEqual(newParams.saveExtensionsChanges, this.saveExtensionsChanges) &&
                Objects.areEqual(newParams.sendCloudEvents, this.sendCloudEvents);
    }

    public AgentEntity getNewAgent() {
        return newAgent;
    }

    public boolean getSaveExtensionsChanges() {
        return saveExtensionsChanges;
    }

    public boolean getSendCloudEvents() {
        return sendCloudEvents;
    }
}
