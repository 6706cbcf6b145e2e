package com.evbenex.tcc.phonesystem.common.command;

/**
 * Outcome of a command carried out on the phone system: a status and an optional message saying why.
 */
public class CommandResult {

    public enum Status {
        SUCCESS,
        FAIL,
        ABORT
    }

    /**
     * Standard messages; toString() is the text sent as the error.
     */
    public enum Message {
        NOT_SUPPORTED("Command not supported"),
        ENTITY_NOT_FOUND("Entity not found");

        private final String text;

        Message(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private final Status status;
    private final String message;

    public CommandResult(Status status) {
        this(status, (String) null);
    }

    public CommandResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public CommandResult(Status status, Message message) {
        this(status, message.toString());
    }

    public Status getStatus() {
        return status;
    }

    /**
     * May be null when the result carries no message.
     */
    public String getMessage() {
        return message;
    }

    /**
     * The message, or "" when there is none.
     */
    public String getMessageString() {
        return message == null ? "" : message;
    }

    @Override
    public String toString() {
        return status + (message == null ? "" : ": " + message);
    }
}
