/*
 * Base for a database-change command that carries typed params, an id and a snapshot flag, and
 * that subclasses turn into JSON and back. Ids come from one static counter. The String
 * constructor hands parsing to the subclass's deserializeFromJson and copies that result's fields;
 * the subclass constructor then sets its own command type.
 */
package com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand;

import io.vertx.core.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DbChangeCommand<T extends DbChangeParams> {

    private static final Logger logger = LoggerFactory.getLogger(DbChangeCommand.class);

    /**
     * Shared by every command in the JVM; constructors that pass it in explicitly read it without
     * advancing it.
     */
    public static Long nextCommandId = 1L;

    protected Long id;

    protected final T params;

    protected DbChangeCommandType commandType;

    public static String DB_CHANGE_COMMAND_PARAM_NAME = "dbChangeCommand";

    private boolean isDbSnapshot = false;

    /**
     * If parsing yields null, every field stays empty, including id and params.
     */
    public DbChangeCommand(String json) {
        DbChangeCommand<T> command = deserializeFromJson(json);
        if (command == null) {
            id = null;
            params = null;
            commandType = null;
            isDbSnapshot = false;
        } else {
            id = command.id;
            commandType = command.commandType;
            params = command.params;
            this.isDbSnapshot = command.isDbSnapshot;
        }
    }

    // Constructor with params, use it only to create the command and not to deserialize it
    public DbChangeCommand(T params) {
        // Takes the counter's current value, then advances it: with the counter at 5, this command
        // gets id 5 and the next one gets 6.
        this.id = nextCommandId;
        logger.info("Creating DbChangeCommand with id: {}", this.id);
        nextCommandId++;
        logger.info("Incremented nextCommandId to: {}", nextCommandId);
        this.params = params;
    }

    public DbChangeCommand(Long id, T params) {
        this.id = id;
        this.params = params;
    }

    public abstract DbChangeCommand<T> deserializeFromJson(String json);

    public Long getId() {
        return id;
    }

    public DbChangeCommandType getCommandType() {
        return commandType;
    }

    public T getParams() {
        return params;
    }

    public abstract JsonObject convertToJson();

    public boolean isDbSnapshot() {
        return isDbSnapshot;
    }

    public void setIsDbSnapshot(boolean isDbSnapshot) {
        this.isDbSnapshot = isDbSnapshot;
    }

}
