/*
 * Holds three on/off options for saving agents, all true by default. It can turn them into JSON
 * and compare them field by field.
 */
package com.evbenex.tcc.phonesystem.stateDb;

import io.vertx.core.json.JsonObject;

public class AgentsSavingSettings {

    public boolean shouldSaveExtensionsChanges = true;
    public boolean shouldRemoveAgentsNotFromList = true;
    public boolean sendCloudEvents = true;

    /**
     * The JSON keys are the field names, so a reader of this object can map each flag back by
     * name.
     */
    public JsonObject convertToJson() {
        JsonObject settingsJson = new JsonObject();
        settingsJson.put("shouldSaveExtensionsChanges", shouldSaveExtensionsChanges);
        settingsJson.put("shouldRemoveAgentsNotFromList", shouldRemoveAgentsNotFromList);
        settingsJson.put("sendCloudEvents", sendCloudEvents);
        return settingsJson;
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument or an object of another type gives false. Two settings are equal only
        // when all three flags match.
        if (!(obj instanceof AgentsSavingSettings)) return false;

        AgentsSavingSettings newSettings = (AgentsSavingSettings) obj;
        return newSettings.sendCloudEvents == sendCloudEvents &&
                newSettings.shouldSaveExtensionsChanges == shouldSaveExtensionsChanges &&
                newSettings.shouldRemoveAgentsNotFromList == shouldRemoveAgentsNotFromList;
    }
}
