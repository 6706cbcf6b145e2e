/*
 * Converts a single Finesse dialog event that arrives during a call transfer into hangup
 * CallEvents for the participants on the phone system's side. getCallEvents first stores the call,
 * dialog id, call variables and participant collection in protected fields. It then tests the
 * cases in a fixed order: a dropped participant in a two-party dialog, then, for DELETE events
 * only, a queued blind transfer, a three-party non-queued transfer, and finally a default transfer
 * path. Each create method appends to the shared callEventsList and returns it, or returns an
 * empty list when participants are insufficient. Because all state sits in fields, calls on one
 * instance overwrite each other and must not overlap.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.transfer;

import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallDirection;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallStatus;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent.CallState;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallVariable;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseEvent.Method;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant.ParticipantBuilder;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant.State;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils;
import com.evbenex.tcc.tfcloud.Ccm.Extension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseCallEventUtils.isVoicemail;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils.isEventWithRestMethod;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils.isEventWithRestMethodAndCallState;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils.setInboundCallParameters;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils.setOutboundCallParameters;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.createParticipantsList;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.doesParticipantHaveGivenStateCause;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.findParticipantAsAgentInDroppedOrWrapUpState;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.findParticipantInDroppedOrWrapUpState;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.findParticipantInGivenState;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.findParticipantNotInDroppedOrWrapUpState;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.findParticipantOutsideTheAgentExtensionsCache;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.isInternal;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.isParticipantAsFromAddress;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.isParticipantAsToAddress;

/**
 * Subclasses inherit the case dispatch in getCallEvents and can reuse the protected three-party
 * builder and createCallEventForInternalParticipant, both of which read the fields set at the
 * start of getCallEvents.
 */
public abstract class FinesseTransferHangupEvHandlerBase {

    private final static Logger logger = LoggerFactory.getLogger(FinesseTransferHangupEvHandlerBase.class);

    /**
     * Replaced by a fresh list on every getCallEvents call; the create methods add to it and
     * return this same instance.
     */
    protected Collection<PSEvent> callEventsList;
    /**
     * Every CallEvent built during one getCallEvents call shares this single wrapper of the
     * incoming event.
     */
    protected FinesseCall finesseCall;
    protected String dialogId;
    /**
     * This is the collection passed into getCallEvents, which can differ from
     * finesseCallEvent.getParticipants(). The dropped-participant predicate counts the event's own
     * list, while the other checks count this one.
     */
    protected Collection<FinesseParticipant> participants;
    /**
     * Copied onto every emitted CallEvent through FinesseHandlerUtils.setCallVariables.
     */
    protected Collection<FinesseCallVariable> callVariables;

    /**
     * Returns the hangup events for the first matching case, or an empty list when no case
     * applies. Non-DELETE events can only produce events through the dropped-participant case.
     */
    public Collection<? extends PSEvent> getCallEvents(FinesseCallEvent finesseCallEvent, Collection<FinesseParticipant> participants) {
        // The fields must be reset before any predicate runs, because the predicates and builders
        // read participants and dialogId from them rather than from parameters.
        this.callEventsList = new ArrayList<>();
        this.finesseCall = new FinesseCall(finesseCallEvent);
        this.dialogId = finesseCallEvent.getId();
        this.callVariables = finesseCallEvent.getMediaProperties().getCallVariables();
        this.participants = participants;

        // Tested before the REST method is examined, so a PUT with call state ACTIVE can also
        // reach this case.
        if (shouldCreateHangupEventsWhenParticipantHasBeenDropped(finesseCallEvent)){
            logger.debug("Creating hangup events for dropped participant in transfer for dialog: {}.", dialogId);
            return createHangupEventsForDroppedParticipantInTransfer(finesseCallEvent);
        }
        if (isEventWithRestMethod(finesseCallEvent, Method.DELETE)){
            // The queued case requires exactly two participants and the non-queued case exactly
            // three, so at most one of them can match. Their order only affects which log line is
            // written.
            if (shouldCreateHangupEvOnQueuedBlindTransferCreation(finesseCallEvent)){
                logger.debug("Creating hangup events on queued blind transfer creation for dialog: {}.", dialogId);
                return createHangupEvOnQueuedBlindTransferCreation(finesseCallEvent);
            }
            if (shouldCreateHangupEvOnNonQueuedBlindAndWarmTransferCreation()) {
                logger.debug("Creating hangup events on non-queued blind and warm transfer creation for dialog: {}.", dialogId);
                return createHangupEvOnNonQueuedBlindAndWarmTransferCreation(finesseCallEvent);
            }
            logger.debug("Creating default transfer hangup events for dialog: {}.", dialogId);
            // Inbound is only the fallback direction. The default builder switches to Outbound
            // where a participant is the event's From address.
            return createTransferHangupEvents(finesseCallEvent, participants, PSCallDirection.Inbound);
        }
        logger.debug("Events have not been created as no supported conditions have been met for dialog: {}.", dialogId);
        return Collections.emptyList();
    }

