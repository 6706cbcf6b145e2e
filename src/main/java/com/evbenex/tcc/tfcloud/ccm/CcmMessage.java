/*
 * Builds the JSON envelope used on the cloud channel in both directions. The first constructor
 * wraps an outgoing protobuf message. The JSON constructor picks the protobuf builder from the
 * type and parses the message into it. toJson prints the message back under the same two keys.
 */
package com.evbenex.tcc.tfcloud.ccm;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;
import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.json.JsonObject;

/**
 * A message on the cloud command channel: {"type": TYPE, "message": the protobuf message in JSON}.
 * Types: "callHome" (CloudConnectInfo, TCC to cloud), "command" (Command, cloud to TCC), "ack"
 * (CcmResponse answering a command, TCC to cloud) and "response" (CcmResponse, the cloud's answer
 * to a call home).
 */
public class CcmMessage {
    public static final String CALL_HOME = "callHome";
    public static final String COMMAND = "command";
    public static final String ACK = "ack";
    public static final String RESPONSE = "response";

    private static final String TYPE_FIELD = "type";
    private static final String MESSAGE_FIELD = "message";

    private final String type;
    private final Message message;

    public CcmMessage(String type, Message message) {
        this.type = type;
        this.message = message;
    }

    /**
     * Reads a received message. Fields the TCC does not know are ignored; an unknown type throws
     * IllegalArgumentException.
     */
    public CcmMessage(JsonObject json) throws InvalidProtocolBufferException {
        // A missing type gives null, which matches no constant and so also ends in
        // IllegalArgumentException.
        this.type = json.getString(TYPE_FIELD);
        Message.Builder builder = newBuilder(type);
        // A missing message field parses as an empty object, giving a message with every field at
        // its default.
        JsonObject messageJson = json.getJsonObject(MESSAGE_FIELD, new JsonObject());
        // Malformed message content throws InvalidProtocolBufferException.
        JsonFormat.parser().ignoringUnknownFields().merge(messageJson.encode(), builder);
        this.message = builder.build();
    }

    private static Message.Builder newBuilder(String type) {
        if (CALL_HOME.equals(type)) {
            return Ccm.CloudConnectInfo.newBuilder();
        } else if (COMMAND.equals(type)) {
            return Ccm.Command.newBuilder();
        } else if (ACK.equals(type) || RESPONSE.equals(type)) {
            return Ccm.CcmResponse.newBuilder();
        }
        throw new IllegalArgumentException(String.format("Unknown CCM message type: %s", type));
    }

    public String getType() {
        return type;
    }

    public Message getMessage() {
        return message;
    }

    public JsonObject toJson() throws InvalidProtocolBufferException {
        return new JsonObject()
                .put(TYPE_FIELD, type)
                .put(MESSAGE_FIELD, new JsonObject(JsonFormat.printer().print(message)));
    }

    @Override
    public String toString() {
        // Shows only the type, so logging never prints message content.
        return "CcmMessage{type=" + type + "}";
    }
}
