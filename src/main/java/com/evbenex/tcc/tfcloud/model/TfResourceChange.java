/*
 * Turns a ResourceChangeEvent into a resourcechange event. The type and action are always sent;
 * each device, user, user record, extension list and extension-to-devices map is added only when
 * the event has it, all as protobuf JSON.
 */
package com.evbenex.tcc.tfcloud.model;

import com.evbenex.tcc.manager.psevents.ResourceChangeEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;

/**
 * A resource (device, extension, user, outbound campaign) added or changed on the phone system.
 * Only the parts the event carries are sent.
 */
public class TfResourceChange extends TfEvent {
    private static final long serialVersionUID = 1L;
    private static final String TYPE = "resourcechange";

    private final transient ResourceChangeEvent event;

    public TfResourceChange(ResourceChangeEvent event) {
        super(TYPE, event.getCreatedTs());
        this.event = event;
    }

    @Override
    protected JsonObject getData() {
        // String.valueOf turns a null type or action into the text "null" rather than leaving the
        // key out.
        JsonObject data = new JsonObject()
                .put("resourceType", String.valueOf(event.getResourceType()))
                .put("action", String.valueOf(event.getAction()));
        if (event.getDevice() != null) {
            data.put("device", messageToJson(event.getDevice()));
        }
        if (event.getUser() != null) {
            data.put("user", messageToJson(event.getUser()));
        }
        if (event.getUserRecord() != null) {
            data.put("userRecord", messageToJson(event.getUserRecord()));
        }
        if (event.getExtensions() != null) {
            data.put("extensions", messagesToJson(event.getExtensions()));
        }
        if (event.getExtensionDevicesMap() != null) {
            JsonObject extensionDevices = new JsonObject();
            for (Map.Entry<Ccm.Extension, List<Ccm.Device>> entry : event.getExtensionDevicesMap().entrySet()) {
                // Keyed by extension number, so when two extensions share a number, the devices of
                // whichever comes last in the map's iteration win.
                extensionDevices.put(entry.getKey().getNumber(), messagesToJson(entry.getValue()));
            }
            data.put("extensionDevices", extensionDevices);
        }
        return data;
    }

    @Override
    public String toString() {
        return "TfResourceChange{" + event + "}";
    }
}
