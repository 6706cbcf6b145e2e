/*
 * Turns a Cisco Finesse dialog update that belongs to a call transfer into platform call events,
 * one event per internal participant on the call. getCallEvents stores the update's inputs in
 * protected fields, then tests three conditions in a fixed order: warm-transfer ringing,
 * blind-transfer ringing, then transfer held or connected. It runs the builder for the first
 * condition that holds. If none holds, it passes the same event and participants to the transfer
 * hangup handler. The private builders read those fields and append to the shared callEventsList,
 * so they only make sense after getCallEvents has reset the fields for the current update.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.transfer;

import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallVariable;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseConverterUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils.isEventWithCallState;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils.isEventWithRestMethod;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils.setCallVariables;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils.setInboundCallParameters;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils.setOutboundCallParameters;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.createParticipantsList;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.findParticipantInDroppedOrWrapUpState;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.findParticipantInGivenState;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.findParticipantInOneOfStatuses;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.isInternal;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.isParticipantInGivenStatus;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.parseParticipantStatus;
import static java.util.Arrays.asList;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

/**
 * Has no abstract members, so a subclass inherits the whole dispatch and builder logic unchanged.
 */
public abstract class FinesseTransferEvHandlerBase {

    private static final Logger logger = LoggerFactory.getLogger(FinesseTransferEvHandlerBase.class);

    protected final FinesseConverterUtils converterUtils = FinesseHandlerUtils.getFinesseConverterUtils();

    /**
     * Field initializers run in textual order, so converterUtils must stay declared above this
     * line; otherwise it would still be null here and the getter call would throw.
     */
    private final FinesseTransferHangupEvHandlerBase finesseTransferHangupEvHandler =
            converterUtils.getFinesseTransferHangupEvHandler();

    /**
     * Per-update state that getCallEvents overwrites at its start on every call; the builder and
     * check methods below read it instead of taking parameters.
     */
    protected Collection<PSEvent> callEventsList;
    protected FinesseCall finesseCall;
    protected String dialogId;
    protected Collection<FinesseParticipant> participants;
    protected Collection<FinesseCallVariable> callVariables;

    /**
     * Returns the events built for this update, or whatever the hangup handler returns when no
     * ringing, held or connected case applies; the participants argument is stored as given and is
     * also what the hangup handler receives.
     */
    public Collection<? extends PSEvent> getCallEvents(FinesseCallEvent finesseCallEvent, Collection<FinesseParticipant> participants) {
        this.callEventsList = new ArrayList<>();
        this.finesseCall = new FinesseCall(finesseCallEvent);
        this.dialogId = finesseCallEvent.getId();
        this.callVariables = finesseCallEvent.getMediaProperties().getCallVariables();
        this.participants = participants;

        // Order matters: a POST update can satisfy both the warm and the blind check, and putting
        // warm first makes the warm-transfer path win in that case.
        if (shouldCreateRingingEvForWarmTransfer(finesseCallEvent)) {
            logger.debug("Creating ringing events for warm transfer for dialog: {}.", dialogId);
            return createRingingEvForWarmTransfer();

        } else if (shouldCreateRingingEvForBlindTransfer(finesseCallEvent)) {
            logger.debug("Creating ringing events for blind transfer for dialog: {}.", dialogId);
            return createRingingEvForBlindTransfer();

        } else if (shouldCreateTransferHeldOrConnectedEvents(finesseCallEvent)) {
            logger.debug("Creating transfer held or connected events for dialog: {}.", dialogId);
            return createTransferHeldOrConnectedEvents();
        }

        logger.debug("Events have not been created as no supported conditions have been met for dialog: {}. " +
                "Checking if any of transfer hangup events should be created.", dialogId);
        // Fallback: the hangup handler decides on its own whether this update produces any events.
        return finesseTransferHangupEvHandler.getCallEvents(finesseCallEvent, participants);
    }

