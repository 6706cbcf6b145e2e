package com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand;

/**
 * Names written under "commandType". DbCommandFactory needs a case for each one.
 */
public enum DbChangeCommandType {
    SaveAgentChanges, // see SaveAgentChangesCommand
    SaveAgentsChanges; // see SaveAgentsChangesCommand
}
