/*
 * Checked exception carrying one ErrorCode that callers branch on. Request handlers answer with
 * the code's text, and the code-only constructor reuses that same text as the exception message.
 */
package com.evbenex.tcc;

/**
 * Checked exception of TCC. The error code travels to the cloud: its name as errorCode and its
 * toString as the error text.
 */
public class TccException extends Exception {

    /**
     * The code-only constructor reads code.toString() before setting this, so a null code there
     * throws NullPointerException.
     */
    private final ErrorCode code;

    public TccException(String message, ErrorCode code) {
        super(message);
        this.code = code;
    }

    public TccException(ErrorCode code) {
        // Example: new TccException(ErrorCode.WRONG_CREDENTIALS).getMessage() is "Wrong
        // credentials".
        super(code.toString());
        this.code = code;
    }

    public ErrorCode getCode() {
        return code;
    }

    public enum ErrorCode {
        AGENT_DOES_NOT_EXIST("Agent does not exist"),
        AGENT_ID_IN_USE("Agent id is in use"),
        AGENT_LOGIN_AUTHENTICATION_FAILURE("Agent login authentication failure"),
        AGENT_LOGIN_FAILED("Agent login failed"),
        AGENT_LOGOUT_FAILED("Agent logout failed"),
        ATTEMPT_TO_CALL_ONESELF("Attempt to call oneself"),
        CALL_IN_PROGRESS("Call in progress"),
        CONFIG_PROPERTY_MISSING("Config property missing"),
        DEVICE_DOES_NOT_EXIST("Device does not exist"),
        EXTENSION_DOES_NOT_EXIST("Extension does not exist"),
        EXTENSION_IN_USE("Extension is in use"),
        HANGUP_FAILING("Hangup failing"),
        HANGUP_NOT_AVAILABLE("Hangup not available"),
        INITIALIZATION_FAILED("Initialization failed"),
        INVALID_AGENT_STATUS_DURING_LOGOUT("Invalid agent status during logout"),
        INVALID_REJECT_PROPERTIES("Invalid reject properties"),
        NO_ACTIVE_STATIONS("No active stations"),
        NO_CONNECTION_TO_PBX("No connection to PBX"),
        PASSWORD_MISSING("Password missing"),
        STATUS_FAILED("Status failed"),
        TENFOLD_CALL_NOT_FOUND("Call not found"),
        UNSUPPORTED_DB_FILE_VERSION_OR_INVALID_FILE_HEADER("Unsupported db file version or invalid file header"),
        URL_PROPERTY_MISSING("Url property missing"),
        WRONG_CREDENTIALS("Wrong credentials");

        private final String message;

        ErrorCode(String message) {
            this.message = message;
        }

        /**
         * toString gives the readable text while name() keeps the constant; for example
         * TENFOLD_CALL_NOT_FOUND prints as "Call not found".
         */
        @Override
        public String toString() {
            return message;
        }
    }
}
