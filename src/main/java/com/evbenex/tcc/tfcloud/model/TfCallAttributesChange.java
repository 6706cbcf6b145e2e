/*
 * Turns a CallDataFieldsReportedEvent into a cloud event that lists every reported call data field
 * in its JSON form.
 */
package com.evbenex.tcc.tfcloud.model;

import com.evbenex.tcc.manager.CallData;
import com.evbenex.tcc.manager.psevents.CallDataFieldsReportedEvent;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

/**
 * The call data fields the phone system may attach to calls.
 */
public class TfCallAttributesChange extends TfEvent {
    private static final long serialVersionUID = 1L;
    private static final String TYPE = "callattributeschange";

    private final transient CallDataFieldsReportedEvent event;

    public TfCallAttributesChange(CallDataFieldsReportedEvent event) {
        super(TYPE, event.getCreatedTs());
        this.event = event;
    }

    @Override
    protected JsonObject getData() {
        JsonArray callData = new JsonArray();
        // A null field list still yields "callData": [], so the key is always present.
        if (event.getCallDataFields() != null) {
            for (CallData field : event.getCallDataFields()) {
                // Each field serializes itself, and the array follows the order of the event's
                // collection.
                callData.add(field.toJson());
            }
        }
        return new JsonObject().put("callData", callData);
    }

    @Override
    public String toString() {
        return "TfCallAttributesChange{" + event + "}";
    }
}
