/*
 * Builds CallEvent objects for one extension from an AvayaCall and the kind of CSTA event. Every
 * public method goes through the private createCallEvent, which fills in extension, status, call
 * id, calling number, direction, call type and participants. It then adds the warm-transfer tag
 * and parent link when the call id is in the static transferors map. That map is shared by all
 * instances and threads: createTransferEvents adds to it and createCallHangupEvent removes from
 * it, so the order of those calls decides which events carry the tag. The event arguments only
 * pick the overload; only createTransferEvents reads their contents.
 */
package com.evbenex.tcc.phonesystem.avaya.station;

import ch.ecma.csta.binding.CallClearedEvent;
import ch.ecma.csta.binding.ConferencedEvent;
import ch.ecma.csta.binding.ConnectionClearedEvent;
import ch.ecma.csta.binding.DeliveredEvent;
import ch.ecma.csta.binding.EstablishedEvent;
import ch.ecma.csta.binding.HeldEvent;
import ch.ecma.csta.binding.NetworkReachedEvent;
import ch.ecma.csta.binding.OriginatedEvent;
import ch.ecma.csta.binding.RetrievedEvent;
import ch.ecma.csta.binding.TransferedEvent;

import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.avaya.AvayaCall;
import com.evbenex.tcc.phonesystem.avaya.AvayaUtil;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the CSTA events of one monitored extension into the call events of the pipeline: Delivered,
 * Originated and NetworkReached ring, Established connects, Held holds, Retrieved gives the status
 * the caller chose, and ConnectionCleared, CallCleared and Transferred hang up. Conferenced keeps
 * the call connected and tags it as a conference. The participants are this extension first, then
 * the call's other active parties.
 *
 * After a consult transfer the extension that handed the call over is kept per call id (the
 * transferors map, part of the failover snapshot), so that every later event of the transferred
 * call carries it as the parent call and the warm transfer tag, until the call hangs up.
 */
public class AvayaTenfoldEventController {

    private static final Logger logger = LoggerFactory.getLogger(AvayaTenfoldEventController.class);

    /**
     * Maps a call id to the extension that transferred the call; being static, every controller
     * sees the same entries.
     */
    private static Map<String, String> transferorsMap = new ConcurrentHashMap<>();

    /**
     * The monitored extension this controller speaks for; its number leads every participant list.
     */
    private final Ccm.Extension extension;

    public AvayaTenfoldEventController(Ccm.Extension extension) {
        this.extension = extension;
    }

    /**
     * Returns the live map, not a copy, so any change the caller makes shows up in every
     * controller.
     */
    public static Map<String, String> getTransferorsMap() {
        return transferorsMap;
    }

    public static void setTransferorsMap(Map<String, String> transferors) {
        // Copies into a fresh concurrent map, so later changes to the given map have no effect;
        // null clears all entries.
        transferorsMap = transferors == null ? new ConcurrentHashMap<>() : new ConcurrentHashMap<>(transferors);
    }

    public CallEvent<AvayaCall> createCallEvent(AvayaCall call, DeliveredEvent event) {
        return createCallEvent(call, CallEvent.PSCallStatus.Ringing);
    }

    public CallEvent<AvayaCall> createCallEvent(AvayaCall call, OriginatedEvent event) {
        return createCallEvent(call, CallEvent.PSCallStatus.Ringing);
    }

    public CallEvent<AvayaCall> createCallEvent(AvayaCall call, NetworkReachedEvent event) {
        return createCallEvent(call, CallEvent.PSCallStatus.Ringing);
    }

    public CallEvent<AvayaCall> createCallEvent(AvayaCall call, EstablishedEvent event) {
        return createCallEvent(call, CallEvent.PSCallStatus.Connected);
    }

    public CallEvent<AvayaCall> createCallEvent(AvayaCall call, EstablishedEvent event, CallTag callTag) {
        // The given tag is set after the transferor check, so it replaces any WarmTransfer tag the
        // call would have had.
        CallEvent<AvayaCall> callEvent = createCallEvent(call, CallEvent.PSCallStatus.Connected);
        callEvent.setCallTag(callTag);
        return callEvent;
    }

    public CallEvent<AvayaCall> createCallEvent(AvayaCall call, HeldEvent event) {
        return createCallEvent(call, CallEvent.PSCallStatus.Held);
    }

    public CallEvent<AvayaCall> createCallEvent(AvayaCall call, RetrievedEvent event, CallEvent.PSCallStatus status) {
        return createCallEvent(call, status);
    }

    public CallEvent<AvayaCall> createCallEvent(AvayaCall call, ConnectionClearedEvent event) {
        return createCallHangupEvent(call);
    }

    public CallEvent<AvayaCall> createCallEvent(AvayaCall call, CallClearedEvent event) {
        return createCallHangupEvent(call);
    }