    private Collection<PSEvent> createRingingEvForWarmTransfer() {
        // Builds an ordered list of only the ACTIVE participants, so get(0) and get(1) below
        // follow the order of the participants collection.
        List<FinesseParticipant> activeParticipants = participants.stream()
                .filter(p -> isParticipantInGivenStatus(p, FinesseParticipant.State.ACTIVE))
                .collect(Collectors.toCollection(ArrayList::new));

        FinesseParticipant firstActiveParticipant = activeParticipants.get(0);
        FinesseParticipant secondActiveParticipant = activeParticipants.get(1);

        if (isNull(firstActiveParticipant) || isNull(secondActiveParticipant)) {
            logger.error("Failed to create ringing events for warm transfer for dialog: {}, " +
                            "because of insufficient participants",
                    dialogId);
            // Failure paths return Collections.emptyList(), which is immutable, rather than the
            // shared mutable callEventsList returned on success.
            return Collections.emptyList();
        }

        // Each internal side gets its own inbound ringing event tagged WarmTransfer. For example,
        // if both active parties are internal, two events are added; if only the second is, one is
        // added; if neither is, the empty shared list is returned.
        if (isInternal(firstActiveParticipant)) {
            Collection<String> participantsForCall = createParticipantsList(firstActiveParticipant, secondActiveParticipant);
            CallEvent<FinesseCall> callEvent = new CallEvent<>(finesseCall, participantsForCall);
            // The other party goes first and the internal party second, mirroring
            // createParticipantsList, which lists the internal party first.
            setInboundCallParameters(callEvent, secondActiveParticipant, firstActiveParticipant,
                    CallEvent.PSCallStatus.Ringing, CallTag.WarmTransfer);
            setCallVariables(callEvent, callVariables);

            logger.debug("Ringing inbound event for {} and {} has been created for dialog: {}.",
                    firstActiveParticipant.getMediaAddress(),
                    secondActiveParticipant.getMediaAddress(),
                    dialogId);
            callEventsList.add(callEvent);
        }

        if (isInternal(secondActiveParticipant)) {
            Collection<String> participantsForCall = createParticipantsList(secondActiveParticipant, firstActiveParticipant);
            CallEvent<FinesseCall> callEvent = new CallEvent<>(finesseCall, participantsForCall);
            setInboundCallParameters(callEvent, firstActiveParticipant, secondActiveParticipant,
                    CallEvent.PSCallStatus.Ringing, CallTag.WarmTransfer);
            setCallVariables(callEvent, callVariables);

            logger.debug("Ringing inbound event for {} and {} has been created for dialog: {}.",
                    secondActiveParticipant.getMediaAddress(),
                    firstActiveParticipant.getMediaAddress(),
                    dialogId);
            callEventsList.add(callEvent);
        }

        return callEventsList;
    }

    private Collection<PSEvent> createRingingEvForBlindTransfer() {
        // The party still on the call is the ACTIVE one and the transfer target is the ALERTING
        // one; each lookup returns null when no participant is in that state.
        FinesseParticipant remainingParticipant = findParticipantInGivenState(participants,
                FinesseParticipant.State.ACTIVE);
        FinesseParticipant transferTarget = findParticipantInGivenState(participants,
                FinesseParticipant.State.ALERTING);

        if (isNull(remainingParticipant) || isNull(transferTarget)) {
            logger.error("Failed to create ringing events for blind transfer for dialog: {}, " +
                            "because of insufficient participants",
                    dialogId);
            return Collections.emptyList();
        }

        // When the remaining party is internal, its view of the call is outbound toward the
        // ringing target, so the target is listed first and setOutboundCallParameters is used.
        if (isInternal(remainingParticipant)) {
            Collection<String> participantsForCall = createParticipantsList(transferTarget, remainingParticipant);
            CallEvent<FinesseCall> callEvent = new CallEvent<>(finesseCall, participantsForCall);
            setOutboundCallParameters(callEvent, transferTarget, remainingParticipant,
                    CallEvent.PSCallStatus.Ringing, CallTag.BlindTransfer);
            setCallVariables(callEvent, callVariables);

            logger.debug("Ringing outbound event for {} and {} has been created for dialog: {}.",
                    transferTarget.getMediaAddress(),
                    remainingParticipant.getMediaAddress(),
                    dialogId);
            callEventsList.add(callEvent);
        }

        // When the target is internal, it sees an inbound ringing call from the remaining party,
        // tagged BlindTransfer like the outbound event above.
        if (isInternal(transferTarget)) {
            Collection<String> participantsForCall = createParticipantsList(remainingParticipant, transferTarget);
            CallEvent<FinesseCall> callEvent = new CallEvent<>(finesseCall, participantsForCall);
            setInboundCallParameters(callEvent, remainingParticipant, transferTarget,
                    CallEvent.PSCallStatus.Ringing, CallTag.BlindTransfer);
            setCallVariables(callEvent, callVariables);

            logger.debug("Ringing inbound event for {} and {} has been created for dialog: {}.",
                    remainingParticipant.getMediaAddress(),
                    transferTarget.getMediaAddress(),
                    dialogId);
            callEventsList.add(callEvent);
        }

        return callEventsList;
    }

