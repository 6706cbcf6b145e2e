/*
 * Mutable holder for the id, command name and string arguments of one command request; fields that
 * are never set stay null.
 */
package com.evbenex.tcc.tfcloud;

import java.util.Map;

/**
 * The body of POST /api/command: {"id": ..., "command": ..., "arguments": {...}}.
 */
public class TccCommand {
    private String id;
    private String command;
    private Map<String, String> arguments;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public Map<String, String> getArguments() {
        return arguments;
    }

    public void setArguments(Map<String, String> arguments) {
        this.arguments = arguments;
    }

    @Override
    public String toString() {
        // Prints all three fields; for example, id "1", command "ping" and arguments {a=b} give
        // TccCommand{id='1', command='ping', arguments={a=b}}.
        return "TccCommand{id='" + id + "', command='" + command + "', arguments=" + arguments + "}";
    }
}
