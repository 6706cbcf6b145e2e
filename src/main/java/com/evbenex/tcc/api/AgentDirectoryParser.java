/*
 * Copies a protobuf response field by field into Vert.x JSON. The output holds each directory
 * entry with its label, type, children path, optional status and endpoints, plus per-type counts.
 * The parser only reads the response and keeps no state.
 */
package com.evbenex.tcc.api;

import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Map;

/**
 * Turns the agent directory a phone system returns into the JSON of
 * GET /v2/users/me/agent-directory: {"data": [entries], "counts": {type: {total, matched}}}.
 */
public class AgentDirectoryParser {

    public static JsonObject parseAgentDirectory(Ccm.CcmResponse response) {
        JsonArray data = new JsonArray();
        // Entries keep the response's order, and a response with none gives an empty data array.
        for (Ccm.AgentDirectoryEntry entry : response.getAgentDirectoriesList()) {
            data.add(parseEntry(entry));
        }

        JsonObject counts = new JsonObject();
        // One counts object per map key; an empty map gives "counts": {}.
        for (Map.Entry<String, Ccm.Counts> count : response.getCountsMap().entrySet()) {
            counts.put(count.getKey(), new JsonObject()
                    .put("total", count.getValue().getTotal())
                    .put("matched", count.getValue().getMatched()));
        }

        return new JsonObject()
                .put("data", data)
                .put("counts", counts);
    }

    private static JsonObject parseEntry(Ccm.AgentDirectoryEntry entry) {
        JsonObject json = new JsonObject()
                .put("label", entry.getLabel())
                .put("type", entry.getType())
                .put("childrenPath", entry.getChildrenpath());
        // The status object is left out when the entry has none, instead of being sent with
        // default values.
        if (entry.hasStatus()) {
            json.put("status", new JsonObject()
                    .put("status", entry.getStatus().getStatus())
                    .put("reasonCode", entry.getStatus().getReasonCode())
                    .put("custom", entry.getStatus().getCustom()));
        }
        JsonArray endpoints = new JsonArray();
        for (Ccm.Endpoint endpoint : entry.getEndpointsList()) {
            endpoints.add(new JsonObject()
                    .put("name", endpoint.getName())
                    .put("type", endpoint.getType().name()));
        }
        json.put("endpoints", endpoints);
        return json;
    }
}
