/*
 * Pairs a server name with its ConnectionStatus and renders it as JSON for PsStatus.
 */
package com.evbenex.tcc.metrics;

import com.evbenex.tcc.phonesystem.ConnectionStatus;

import io.vertx.core.json.JsonObject;

/**
 * The connection state of one server of the phone system (a CTI link, AXL, AES, ...).
 */
public class ServerStatus {

    private final String name;
    private final ConnectionStatus status;

    public ServerStatus(String name, boolean connected) {
        // The boolean form can only produce CONNECTED or DISCONNECTED; the other ConnectionStatus
        // values need the second constructor.
        this(name, connected ? ConnectionStatus.CONNECTED : ConnectionStatus.DISCONNECTED);
    }

    public ServerStatus(String name, ConnectionStatus status) {
        this.name = name;
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public ConnectionStatus getStatus() {
        return status;
    }

    /**
     * Only DISCONNECTED counts as down; a disconnection the phone system ignores does not.
     */
    public boolean isConnected() {
        return status != ConnectionStatus.DISCONNECTED;
    }

    public JsonObject toJson() {
        // The status is written under its enum constant name, for example
        // {"name":"AXL","status":"CONNECTED"}.
        return new JsonObject().put("name", name).put("status", status.name());
    }

    @Override
    public String toString() {
        // Prints as name=status, which is the form PsStatus.toString shows for each server.
        return name + "=" + status;
    }
}