    private Collection<PSEvent> createTransferHeldOrConnectedEvents() {
        // Both ACTIVE and HELD qualify, so one side may be on hold while the other is connected.
        List<FinesseParticipant.State> acceptedParticipantStatuses =
                asList(FinesseParticipant.State.ACTIVE, FinesseParticipant.State.HELD);

        FinesseParticipant firstParticipant = findParticipantInOneOfStatuses(participants,
                acceptedParticipantStatuses);
        // The trailing 1 asks the lookup for a further ACTIVE or HELD participant beyond the first
        // one.
        FinesseParticipant secondParticipant = findParticipantInOneOfStatuses(participants,
                acceptedParticipantStatuses, 1);

        if (isNull(firstParticipant) || isNull(secondParticipant)) {
            logger.error("Failed to create transfer held or connected events for dialog: {}, " +
                            "because of insufficient participants.",
                    dialogId);
            return Collections.emptyList();
        }

        if (isInternal(firstParticipant)) {
            Collection<String> participantsForCall = createParticipantsList(firstParticipant, secondParticipant);
            CallEvent<FinesseCall> callEvent = new CallEvent<>(finesseCall, participantsForCall);
            // No call tag is passed here, and the status comes from the internal participant's own
            // state. A HELD party therefore gets an event with a held status, while its ACTIVE
            // counterpart gets one with a connected status.
            setInboundCallParameters(callEvent, secondParticipant, firstParticipant,
                    parseParticipantStatus(firstParticipant));
            setCallVariables(callEvent, callVariables);

            logger.debug("{} inbound event for {} and {} has been created for dialog: {}.",
                    callEvent.getStatus(),
                    firstParticipant.getMediaAddress(),
                    secondParticipant.getMediaAddress(),
                    dialogId);
            callEventsList.add(callEvent);
        }

        if (isInternal(secondParticipant)) {
            Collection<String> participantsForCall = createParticipantsList(secondParticipant, firstParticipant);
            CallEvent<FinesseCall> callEvent = new CallEvent<>(finesseCall, participantsForCall);
            setInboundCallParameters(callEvent, firstParticipant, secondParticipant,
                    parseParticipantStatus(secondParticipant));
            setCallVariables(callEvent, callVariables);

            logger.debug("{} inbound event for {} and {} has been created for dialog: {}.",
                    callEvent.getStatus(),
                    secondParticipant.getMediaAddress(),
                    firstParticipant.getMediaAddress(),
                    dialogId);
            callEventsList.add(callEvent);
        }

        return callEventsList;
    }

