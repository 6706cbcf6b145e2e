/*
 * Holds a debug command name and its arguments; the arguments collection is kept as given, not
 * copied.
 */
package com.evbenex.tcc.phonesystem.tool.debug;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A diagnostic command for the phone system (POST /api/internal/tool/debug): a command name and its
 * arguments, whose meaning each phone system defines.
 */
public class DebugCommand {

    private final String command;
    private final Collection<String> arguments;

    public DebugCommand(String command, Collection<String> arguments) {
        this.command = command;
        // A null argument list becomes an empty one, so getArguments never returns null.
        this.arguments = arguments == null ? new ArrayList<>() : arguments;
    }

    public String getCommand() {
        return command;
    }

    public Collection<String> getArguments() {
        return arguments;
    }

    @Override
    public String toString() {
        // For example, command "ping" with arguments [a, b] gives "ping [a, b]".
        return command + " " + arguments;
    }
}
