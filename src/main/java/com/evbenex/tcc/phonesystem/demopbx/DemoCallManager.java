package com.evbenex.tcc.phonesystem.demopbx;

import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallDirection;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallStatus;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;

import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The calls of the Demo PBX. Each change of a call's status is sent as a CallEvent through a
 * phone system's PSEventListener, the way an adapter reports its switch's events.
 */
public enum DemoCallManager {
    INSTANCE;

    private static final Logger logger = LoggerFactory.getLogger(DemoCallManager.class);

    private final Map<String, DemoCall> calls = new ConcurrentHashMap<>();

    /**
     * Emulates a happening on the switch, e.g. a call from outside ringing an extension:
     * {"extension": "1001", "phoneNumber": "5551234", "status": "Ringing", "direction": "Inbound"}.
     * The call is the one named by "callId" (the phoneSystemCallId of its call events), else the
     * live call of extension and phoneNumber, else a new one (direction defaults to Inbound).
     * "status" is a CallEvent.PSCallStatus name. The event goes through the configured phone
     * system's listener.
     */
    public void emulateCallEvent(JsonObject callEvent) {
        logger.info("Emulating call event: {}", callEvent);
        PSCallStatus status = PSCallStatus.valueOf(callEvent.getString("status"));
        String callId = callEvent.getString("callId");
        DemoCall call = callId != null ? calls.get(callId)
                : findCall(callEvent.getString("extension"), callEvent.getString("phoneNumber"));
        if (call == null) {
            if (callId != null || status == PSCallStatus.Hangup) {
                throw new IllegalArgumentException("No such call on the Demo PBX: " + callEvent.encode());
            }
            call = createCall(
                    Objects.requireNonNull(callEvent.getString("extension"), "extension"),
                    Objects.requireNonNull(callEvent.getString("phoneNumber"), "phoneNumber"),
                    PSCallDirection.valueOf(callEvent.getString("direction", PSCallDirection.Inbound.name())));
        }
        changeStatus(call, status,
                PhoneSystemManager.getInstance().getConfiguredPhoneSystems().getEventListener());
    }

    public DemoCall createCall(String extension, String phoneNumber, PSCallDirection direction) {
        DemoCall call = new DemoCall(extension, phoneNumber, direction);
        calls.put(call.getId(), call);
        return call;
    }

    /**
     * Sets the status and sends the call event. A call hung up is no longer held.
     */
    public void changeStatus(DemoCall call, PSCallStatus status, PSEventListener listener) {
        changeStatus(call, status, null, listener);
    }

    /**
     * As above; the event carries the call tag, which PSEventProcessor applies to the existing call.
     */
    public void changeStatus(DemoCall call, PSCallStatus status, CallTag callTag, PSEventListener listener) {
        logger.info("Demo call {} goes from {} to {}", call.getId(), call.getStatus(), status);
        call.setStatus(status);
        if (status == PSCallStatus.Hangup) {
            calls.remove(call.getId());
        }
        CallEvent<DemoCall> callEvent = toCallEvent(call);
        callEvent.setCallTag(callTag);
        listener.handleEvent(callEvent);
    }

    public DemoCall findCall(String id) {
        return calls.get(id);
    }

    public DemoCall findCall(String extension, String phoneNumber) {
        return calls.values().stream()
                .filter(call -> call.getExtension().equals(extension) && call.getPhoneNumber().equals(phoneNumber))
                .findFirst()
                .orElse(null);
    }

    /**
     * The consult call made from the given call (same extension), or null.
     */
    public DemoCall findChildCall(DemoCall parent) {
        return calls.values().stream()
                .filter(call -> parent.getId().equals(call.getParentId())
                        && parent.getExtension().equals(call.getExtension()))
                .findFirst()
                .orElse(null);
    }

    public HashMap<String, DemoCall> getCalls() {
        return new HashMap<>(calls);
    }

    public void setCalls(Map<String, DemoCall> demoCalls) {
        calls.clear();
        calls.putAll(demoCalls);
    }

    /**
     * Participants are the extension first, then the other party. The demo call id is both the
     * phone system call id and the connection id; a child call names its parent's.
     */
    private CallEvent<DemoCall> toCallEvent(DemoCall call) {
        CallEvent<DemoCall> callEvent = new CallEvent<>(call,
                new ArrayList<>(Arrays.asList(call.getExtension(), call.getPhoneNumber())), call.getDevice());
        callEvent.setExtension(call.getExtension());
        callEvent.setStatus(call.getStatus());
        callEvent.setDirection(call.getDirection());
        callEvent.setCallId(call.getId());
        callEvent.setPhoneSystemConnectionId(call.getId());
        if (call.getParentId() != null) {
            callEvent.setParentPhoneSystemConnectionId(call.getParentId());
        }
        return callEvent;
    }
}
