package com.evbenex.tcc.phonesystem.common.command;

import com.evbenex.tcc.tfcloud.Ccm;

/**
 * A cloud command handed to the policy checks.
 */
public class CommandHolder {

    private final Ccm.Command command;

    public CommandHolder(Ccm.Command command) {
        this.command = command;
    }

    public Ccm.Command getCommand() {
        return command;
    }

    /**
     * The user the command acts for.
     */
    public Ccm.User getUser() {
        return command.getUser();
    }

    @Override
    public String toString() {
        return command.getCommand() + " for " + command.getUser().getUsername();
    }
}
