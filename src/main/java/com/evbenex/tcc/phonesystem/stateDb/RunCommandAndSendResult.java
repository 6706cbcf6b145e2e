/*
 * Mutable holder of two flags for one command: whether it ran and whether it was sent. Both start
 * false until a caller sets them.
 */
package com.evbenex.tcc.phonesystem.stateDb;

public class RunCommandAndSendResult {
    private boolean commandRanSuccesfully = false;
    private boolean commandSentSuccesfully = false;

    public RunCommandAndSendResult() {
    }

    public boolean isCommandRanSuccesfully() {
        return commandRanSuccesfully;
    }

    public void setCommandRanSuccesfully(boolean commandRanSuccesfully) {
        this.commandRanSuccesfully = commandRanSuccesfully;
    }

    public boolean isCommandSentSuccesfully() {
        return commandSentSuccesfully;
    }

    public void setCommandSentSuccesfully(boolean commandSentSuccesfully) {
        this.commandSentSuccesfully = commandSentSuccesfully;
    }
}