    /**
     * The transferring and the blind-transferred sides lose the call; the receiving side raises
     * this for its consult leg before createTransferEvents raises the transferred call.
     */
    public CallEvent<AvayaCall> createCallEvent(AvayaCall call, TransferedEvent event) {
        return createCallHangupEvent(call);
    }

    /**
     * The call that the conferencing extension held (the parent) goes on as the conference.
     */
    public CallEvent<AvayaCall> createCallEvent(AvayaCall call, ConferencedEvent event) {
        CallEvent<AvayaCall> callEvent = createCallEvent(call, CallEvent.PSCallStatus.Connected);
        // Here too the Conference tag replaces any WarmTransfer tag set for the call.
        callEvent.setCallTag(CallTag.Conference);
        return callEvent;
    }

    /**
     * A leg joined to a conference, linked to the parent call of parentCallExtension and
     * parentCallPhoneNumber.
     */
    public CallEvent<AvayaCall> createCallEvent(AvayaCall call, ConferencedEvent event, String parentCallExtension, String parentCallPhoneNumber) {
        CallEvent<AvayaCall> callEvent = createCallEvent(call, CallEvent.PSCallStatus.Connected);
        callEvent.setCallTag(CallTag.Conference);
        // The parent link is made after the transferor step, so for a transferred call the
        // conference parent comes after the transferor link.
        callEvent.linkParentCall(parentCallExtension, parentCallPhoneNumber);
        return callEvent;
    }

    public CallEvent<AvayaCall> createCallHangupEvent(AvayaCall call) {
        // The event is built before the map entry is removed, so the hangup of a transferred call
        // still carries the WarmTransfer tag and parent; reversing the two lines would drop them.
        CallEvent<AvayaCall> callEvent = createCallEvent(call, CallEvent.PSCallStatus.Hangup);
        // Removing an id that is absent does nothing; the call id must be non-null here, because
        // ConcurrentHashMap rejects null keys.
        transferorsMap.remove(call.getCallID());
        return callEvent;
    }

    /**
     * For the extension a call was transferred to: the call, now under its new call id and with
     * its parties rebuilt, goes on connected as a warm transfer from the transferring extension.
     */
    public ArrayList<CallEvent<AvayaCall>> createTransferEvents(AvayaCall call, TransferedEvent event) {
        ArrayList<CallEvent<AvayaCall>> events = new ArrayList<>();
        // An empty transferring device adds no entry, and the call then goes on as a plain
        // connected event.
        String transferor = AvayaUtil.getExtension(event.getTransferringDevice());
        if (StringUtils.isNotEmpty(transferor)) {
            // Stored before the event is built, so this first connected event already carries the
            // WarmTransfer tag, as does every later event of the call until hangup.
            transferorsMap.put(call.getCallID(), transferor);
        }
        // The list always holds exactly this one event.
        events.add(createCallEvent(call, CallEvent.PSCallStatus.Connected));
        return events;
    }

    private CallEvent<AvayaCall> createCallEvent(AvayaCall call, CallEvent.PSCallStatus status) {
        CallEvent<AvayaCall> callEvent = new CallEvent<>(call, getParticipants(call));
        callEvent.setExtension(extension);
        callEvent.setStatus(status);
        callEvent.setCallId(call.getCallID());
        callEvent.setOriginatingPhoneNumber(call.getCallingParty());
        // Any direction other than Outbound, including null, is reported as Inbound; likewise any
        // call type other than Internal is reported as External.
        callEvent.setDirection(call.getDirection() == AvayaCall.Direction.Outbound
            ? CallEvent.PSCallDirection.Outbound : CallEvent.PSCallDirection.Inbound);
        callEvent.setCallType(call.getCallType() == AvayaCall.CallType.Internal
            ? CallEvent.PSCallType.Internal : CallEvent.PSCallType.External);

        // The null check matters because ConcurrentHashMap.get throws on a null key; a call
        // without an id simply gets no transfer link.
        String transferor = call.getCallID() == null ? null : transferorsMap.get(call.getCallID());
        if (transferor != null) {
            callEvent.setCallTag(CallTag.WarmTransfer);
            // The parent is named by the transferor's extension together with the call's calling
            // party.
            callEvent.linkParentCall(transferor, call.getCallingParty());
        }
        logger.debug("Created call event {} for call {}", callEvent, call.getCallID());
        return callEvent;
    }

    private ArrayList<String> getParticipants(AvayaCall call) {
        ArrayList<String> participants = new ArrayList<>();
        // This extension always comes first. The other parties follow in the call's order, with
        // empty entries and duplicates left out. For example, extension 1001 with parties 2002,
        // 1001, "" and 2002 gives [1001, 2002].
        participants.add(extension.getNumber());
        for (String party : call.getActiveParties()) {
            if (StringUtils.isNotEmpty(party) && !participants.contains(party)) {
                participants.add(party);
            }
        }
        return participants;
    }
}