    private boolean shouldCreateRingingEvForWarmTransfer(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant firstActiveParticipant = findParticipantInGivenState(participants, FinesseParticipant.State.ACTIVE);
        FinesseParticipant secondActiveParticipant = findParticipantInGivenState(participants,
                FinesseParticipant.State.ACTIVE, 1);
        FinesseParticipant droppedParticipant = findParticipantInGivenState(participants, FinesseParticipant.State.DROPPED);

        // Every condition must hold: two ACTIVE participants and one DROPPED in the stored
        // participants, a POST method, an ACTIVE call state, and exactly three participants in the
        // event's own participant list, which is read here instead of the stored collection.
        boolean shouldCreateRingingEvForWarmTransfer = nonNull(firstActiveParticipant)
                && nonNull(secondActiveParticipant)
                && nonNull(droppedParticipant)
                && isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.POST)
                && isEventWithCallState(finesseCallEvent, FinesseCallEvent.CallState.ACTIVE)
                && finesseCallEvent.getParticipants().size() == 3;

        logger.debug("Checking if ringing events for warm transfer should be created for dialog: {} - {}.", dialogId,
                shouldCreateRingingEvForWarmTransfer);
        return shouldCreateRingingEvForWarmTransfer;
    }

    private boolean shouldCreateRingingEvForBlindTransfer(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant activeParticipant = findParticipantInGivenState(participants,
                FinesseParticipant.State.ACTIVE);
        FinesseParticipant alertingParticipant = findParticipantInGivenState(participants,
                FinesseParticipant.State.ALERTING);

        // Needs one ACTIVE and one ALERTING participant on a POST or PUT update; POST adds no
        // further constraint.
        boolean shouldCreateRingingEvForBlindTransfer = nonNull(activeParticipant)
                && nonNull(alertingParticipant)
                && (isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.POST)
                || isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.PUT));

        // A PUT also needs exactly two stored participants and an ACTIVE call state. For example,
        // a PUT with ACTIVE and ALERTING parties in an ALERTING call state is rejected here.
        if (isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.PUT)) {
            shouldCreateRingingEvForBlindTransfer &= participants.size() == 2
                    && isEventWithCallState(finesseCallEvent, FinesseCallEvent.CallState.ACTIVE);
        }

        logger.debug("Checking if ringing events for blind transfer should be created for dialog: {} - {}.", dialogId,
                shouldCreateRingingEvForBlindTransfer);
        return shouldCreateRingingEvForBlindTransfer;
    }

    private boolean shouldCreateTransferHeldOrConnectedEvents(FinesseCallEvent finesseCallEvent) {
        List<FinesseParticipant.State> acceptedParticipantStatuses =
                asList(FinesseParticipant.State.ACTIVE, FinesseParticipant.State.HELD);

        FinesseParticipant firstParticipant = findParticipantInOneOfStatuses(participants,
                acceptedParticipantStatuses);
        FinesseParticipant secondParticipant = findParticipantInOneOfStatuses(participants,
                acceptedParticipantStatuses, 1);

        // Needs two ACTIVE or HELD participants, a PUT method, an ACTIVE call state, and a stored
        // participant count of 2 or 3; a count of 4 fails even when the other conditions hold.
        boolean shouldCreateTransferHeldOrConnectedEvents = nonNull(firstParticipant)
                && nonNull(secondParticipant)
                && isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.PUT)
                && isEventWithCallState(finesseCallEvent, FinesseCallEvent.CallState.ACTIVE)
                && (participants.size() == 2 || participants.size() == 3);

        // With three participants, the third must have left the call, as found by the
        // dropped-or-wrap-up lookup. For example, ACTIVE, HELD and DROPPED passes, while ACTIVE,
        // HELD and ALERTING fails.
        if (participants.size() == 3) {
            FinesseParticipant droppedParticipant = findParticipantInDroppedOrWrapUpState(participants);
            shouldCreateTransferHeldOrConnectedEvents &= nonNull(droppedParticipant);
        }

        logger.debug("Checking if transfer held or connected events should be created for dialog: {} - {}.", dialogId,
                shouldCreateTransferHeldOrConnectedEvents);
        return shouldCreateTransferHeldOrConnectedEvents;
    }
}
