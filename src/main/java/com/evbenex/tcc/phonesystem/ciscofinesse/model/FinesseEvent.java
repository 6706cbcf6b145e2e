/*
 * Base model for a Finesse notification as Jackson reads it: the JSON carries a notification
 * object whose Update member holds source, request id, event method and data. unpackNested lifts
 * these into flat fields, and getType classifies the event by its source path.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FinesseEvent {

    private static final Logger logger = LoggerFactory.getLogger(FinesseEvent.class);

    public enum Method {
        POST,
        PUT,
        DELETE
    }

    public enum EventType {
        OTHER,
        CALL,
        AGENT
    }

    /**
     * The call check runs first, so a source such as /finesse/api/Dialog/1/Media counts as CALL,
     * and /finesse/api/User/1001/Dialogs is also CALL. Any other path ending in Media is OTHER,
     * and every remaining non-null source is AGENT.
     */
    public EventType getType() {
        if (source == null) {
            return EventType.OTHER;
        }
        if (source.endsWith("Dialogs") || source.startsWith("/finesse/api/Dialog")) {
            return EventType.CALL;
        } else if (source.endsWith("Media")) {
            return EventType.OTHER;
        }
        return EventType.AGENT;
    }

    private Method event;
    private String source;
    private String requestId;
    private Map<String, Object> data;

    public Method getEvent() {
        return event;
    }

    public String getSource() {
        return source;
    }

    public String getRequestId() {
        return requestId;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setEvent(Method event) {
        this.event = event;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * Because of the annotation, Jackson calls this private method for the notification property;
     * it expects an Update map inside.
     */
    @JsonProperty("notification")
    private void unpackNested(Map<String, Object> notification) {
        Map<String, String> updateTag = (Map<String, String>) notification.get("Update");
        source = updateTag.get("source");
        requestId = updateTag.get("requestId");
        try {
            // A missing or unknown event makes valueOf throw; the exception is logged and event
            // keeps its prior value. Upper-casing lets put map to PUT.
            event = Method.valueOf(updateTag.getOrDefault("event", "").toUpperCase());
        } catch(IllegalArgumentException iae) {
            logger.error("Failed to parse event type.");
        }
        Object data = updateTag.get("data");
        this.data = (Map<String, Object>) data;
    }

    @Override
    public String toString() {
        return "FinesseEvent{" +
                "event=" + event +
                ", source='" + source + '\'' +
                ", requestId='" + requestId + '\'' +
                ", data=" + data +
                '}';
    }

}
