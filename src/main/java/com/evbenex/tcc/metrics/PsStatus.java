/*
 * Combines the ServerStatus of every server into one status, which MetricsStore puts into the
 * heartbeat as JSON with a "connected" flag and a "servers" array.
 */
package com.evbenex.tcc.metrics;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * The connection state of the phone system: that of each of its servers. The phone system is connected
 * when all its servers are.
 */
public class PsStatus {

    private final Collection<ServerStatus> serverStatuses;

    public PsStatus(ServerStatus serverStatus) {
        // Wraps the single server in a list, for phone systems that have only one.
        this(Collections.singletonList(serverStatus));
    }

    public PsStatus(Collection<ServerStatus> serverStatuses) {
        // Copies the given collection, so later changes to the caller's collection do not change
        // this status.
        this.serverStatuses = new ArrayList<>(serverStatuses);
    }

    public Collection<ServerStatus> getServerStatuses() {
        // Returns the held list itself, not a copy.
        return serverStatuses;
    }

    public boolean isConnected() {
        // An empty list counts as connected, because allMatch is true when there is nothing to
        // check. With CTI=CONNECTED and AXL=DISCONNECTED the result is false.
        return serverStatuses.stream().allMatch(ServerStatus::isConnected);
    }

    public JsonObject toJson() {
        JsonArray servers = new JsonArray();
        serverStatuses.forEach(serverStatus -> servers.add(serverStatus.toJson()));
        return new JsonObject().put("connected", isConnected()).put("servers", servers);
    }

    @Override
    public String toString() {
        return serverStatuses.toString();
    }
}