    /**
     * Emits up to two hangups, one from the viewpoint of each internal side. Example: internal
     * agent 1001 is dropped and external caller 5551234 is still active, so only 1001 passes
     * isInternal and a single event for 1001 against 5551234 is added.
     */
    private Collection<PSEvent> createHangupEventsForDroppedParticipantInTransfer(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant droppedParticipant = findParticipantInDroppedOrWrapUpState(participants);
        FinesseParticipant otherParticipant = findParticipantNotInDroppedOrWrapUpState(participants);

        // Either side missing means there is no pair to describe, so nothing is emitted rather
        // than a half-filled event.
        if (droppedParticipant == null || otherParticipant == null) {
            logger.error("Failed to create hangup events for dropped participant in transfer for dialog: {}, because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }

        if (isInternal(droppedParticipant)) {
            CallEvent<FinesseCall> callEvent = createCallEventForInternalParticipant(finesseCallEvent, droppedParticipant, otherParticipant, PSCallStatus.Hangup);
            logger.debug("Hangup {} event for {} and {} has been created for dialog: {}.", callEvent.getDirection(), droppedParticipant.getMediaAddress(), otherParticipant.getMediaAddress(), dialogId);
            callEventsList.add(callEvent);
        }

        if (isInternal(otherParticipant)) {
            CallEvent<FinesseCall> callEvent = createCallEventForInternalParticipant(finesseCallEvent, otherParticipant, droppedParticipant, PSCallStatus.Hangup);
            logger.debug("Hangup {} event for {} and {} has been created for dialog: {}.", callEvent.getDirection(), otherParticipant.getMediaAddress(), droppedParticipant.getMediaAddress(), dialogId);
            callEventsList.add(callEvent);
        }
        return callEventsList;
    }

    /**
     * Handles one dropped party and two remaining ones. The dropped party, if internal, gets an
     * event against each active party, and each internal active party gets one against the dropped
     * party. The two active parties never get an event with each other. Example: agent A is
     * dropped, agent B and external caller C remain, and A and B are internal. The result is A–B,
     * A–C and B–A, three events in all, with four as the maximum.
     */
    protected Collection<PSEvent> createHangupEvOnNonQueuedBlindAndWarmTransferCreation(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant droppedParticipant = findParticipantInDroppedOrWrapUpState(participants);
        FinesseParticipant firstActiveParticipant = findParticipantNotInDroppedOrWrapUpState(participants);
        // Index 1 selects the second non-dropped participant, so firstActiveParticipant and
        // secondActiveParticipant are different entries whenever both are non-null.
        FinesseParticipant secondActiveParticipant = findParticipantNotInDroppedOrWrapUpState(participants, 1);

        if (droppedParticipant == null || firstActiveParticipant == null || secondActiveParticipant == null) {
            logger.error("Failed to create hangup events on non-queued blind- and warm transfer creation for dialog: {}, because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }

        if (isInternal(droppedParticipant)) {
            CallEvent<FinesseCall> firstCallEvent = createCallEventForInternalParticipant(finesseCallEvent, droppedParticipant, firstActiveParticipant, PSCallStatus.Hangup);
            logger.debug("Hangup {} event for {} and {} has been created for dialog: {}.", firstCallEvent.getDirection(), droppedParticipant.getMediaAddress(), firstActiveParticipant.getMediaAddress(), dialogId);
            callEventsList.add(firstCallEvent);

            CallEvent<FinesseCall> secondCallEvent = createCallEventForInternalParticipant(finesseCallEvent, droppedParticipant, secondActiveParticipant, PSCallStatus.Hangup);
            logger.debug("Hangup {} event for {} and {} has been created for dialog: {}.", secondCallEvent.getDirection(), droppedParticipant.getMediaAddress(), secondActiveParticipant.getMediaAddress(), dialogId);
            callEventsList.add(secondCallEvent);
        }
        if (isInternal(firstActiveParticipant)) {
            CallEvent<FinesseCall> callEvent = createCallEventForInternalParticipant(finesseCallEvent, firstActiveParticipant, droppedParticipant, PSCallStatus.Hangup);
            logger.debug("Hangup {} event for {} and {} has been created for dialog: {}.", callEvent.getDirection(), firstActiveParticipant.getMediaAddress(), droppedParticipant.getMediaAddress(), dialogId);
            callEventsList.add(callEvent);
        }
        if (isInternal(secondActiveParticipant)) {
            CallEvent<FinesseCall> callEvent = createCallEventForInternalParticipant(finesseCallEvent, secondActiveParticipant, droppedParticipant, PSCallStatus.Hangup);
            logger.debug("Hangup {} event for {} and {} has been created for dialog: {}.", callEvent.getDirection(), secondActiveParticipant.getMediaAddress(), droppedParticipant.getMediaAddress(), dialogId);
            callEventsList.add(callEvent);
        }
        return callEventsList;
    }

    /**
     * Pairs the ACTIVE participant with the dropped one and emits at most one event per internal
     * side, mirroring the dropped-participant case.
     */
    private Collection<PSEvent> createHangupEvOnQueuedBlindTransferCreation(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant activeParticipant = findParticipantInGivenState(participants, State.ACTIVE);
        FinesseParticipant droppedParticipant = findParticipantInDroppedOrWrapUpState(participants);

        if (droppedParticipant == null || activeParticipant == null) {
            logger.error("Failed to create hangup events on queued blind transfer creation for dialog: {}, because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }

        if (isInternal(droppedParticipant)) {
            CallEvent<FinesseCall> callEvent = createCallEventForInternalParticipant(finesseCallEvent, droppedParticipant, activeParticipant, PSCallStatus.Hangup);
            logger.debug("Hangup {} event for {} and {} has been created for dialog: {}.", callEvent.getDirection(), droppedParticipant.getMediaAddress(), activeParticipant.getMediaAddress(), dialogId);
            callEventsList.add(callEvent);
        }

        if (isInternal(activeParticipant)) {
            CallEvent<FinesseCall> callEvent = createCallEventForInternalParticipant(finesseCallEvent, activeParticipant, droppedParticipant, PSCallStatus.Hangup);
            logger.debug("Hangup {} event for {} and {} has been created for dialog: {}.", callEvent.getDirection(), activeParticipant.getMediaAddress(), droppedParticipant.getMediaAddress(), dialogId);
            callEventsList.add(callEvent);
        }
        return callEventsList;
    }

    /**
     * The participants parameter shadows the field and receives the same collection from
     * getCallEvents. The first participant must be an agent in a dropped or wrap-up state. The
     * second is someone outside the agent extension cache, falling back to the active participant
     * or to a synthesized one. At most two events result, because the second and third events
     * exclude each other.
     */
    private Collection<PSEvent> createTransferHangupEvents(FinesseCallEvent finesseCallEvent, Collection<FinesseParticipant> participants, PSCallDirection direction) {
        FinesseParticipant firstParticipant = findParticipantAsAgentInDroppedOrWrapUpState(participants);
        FinesseParticipant secondParticipant = findParticipantOutsideTheAgentExtensionsCache(participants);

        if (firstParticipant == null){
            logger.error("Failed to create default transfer hangup events for dialog: {}, because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }
        // With exactly two participants and none outside the cache, such as agent-to-agent, the
        // remaining ACTIVE participant serves as the counterpart.
        if (secondParticipant == null && (participants.size() == 2)) {
            secondParticipant = findParticipantInGivenState(participants, State.ACTIVE);
        }

        // A synthesized counterpart is used when none was found, or on a voicemail event where the
        // dropped agent is the From address. In that voicemail case the counterpart found in the
        // list is replaced even though it was non-null.
        boolean isFalsePositiveParticipant = secondParticipant == null || (isVoicemail(finesseCallEvent) && isParticipantAsFromAddress(finesseCallEvent, firstParticipant));
        if (isFalsePositiveParticipant) {
            String mediaAddress;
            // The counterpart takes whichever end of the event the first participant is not. If
            // the first participant is the To address it becomes the From address, and in every
            // other case, including neither, it becomes the To address.
            if (isParticipantAsToAddress(finesseCallEvent, firstParticipant))
                mediaAddress = finesseCallEvent.getFromAddress();
            else
                mediaAddress = finesseCallEvent.getToAddress();

            // The type is borrowed from a participant with a matching address. If none matches it
            // stays empty, and the builder only gets the address and that type.
            String mediaAddressType = getMatchedParticipantMediaAddressType(finesseCallEvent, mediaAddress);
            FinesseParticipant tempParticipant = new ParticipantBuilder(mediaAddress).mediaAddressType(mediaAddressType).build();
            secondParticipant = tempParticipant;
        }

        Collection<String> participantsForFirstCallEvent = new ArrayList<>();
        participantsForFirstCallEvent.add(firstParticipant.getMediaAddress());
        participantsForFirstCallEvent.add(secondParticipant.getMediaAddress());

        // The first event always takes the event's From address as its originating number,
        // whatever the direction turns out to be.
        CallEvent<FinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCallEvent);
        firstCallEvent.setOriginatingPhoneNumber(finesseCallEvent.getFromAddress());
        firstCallEvent.setExtension(Extension.newBuilder().setNumber(firstParticipant.getMediaAddress()).build());
        firstCallEvent.setStatus(PSCallStatus.Hangup);
        // When the dropped agent placed the call, the extension set just above is overwritten with
        // the counterpart's address and the direction becomes Outbound. Example: agent 1001 called
        // 5551234 and is the From address, so the event carries extension 5551234, Outbound, and
        // originating number 1001.
        if (isParticipantAsFromAddress(finesseCallEvent, firstParticipant)) {
            firstCallEvent.setExtension(Extension.newBuilder().setNumber(secondParticipant.getMediaAddress()).build());
            firstCallEvent.setDirection(PSCallDirection.Outbound);
        }
        else {
            firstCallEvent.setDirection(direction);
        }
        FinesseHandlerUtils.setCallVariables(firstCallEvent, callVariables);
        callEventsList.add(firstCallEvent);
        logger.debug("Hangup {} event for {} and {} has been created for dialog: {}.", firstCallEvent.getDirection(), firstCallEvent.getExtension().getNumber(), firstCallEvent.getOriginatingPhoneNumber(), dialogId);

        // A second event from the first participant's side is added when the counterpart did not
        // place the call, with the counterpart as the originating number. Otherwise, if the
        // counterpart is internal, the third event is added from the counterpart's own side
        // instead.
        if (!isParticipantAsFromAddress(finesseCallEvent, secondParticipant)) {
            Collection<String> participantsForSecondCallEvent = new ArrayList<>();
            participantsForSecondCallEvent.add(firstParticipant.getMediaAddress());
            participantsForSecondCallEvent.add(secondParticipant.getMediaAddress());

            CallEvent<FinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForSecondCallEvent);
            secondCallEvent.setOriginatingPhoneNumber(secondParticipant.getMediaAddress());
            secondCallEvent.setExtension(Extension.newBuilder().setNumber(firstParticipant.getMediaAddress()).build());
            secondCallEvent.setStatus(PSCallStatus.Hangup);
            // A collection of size 1 can only reach here with a counterpart from outside the cache
            // or a synthesized one. Only then, and only if the agent placed the call, does this
            // event become Outbound.
            if (participants.size() == 1 && isParticipantAsFromAddress(finesseCallEvent, firstParticipant))
                secondCallEvent.setDirection(PSCallDirection.Outbound);
            else
                secondCallEvent.setDirection(direction);

            FinesseHandlerUtils.setCallVariables(secondCallEvent, callVariables);
            callEventsList.add(secondCallEvent);
            logger.debug("Hangup {} event for {} and {} has been created for dialog: {}.", secondCallEvent.getDirection(), secondCallEvent.getExtension().getNumber(), secondCallEvent.getOriginatingPhoneNumber(), dialogId);
        } else if (isInternal(secondParticipant)) {
            // The counterpart is listed first here, the reverse of the other two events, because
            // this event is recorded from the counterpart's side.
            Collection<String> participantsForThirdCallEvent = new ArrayList<>();
            participantsForThirdCallEvent.add(secondParticipant.getMediaAddress());
            participantsForThirdCallEvent.add(firstParticipant.getMediaAddress());

            CallEvent<FinesseCall> thirdCallEvent = new CallEvent<>(finesseCall, participantsForThirdCallEvent);
            thirdCallEvent.setOriginatingPhoneNumber(firstParticipant.getMediaAddress());
            thirdCallEvent.setExtension(Extension.newBuilder().setNumber(secondParticipant.getMediaAddress()).build());
            thirdCallEvent.setStatus(PSCallStatus.Hangup);

            // With a single listed participant this event becomes Outbound only when the
            // counterpart placed the call, which is always true inside this branch. With any other
            // size it uses the passed direction.
            if (participants.size() == 1 && isParticipantAsFromAddress(finesseCallEvent, secondParticipant))
                thirdCallEvent.setDirection(PSCallDirection.Outbound);
            else
                thirdCallEvent.setDirection(direction);

            FinesseHandlerUtils.setCallVariables(thirdCallEvent, callVariables);
            callEventsList.add(thirdCallEvent);
            logger.debug("Hangup {} event for {} and {} has been created for dialog: {}.", thirdCallEvent.getDirection(), thirdCallEvent.getExtension().getNumber(), thirdCallEvent.getOriginatingPhoneNumber(), dialogId);
        }
        return callEventsList;
    }

    /**
     * Requires one ACTIVE and one dropped or wrap-up participant in the passed collection, an
     * event that is PUT with ACTIVE or DELETE with DROPPED, and exactly two participants on the
     * event itself.
     */
    private boolean shouldCreateHangupEventsWhenParticipantHasBeenDropped(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant activeParticipant = findParticipantInGivenState(participants, State.ACTIVE);
        FinesseParticipant droppedParticipant = findParticipantInDroppedOrWrapUpState(participants);

        boolean shouldCreateHangupEventsWhenParticipantHasBeenDropped =
                activeParticipant != null &&
                droppedParticipant != null &&
                (isEventWithRestMethodAndCallState(finesseCallEvent, Method.PUT, CallState.ACTIVE)
                || isEventWithRestMethodAndCallState(finesseCallEvent, Method.DELETE, CallState.DROPPED)) &&
                finesseCallEvent.getParticipants().size() == 2;
        logger.debug("Checking if hangup events for dropped participant in transfer should be created for dialog: {} - {}.", dialogId, shouldCreateHangupEventsWhenParticipantHasBeenDropped);
        return shouldCreateHangupEventsWhenParticipantHasBeenDropped;
    }

    /**
     * Matches a DELETE that leaves the call ACTIVE, with two participants, where the dropped one
     * carries state cause "OTHER". Any other cause on the dropped participant sends a two-party
     * DELETE on to the later checks.
     */
    private boolean shouldCreateHangupEvOnQueuedBlindTransferCreation(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant activeParticipant = findParticipantInGivenState(participants, State.ACTIVE);
        FinesseParticipant droppedParticipant = findParticipantInDroppedOrWrapUpState(participants);

        boolean shouldCreateHangupEvOnQueuedBlindTransferCreation =
                activeParticipant != null &&
                droppedParticipant != null &&
                participants.size() == 2 &&
                isEventWithRestMethodAndCallState(finesseCallEvent, Method.DELETE, CallState.ACTIVE) &&
                doesParticipantHaveGivenStateCause(droppedParticipant, "OTHER");
        logger.debug("Checking if hangup events on queued blind transfer creation should be created for dialog: {} - {}.", dialogId, shouldCreateHangupEvOnQueuedBlindTransferCreation);
        return shouldCreateHangupEvOnQueuedBlindTransferCreation ;
    }

    /**
     * Checks no REST method or call state itself. It is only reached inside the DELETE branch of
     * getCallEvents, and any caller elsewhere must ensure the same.
     */
    private boolean shouldCreateHangupEvOnNonQueuedBlindAndWarmTransferCreation() {
        FinesseParticipant droppedParticipant = findParticipantInDroppedOrWrapUpState(participants);
        FinesseParticipant firstActiveParticipant = findParticipantNotInDroppedOrWrapUpState(participants);
        FinesseParticipant secondActiveParticipant = findParticipantNotInDroppedOrWrapUpState(participants, 1);

        boolean shouldCreateHangupEvOnNonQueuedBlindAndWarmTransferCreation =
                droppedParticipant != null &&
                firstActiveParticipant != null &&
                secondActiveParticipant != null &&
                participants.size() == 3;
        logger.debug("Checking if hangup events on non-queued blind and warm transfer creation should be created for dialog: {} -  {}.", dialogId, shouldCreateHangupEvOnNonQueuedBlindAndWarmTransferCreation);
        return shouldCreateHangupEvOnNonQueuedBlindAndWarmTransferCreation;
    }

    /**
     * Compares addresses case-insensitively against the event's own participant list, not the
     * field, and takes the first match. The result is an empty string when nothing matches.
     */
    private String getMatchedParticipantMediaAddressType(FinesseCallEvent finesseCallEvent, String mediaAddress) {
        String mediaAddressType = "";
        logger.info("Trying to get media address type for participant with extension: {} in dialog: {}.", mediaAddress, dialogId);
        FinesseParticipant matchedParticipant = finesseCallEvent.getParticipants().stream().filter(p -> p.getMediaAddress().equalsIgnoreCase(mediaAddress)).findFirst().orElse(null);
        if (matchedParticipant != null) {
            mediaAddressType = matchedParticipant.getMediaAddressType();
            logger.info("Matched participant has been found in dialog: {} - his media address type is: {}.", dialogId, mediaAddressType);
        }

        return mediaAddressType;
    }

    /**
     * Builds a single event from the internal participant's viewpoint, listing the internal
     * participant first. If that participant is the event's From address the event gets outbound
     * parameters, and otherwise inbound ones. The call status is passed through, and the shared
     * call variables are attached before returning.
     */
    protected CallEvent<FinesseCall> createCallEventForInternalParticipant(FinesseCallEvent finesseCallEvent, FinesseParticipant internal, FinesseParticipant secondParticipant, PSCallStatus callStatus) {
        Collection<String> participantsForCall = createParticipantsList(internal, secondParticipant);
        CallEvent<FinesseCall> callEvent = new CallEvent<>(finesseCall, participantsForCall);
        if (isParticipantAsFromAddress(finesseCallEvent, internal))
            setOutboundCallParameters(callEvent, secondParticipant, internal, callStatus);
        else
            setInboundCallParameters(callEvent, secondParticipant, internal, callStatus);

        FinesseHandlerUtils.setCallVariables(callEvent, callVariables);
        return callEvent;
    }
}
