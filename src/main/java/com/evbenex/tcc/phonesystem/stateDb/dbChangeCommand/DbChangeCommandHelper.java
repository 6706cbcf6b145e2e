/*
 * Reads a command's JSON header into DbChangeCommandData and leaves params untouched.
 */
package com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand;

import io.vertx.core.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbChangeCommandHelper {

    private static final Logger logger = LoggerFactory.getLogger(DbChangeCommandHelper.class);

    public DbChangeCommandData getDbChangeCommandData(String json) {
        JsonObject jsonCommand = new JsonObject(json);
        // A missing id fails with NullPointerException when it is unboxed into the data's long; a
        // missing or unknown commandType makes valueOf throw.
        Long id = jsonCommand.getLong("id");
        String commandTypeString = jsonCommand.getString("commandType");
        DbChangeCommandType commandType = DbChangeCommandType.valueOf(commandTypeString);

        // isDbSnapshot isn't mandatory prop, it's ok if it's not exists
        String isDbSnapshotString = jsonCommand.getString("isDbSnapshot");
        // parseBoolean returns false for null, so an absent flag means not a snapshot.
        boolean isDbSnapshot = Boolean.parseBoolean(isDbSnapshotString);

        return new DbChangeCommandData(id, commandType, isDbSnapshot);
    }
}
