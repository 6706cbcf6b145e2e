package com.evbenex.tcc.phonesystem.common.command;

/**
 * Whether a policy lets a command run; a restriction may say why.
 */
public class PolicyCheckResult {

    public enum Result {
        COMMAND_PERMITTED,
        COMMAND_RESTRICTED
    }

    private static final String DEFAULT_RESTRICTION_REASON = "Command restricted by policy";

    private final Result result;
    private final String reason;

    public PolicyCheckResult(Result result) {
        this(result, result == Result.COMMAND_RESTRICTED ? DEFAULT_RESTRICTION_REASON : "");
    }

    /**
     * true permits the command, false restricts it.
     */
    public PolicyCheckResult(boolean permitted) {
        this(permitted ? Result.COMMAND_PERMITTED : Result.COMMAND_RESTRICTED);
    }

    public PolicyCheckResult(Result result, String reason) {
        this.result = result;
        this.reason = reason;
    }

    public Result getResult() {
        return result;
    }

    /**
     * Why the command is restricted; "" for a permitted command.
     */
    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return result + (reason.isEmpty() ? "" : ": " + reason);
    }
}
