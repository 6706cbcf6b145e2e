/*
 * Base of every event sent to the cloud: it holds the type and the source timestamp, builds the
 * envelope in toJson, and leaves the data to subclasses through getData. The organizations and the
 * tag are set from outside before sending and are read by TfEventPublisher. messageToJson and
 * messagesToJson turn protobuf messages into the JSON that the subclasses embed.
 */
package com.evbenex.tcc.tfcloud.model;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.util.JsonFormat;
import com.evbenex.tcc.manager.EventTag;
import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.Serializable;
import java.util.Collection;

/**
 * An event sent to the cloud. toJson gives {"version", "type", "data"}; the organizations and the
 * event tag set here go with it when TfEventPublisher sends it.
 */
public abstract class TfEvent implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Goes out as the envelope's version on every event.
     */
    protected static final String VERSION = "1.0.0";

    private final String type;
    /**
     * When the phone system event behind this event was created; TenfoldCall moves it to each new
     * event of the call.
     */
    protected long psEventCreatedTs;
    /**
     * Transient, so the organizations are lost on Java serialization. A null value means the
     * publisher sends no orgIds.
     */
    private transient Collection<String> orgIds;
    private EventTag tfEventTag;

    public TfEvent(String type, long psEventCreatedTs) {
        this.type = type;
        this.psEventCreatedTs = psEventCreatedTs;
    }

    public JsonObject toJson() {
        // getData runs on every call, so the data reflects the event at the time of sending.
        return new JsonObject()
                .put("version", VERSION)
                .put("type", type)
                .put("data", getData());
    }

    /**
     * The "data" part of toJson.
     */
    protected JsonObject getData() {
        return new JsonObject();
    }

    /**
     * A phone system message in protobuf JSON, or null for null. A user goes without its password.
     */
    protected static JsonObject messageToJson(MessageOrBuilder message) {
        if (message == null) {
            return null;
        }
        if (message instanceof Ccm.User user) {
            // The password is cleared on a builder copy, so the user passed in keeps it.
            message = user.toBuilder().clearPassword();
        }
        try {
            // The default printer leaves out fields that are at their default values.
            return new JsonObject(JsonFormat.printer().print(message));
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalArgumentException("Failed to convert message to json", e);
        }
    }

    protected static JsonArray messagesToJson(Collection<? extends MessageOrBuilder> messages) {
        JsonArray jsonArray = new JsonArray();
        if (messages != null) {
            // A null collection gives an empty array, and a null element becomes a JSON null.
            messages.forEach(message -> jsonArray.add(messageToJson(message)));
        }
        return jsonArray;
    }

    public long getPsEventCreatedTs() {
        return psEventCreatedTs;
    }

    public Collection<String> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Collection<String> orgIds) {
        this.orgIds = orgIds;
    }

    public EventTag getTfEventTag() {
        return tfEventTag;
    }

    public void setTfEventTag(EventTag tfEventTag) {
        this.tfEventTag = tfEventTag;
    }
}
