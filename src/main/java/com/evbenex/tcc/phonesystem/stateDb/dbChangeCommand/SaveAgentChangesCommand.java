/*
 * Command for saving one agent's changes, fixed to the SaveAgentChanges type. It writes id,
 * params, type and snapshot flag as JSON and rebuilds itself from JSON through Vert.x object
 * mapping.
 */
package com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand;

import io.vertx.core.json.JsonObject;

import org.assertj.core.util.Objects;

public class SaveAgentChangesCommand extends DbChangeCommand<SaveAgentChangesParams> {

    public SaveAgentChangesCommand() {
        // Reuses the counter's current value as id without advancing it, and uses default params.
        super(nextCommandId, new SaveAgentChangesParams());
        this.commandType = DbChangeCommandType.SaveAgentChanges;
    }

    public SaveAgentChangesCommand(String json) {
        super(json);
        // Set after super, so the fixed type replaces whatever the deserialized copy held.
        this.commandType = DbChangeCommandType.SaveAgentChanges;
    }

    public SaveAgentChangesCommand(SaveAgentChangesParams params) {
        super(params);
        this.commandType = DbChangeCommandType.SaveAgentChanges;
    }

    public SaveAgentChangesCommand(Long id, SaveAgentChangesParams params) {
        super(id, params);
        this.commandType = DbChangeCommandType.SaveAgentChanges;
    }

    @Override
    public JsonObject convertToJson() {
        JsonObject jsonCommand = new JsonObject();

        jsonCommand.put("id", id);
        jsonCommand.put("params", params.convertToJson());
        jsonCommand.put("commandType", DbChangeCommandType.SaveAgentChanges.toString());
        jsonCommand.put("isDbSnapshot", isDbSnapshot());

        return jsonCommand;
    }

    @Override
    public DbChangeCommand<SaveAgentChangesParams> deserializeFromJson(String json) {
        JsonObject commandJson = new JsonObject(json);

        // mapTo maps the JSON onto a separate new instance, whose fields the base String
        // constructor then copies into this one.
        return commandJson.mapTo(SaveAgentChangesCommand.class);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SaveAgentChangesCommand newCommand)) {
            return false;
        }
        // The snapshot flag is not compared, so two commands that differ only in it are equal.
        return Objects.areEqual(newCommand.getCommandType(), this.commandType) &&
                Objects.areEqual(newCommand.params, this.params) &&
                Objects.areEqual(newCommand.getId(), this.id);
    }
}
