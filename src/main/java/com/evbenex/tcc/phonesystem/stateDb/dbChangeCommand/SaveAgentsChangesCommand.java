/*
 * Command for saving changes to several agents at once, always typed SaveAgentsChanges. Its JSON
 * holds id, nested params, type name and snapshot flag, and Vert.x object mapping rebuilds it from
 * such JSON.
 */
package com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand;

import io.vertx.core.json.JsonObject;

import org.assertj.core.util.Objects;

public class SaveAgentsChangesCommand extends DbChangeCommand<SaveAgentsChangesParams> {

    public SaveAgentsChangesCommand() {
        // Default params and the counter's current value, which this constructor reads but does
        // not increment.
        super(nextCommandId, new SaveAgentsChangesParams());

        commandType = DbChangeCommandType.SaveAgentsChanges;
    }

    public SaveAgentsChangesCommand(String json) {
        super(json);
        // Runs after the base constructor has copied the deserialized fields, so this type always
        // wins.
        this.commandType = DbChangeCommandType.SaveAgentsChanges;
    }

    public SaveAgentsChangesCommand(SaveAgentsChangesParams params) {
        super(params);
        this.commandType = DbChangeCommandType.SaveAgentsChanges;
    }

    public SaveAgentsChangesCommand(Long id, SaveAgentsChangesParams params) {
        super(id, params);
        this.commandType = DbChangeCommandType.SaveAgentsChanges;
    }

    @Override
    public JsonObject convertToJson() {
        JsonObject jsonCommand = new JsonObject();
        jsonCommand.put("id", id);
        jsonCommand.put("params", params.convertToJson());
        jsonCommand.put("commandType", DbChangeCommandType.SaveAgentsChanges.toString());
        jsonCommand.put("isDbSnapshot", isDbSnapshot());

        return jsonCommand;
    }

    @Override
    public DbChangeCommand<SaveAgentsChangesParams> deserializeFromJson(String json) {
        JsonObject commandJson = new JsonObject(json);

        // mapTo creates a separate instance; the base String constructor then copies its fields
        // into this one.
        return commandJson.mapTo(SaveAgentsChangesCommand.class);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SaveAgentsChangesCommand newCommand)) {
            return false;
        }
        // Compares type, params and id null-safely; isDbSnapshot is ignored.
        return Objects.areEqual(newCommand.getCommandType(), this.commandType) &&
                Objects.areEqual(newCommand.params, this.params) &&
                Objects.areEqual(newCommand.getId(), this.id);
    }
}
