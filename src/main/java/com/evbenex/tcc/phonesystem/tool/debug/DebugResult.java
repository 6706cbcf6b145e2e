/*
 * Holds the outcome of a debug command and renders it as JSON with success and output fields.
 */
package com.evbenex.tcc.phonesystem.tool.debug;

import io.vertx.core.json.JsonObject;

/**
 * What a debug command gave: whether it ran and its output.
 */
public class DebugResult {

    private final boolean success;
    private final String output;

    public DebugResult(boolean success, String output) {
        this.success = success;
        this.output = output;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getOutput() {
        return output;
    }

    public JsonObject toJson() {
        // A null output is put as a JSON null, so the output key is always present.
        return new JsonObject().put("success", success).put("output", output);
    }
}
