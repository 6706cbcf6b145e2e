/*
 * Params for saving a batch of agents: the list of agents after their changes and the saving
 * settings. convertToJson turns each agent into JSON through its own convertToJson, gathers the
 * results into an array, and nests the settings' JSON beside it.
 */
package com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand;

import com.evbenex.tcc.phonesystem.stateDb.AgentsSavingSettings;
import com.evbenex.tcc.phonesystem.stateDb.model.AgentEntity;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.assertj.core.util.Objects;

public class SaveAgentsChangesParams extends DbChangeParams {

    // Agents after the changes
    private final List<AgentEntity> agentEntitiesToSave;

    private final AgentsSavingSettings savingSettings;

    public SaveAgentsChangesParams() {
        // Defaults are an empty list, which serializes as an empty JSON array, and new default
        // settings.
        this.agentEntitiesToSave = new LinkedList<>();
        this.savingSettings = new AgentsSavingSettings();
    }

    public SaveAgentsChangesParams(List<AgentEntity> agentEntitiesToSave, AgentsSavingSettings savingSettings) {
        // Keeps the caller's list rather than a copy, so edits made through it or through the
        // getter show in later JSON.
        this.agentEntitiesToSave = agentEntitiesToSave;
        this.savingSettings = savingSettings;
    }

    @Override
    public JsonObject convertToJson() {
        JsonObject paramsJson = new JsonObject();

        List<JsonObject> agents = agentEntitiesToSave.stream()
                .map(AgentEntity::convertToJson)
                .collect(Collectors.toList());

        paramsJson.put("agentEntitiesToSave", new JsonArray(agents));

        paramsJson.put("savingSettings", this.savingSettings.convertToJson());

        return paramsJson;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SaveAgentsChangesParams newParams)) {
            return false;
        }
        // List equality depends on order, so the same agents in a different order are not equal.
        return Objects.areEqual(newParams.agentEntitiesToSave, this.agentEntitiesToSave) &&
                Objects.areEqual(newParams.savingSettings, this.savingSettings);
    }

    public List<AgentEntity> getAgentEntitiesToSave() {
        return agentEntitiesToSave;
    }

    public AgentsSavingSettings getSavingSettings() {
        return savingSettings;
    }
}
