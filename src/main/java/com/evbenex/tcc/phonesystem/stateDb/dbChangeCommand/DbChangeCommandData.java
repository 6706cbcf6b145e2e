package com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand;

/**
 * Plain holder for a serialized command's header fields (id, type and snapshot flag), read before
 * the concrete command class is chosen.
 */
public class DbChangeCommandData {

    private long id;
    private DbChangeCommandType commandType;
    private boolean isDbSnapshot = false;

    public DbChangeCommandData(long id, DbChangeCommandType commandType, boolean isDbSnapshot) {
        this.id = id;
        this.commandType = commandType;
        this.isDbSnapshot = isDbSnapshot;
    }

    public long getId() {
        return id;
    }

    public DbChangeCommandType getCommandType() {
        return commandType;
    }

    public boolean isDbSnapshot() {
        return isDbSnapshot;
    }

}
