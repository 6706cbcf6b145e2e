/*
 * Turns command JSON into the matching command subclass by reading its commandType header first.
 */
package com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand;

public class DbCommandFactory {

    DbChangeCommandHelper commandHelper = new DbChangeCommandHelper();

    public DbChangeCommand<?> createDbChangeCommand(String jsonCommand) {
        DbChangeCommandData commandData = commandHelper.getDbChangeCommandData(jsonCommand);
        if (commandData == null || commandData.getCommandType() == null) {
            return null;
        }

        DbChangeCommand<?> dbChangeCommand = null;
        // Each branch has the command's String constructor parse the whole JSON again, and
        // exceptions from header parsing reach the caller.
        switch (commandData.getCommandType()) {
            case SaveAgentsChanges:
                dbChangeCommand = new SaveAgentsChangesCommand(jsonCommand);
                break;
            case SaveAgentChanges:
                dbChangeCommand = new SaveAgentChangesCommand(jsonCommand);
                break;
        }

        return dbChangeCommand;
    }
}
