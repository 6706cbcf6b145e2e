/*
 * Turns one Finesse dialog update that may belong to a blind transfer into phone-system call
 * events. getCallEvents stores the event's dialog, participants and call variables in instance
 * fields. It then reads the cached address pair for the call initiator and tries a fixed series of
 * predicates; the first that holds picks the builder that creates Ringing, Connected or Held
 * events. A DELETE that no predicate claimed goes to the hangup handler, and anything else gets
 * one default inbound event. Every helper reads the shared fields, so they only make sense after
 * getCallEvents has reset them for the current event.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.offered;

import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallStatus;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent.CallState;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallVariable;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseEvent.Method;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.UccxOfferedUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.util.regex.Pattern.compile;

public class UccxOfferedEvHandler {

    private static final Logger logger = LoggerFactory.getLogger(UccxOfferedEvHandler.class);

    protected final UccxOfferedHangupEvHandler uccxOfferedHangupEvHandler;
    /**
     * Keyed by call initiator address. Each value is read with index 0 as the transfer initiator
     * number and index 1 as the transfer target number, so every branch that uses an entry needs
     * at least two elements. The constructor keeps the caller's map itself, so later changes the
     * caller makes to it are seen here.
     */
    protected final Map<String, List<String>> uccxBlindTransferData;
    /**
     * Output for the current event: replaced at the start of each getCallEvents call, filled by
     * the create methods and returned by them.
     */
    protected Collection<PSEvent> callEventsList;
    /**
     * This field and the next three hold the event being processed; getCallEvents overwrites them
     * before any helper runs, and the helpers read them instead of taking parameters.
     */
    protected FinesseCall finesseCall;
    protected String dialogId;
    protected Collection<FinesseParticipant> participants;
    protected Collection<FinesseCallVariable> callVariables;
    /**
     * Matches CTI port addresses; passed to the queue-aware participant lookups and to the hangup
     * handler.
     */
    protected String queueCtiPortsRegex;
    /**
     * Matched in full against the cached target number; a match sends the code down the queue
     * branches instead of the direct-party ones.
     */
    protected String queueCtiRoutePointRegex;
    /**
     * Lookup key for uccxBlindTransferData; when empty, no cache lookup is made and the specific
     * transfer predicates are skipped.
     */
    protected String callInitiatorAddress;
    /**
     * Cache entry for callInitiatorAddress, or null when the initiator is empty or the map has no
     * entry for it.
     */
    protected List<String> cachedMediaAddresses;

    public UccxOfferedEvHandler(String queueCtiPortsRegex,
                                String queueCtiRoutePointRegex,
                                Map<String, List<String>> uccxBlindTransferData
    ) {
        // The hangup handler gets the same two regexes, so both handlers classify queue
        // participants by the same patterns.
        this.uccxOfferedHangupEvHandler = new UccxOfferedHangupEvHandler(queueCtiPortsRegex, queueCtiRoutePointRegex);
        this.queueCtiPortsRegex = queueCtiPortsRegex;
        this.queueCtiRoutePointRegex = queueCtiRoutePointRegex;
        this.uccxBlindTransferData = uccxBlindTransferData;
    }

    /**
     * Predicates are tested in a fixed order, and the first match decides the builder, so the
     * earlier one wins when two would hold. For example, a PUT/ACTIVE two-party dialog whose
     * remaining agent is HELD and which passes the external check yields a Held event from
     * createEvForBlindTransferToExternal and never reaches the hold check at the end.
     */
    public Collection<? extends PSEvent> getCallEvents(FinesseCallEvent finesseCallEvent) {
        // A fresh list for each event, so events built for an earlier update are never returned
        // again.
        this.callEventsList = new ArrayList<>();
        this.finesseCall = new FinesseCall(finesseCallEvent);
        this.dialogId = finesseCallEvent.getId();
        this.callVariables = finesseCallEvent.getMediaProperties().getCallVariables();
        this.participants = finesseCallEvent.getParticipants();
        logger.debug("Trying to retrieve call initiator address and cached blind transfer participants for dialog: {}.", this.dialogId);
        // The initiator must be stored before the next line, because
        // getCachedBlindTransferParticipants reads this field to key the cache lookup.
        this.callInitiatorAddress = UccxOfferedUtils.getCallInitiatorAddress(finesseCallEvent);
        this.cachedMediaAddresses = getCachedBlindTransferParticipants();
        // Every predicate below indexes into cachedMediaAddresses, so they run only when an entry
        // was found for a non-empty initiator.
        if (this.cachedMediaAddresses != null && StringUtils.isNotEmpty(this.callInitiatorAddress)) {
            if (shouldCreateEvForBlindTransferToExternal(finesseCallEvent)) {
                logger.debug("Creating event for blind transfer to external for dialog: {}.", this.dialogId);
                return createEvForBlindTransferToExternal();
            } else if (shouldCreateRingingEvForBlindTransferToAgent(finesseCallEvent)) {
                logger.debug("Creating ringing events for blind transfer to agent for dialog: {}.", this.dialogId);
                return createRingingEvForBlindTransferToAgent();
            } else if (shouldCreateRingingEvForBlindTransferWhenAgentInitiatedCallWithExt(finesseCallEvent)) {
                logger.debug("Creating ringing event for blind transfer, when agent initiated call with external for dialog: {}.", this.dialogId);
                return createRingingEvForBlindTransferWhenAgentInitiatedCallWithExt();
            } else if (shouldCreateConnectedEvForBlindTransferToAgent(finesseCallEvent)) {
                logger.debug("Creating connected event for blind transfer to agent for dialog: {}.", this.dialogId);
                return createConnectedEvForBlindTransferToAgent();
            } else if (shouldCreateRingingEvForBlindTransferToQueue(finesseCallEvent)) {
                logger.debug("Creating ringing event for blind transfer to queue for dialog: {}.", this.dialogId);
                return createRingingEvForBlindTransferToQueue();
            } else if (shouldCreateConnectedEvForBlindTransferToQueue(finesseCallEvent)) {
                logger.debug("Creating connected events for blind transfer to queue for dialog: {}.", this.dialogId);
                return createConnectedEvForBlindTransferToQueue(finesseCallEvent);
            } else if (shouldCreateHoldOrRetrieveRelatedEvWithTwoParts(finesseCallEvent)) {
                logger.debug("Create hold or retrieve related events with two participants for dialog: {}.", this.dialogId);
                return createHoldOrRetrieveRelatedEvWithTwoParts(finesseCallEvent);
            }
        }
        // Reached when there is no cache entry or no predicate matched. A DELETE goes to the
        // hangup handler, which receives cachedMediaAddresses even when it is null.
        if (FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.DELETE)) {
            return uccxOfferedHangupEvHandler.getCallEvents(finesseCallEvent, cachedMediaAddresses);
        }
        // Any other update falls back to a single inbound event for the agent.
        logger.debug("Creating default blind transfer call events for dialog: {}.", this.dialogId);
        return createBlindTransferCallEvents(finesseCallEvent);
    }

    /**
     * Returns null in two cases: when the initiator is empty (logged as an error) and when the map
     * holds no entry for it. The map is only read here, never changed.
     */
    protected List<String> getCachedBlindTransferParticipants() {
        List<String> cachedMediaAddresses = null;
        if (StringUtils.isNotEmpty(this.callInitiatorAddress)) {
            cachedMediaAddresses = uccxBlindTransferData.get(this.callInitiatorAddress);
        } else {
            logger.error("Cannot find blind transfer participants in cache, because there is no information about call initiator for dialog: {}.", this.dialogId);
        }
        logger.debug("Retrieved cached media addresses: {} for dialog: {}.", cachedMediaAddresses, this.dialogId);
        return cachedMediaAddresses;
    }

    /**
     * Events for the agent left on the call after the initiator transferred to a party outside the
     * dialog. An ACTIVE remaining agent yields a Ringing event followed by a Connected one, and a
     * HELD agent yields one Held event. Any other state returns callEventsList unchanged, which is
     * empty.
     */
    private Collection<PSEvent> createEvForBlindTransferToExternal() {
        FinesseParticipant remainingAgent = FinesseParticipantUtils.findRemainingParticipantInBlindTransfer(this.participants, this.cachedMediaAddresses);
        // Built before the null check from cached index 1, because the transfer target need not
        // appear among the dialog's participants; its media address type is set to an empty
        // string.
        FinesseParticipant external = new FinesseParticipant.ParticipantBuilder(this.cachedMediaAddresses.get(1))
                .mediaAddressType("")
                .build();
        // Nothing has been added yet, so returning an immutable empty list loses no events.
        if (remainingAgent == null) {
            logger.error("Failed to create events for blind transfer to external for dialog: {}, because of insufficient participants.", this.dialogId);
            return Collections.emptyList();
        }
        Collection<String> participantsForCall = FinesseParticipantUtils.createParticipantsList(external, remainingAgent);
        if (FinesseParticipantUtils.isParticipantInGivenStatus(remainingAgent, FinesseParticipant.State.ACTIVE)) {
            // Ringing is added before Connected, and both events share the same participant list
            // and call variables.
            CallEvent<FinesseCall> firstCallEvent = new CallEvent<>(this.finesseCall, participantsForCall);
            FinesseHandlerUtils.setOutboundCallParameters(firstCallEvent, external, remainingAgent, PSCallStatus.Ringing, CallTag.BlindTransfer);
            FinesseHandlerUtils.setCallVariables(firstCallEvent, this.callVariables);
            logger.debug("Ringing outbound event for {} and {} has been created for dialog: {}.", external.getMediaAddress(), remainingAgent.getMediaAddress(), this.dialogId);
            this.callEventsList.add(firstCallEvent);

            CallEvent<FinesseCall> secondCallEvent = new CallEvent<>(this.finesseCall, participantsForCall);
            FinesseHandlerUtils.setOutboundCallParameters(secondCallEvent, external, remainingAgent, PSCallStatus.Connected, CallTag.BlindTransfer);
            FinesseHandlerUtils.setCallVariables(secondCallEvent, this.callVariables);
            logger.debug("Connected outbound event for {} and {} has been created for dialog: {}.", external.getMediaAddress(), remainingAgent.getMediaAddress(), this.dialogId);
            this.callEventsList.add(secondCallEvent);
        }

        // A separate check rather than an else branch, run after the ACTIVE one.
        if (FinesseParticipantUtils.isParticipantInGivenStatus(remainingAgent, FinesseParticipant.State.HELD)) {
            CallEvent<FinesseCall> third = new CallEvent<>(this.finesseCall, participantsForCall);
            FinesseHandlerUtils.setOutboundCallParameters(third, external, remainingAgent, PSCallStatus.Held, CallTag.BlindTransfer);
            FinesseHandlerUtils.setCallVariables(third, this.callVariables);
            logger.debug("Held outbound event for {} and {} has been created for dialog: {}.", external.getMediaAddress(), remainingAgent.getMediaAddress(), this.dialogId);
            this.callEventsList.add(third);
        }
        return this.callEventsList;
    }

    /**
     * Ringing stage of a transfer to an agent in a three-party dialog. The remaining party gets an
     * outbound Ringing event toward the target, and the target gets an inbound Ringing event from
     * the remaining party. Each is added only when that party is internal, so two internal parties
     * give two events and an external remaining party gives only the target's event.
     */
    private Collection<PSEvent> createRingingEvForBlindTransferToAgent() {
        FinesseParticipant remainingParticipant = FinesseParticipantUtils.findRemainingParticipantInBlindTransfer(this.participants, this.cachedMediaAddresses);
        FinesseParticipant transferTarget = FinesseParticipantUtils.findBlindTransferTarget(this.participants, this.cachedMediaAddresses);
        if (remainingParticipant == null || transferTarget == null) {
            logger.error("Failed to create ringing events for blind transfer to agent for dialog: {}, because of insufficient participants.", this.dialogId);
            return Collections.emptyList();
        }
        if (FinesseParticipantUtils.isInternal(remainingParticipant)) {
            // Argument order is the other party first and the internal party whose event this is
            // second, in both the participant list and the call parameters.
            Collection<String> participantsForCall = FinesseParticipantUtils.createParticipantsList(transferTarget, remainingParticipant);
            CallEvent<FinesseCall> callEvent = new CallEvent<>(this.finesseCall, participantsForCall);
            FinesseHandlerUtils.setOutboundCallParameters(callEvent, transferTarget, remainingParticipant, PSCallStatus.Ringing, CallTag.BlindTransfer);
            FinesseHandlerUtils.setCallVariables(callEvent, this.callVariables);
            logger.debug("Ringing outbound event for {} and {} has been created for dialog: {}.", transferTarget.getMediaAddress(), remainingParticipant.getMediaAddress(), this.dialogId);
            this.callEventsList.add(callEvent);
        }
        if (FinesseParticipantUtils.isInternal(transferTarget)) {
            Collection<String> participantsForCall = FinesseParticipantUtils.createParticipantsList(remainingParticipant, transferTarget);
            CallEvent<FinesseCall> callEvent = new CallEvent<>(this.finesseCall, participantsForCall);
            FinesseHandlerUtils.setInboundCallParameters(callEvent, remainingParticipant, transferTarget, PSCallStatus.Ringing, CallTag.BlindTransfer);
            FinesseHandlerUtils.setCallVariables(callEvent, this.callVariables);
            logger.debug("Ringing inbound event for {} and {} has been created for dialog: {}.", remainingParticipant.getMediaAddress(), transferTarget.getMediaAddress(), this.dialogId);
            this.callEventsList.add(callEvent);
        }
        return this.callEventsList;
    }

    /**
     * Ringing stage of a transfer to a queue. The remaining party comes from the queue-aware
     * lookup that takes the CTI port regex, and the target is whichever agent is ALERTING, not a
     * party found by the cached target number. Missing parties or an empty cached initiator number
     * return an empty list.
     */
    private Collection<PSEvent> createRingingEvForBlindTransferToQueue() {
        FinesseParticipant remainingParticipant = FinesseParticipantUtils.findRemainingParticipantInQueuedBlindTransfer(this.participants, this.cachedMediaAddresses, this.queueCtiPortsRegex);
        FinesseParticipant transferTarget = FinesseParticipantUtils.findAgentInGivenState(this.participants, FinesseParticipant.State.ALERTING);
        // Index 0 is the transfer initiator number; here it is only tested for emptiness.
        String transferSourceNumber = this.cachedMediaAddresses.get(0);
        if (remainingParticipant == null || transferTarget == null || StringUtils.isEmpty(transferSourceNumber)) {
            logger.error("Failed to create events for blind transfer to queue for dialog: {}, because of insufficient participants.", this.dialogId);
            return Collections.emptyList();
        }
        if (FinesseParticipantUtils.isInternal(remainingParticipant)) {
            Collection<String> participantsForCall = FinesseParticipantUtils.createParticipantsList(transferTarget, remainingParticipant);
            CallEvent<FinesseCall> callEvent = new CallEvent<>(this.finesseCall, participantsForCall);
            FinesseHandlerUtils.setOutboundCallParameters(callEvent, transferTarget, remainingParticipant, PSCallStatus.Ringing, CallTag.BlindTransfer);
            FinesseHandlerUtils.setCallVariables(callEvent, this.callVariables);
            logger.debug("Ringing {} event for {} and {} has been created for dialog: {}.",
                    callEvent.getDirection(), transferTarget.getMediaAddress(), remainingParticipant.getMediaAddress(), this.dialogId);
            this.callEventsList.add(callEvent);
        }
        // Unlike the agent case, the target's inbound Ringing event is added without an isInternal
        // check.
        Collection<String> participantsForCall = FinesseParticipantUtils.createParticipantsList(remainingParticipant, transferTarget);
        CallEvent<FinesseCall> callEvent = new CallEvent<>(this.finesseCall, participantsForCall);
        FinesseHandlerUtils.setInboundCallParameters(callEvent, remainingParticipant, transferTarget, PSCallStatus.Ringing, CallTag.BlindTransfer);
        FinesseHandlerUtils.setCallVariables(callEvent, this.callVariables);
        logger.debug("Ringing {} event for {} and {} has been created for dialog: {}.",
                callEvent.getDirection(), remainingParticipant.getMediaAddress(), transferTarget.getMediaAddress(), this.dialogId);
        this.callEventsList.add(callEvent);
        return this.callEventsList;
    }

    /**
     * Uses the same lookups as createRingingEvForBlindTransferToAgent but serves the two-party
     * case chosen by its predicate. The remaining party's outbound Ringing event depends on
     * isInternal; the target's inbound Ringing event is always added once both parties are found.
     */
    private Collection<PSEvent> createRingingEvForBlindTransferWhenAgentInitiatedCallWithExt() {
        FinesseParticipant remainingParticipant = FinesseParticipantUtils.findRemainingParticipantInBlindTransfer(this.participants, this.cachedMediaAddresses);
        FinesseParticipant transferTarget = FinesseParticipantUtils.findBlindTransferTarget(this.participants, this.cachedMediaAddresses);
        if (remainingParticipant == null || transferTarget == null) {
            logger.error("Failed to create ringing events for blind transfer when agent initiated call with external for dialog: {}, because of insufficient participants.", this.dialogId);
            return Collections.emptyList();
        }
        if (FinesseParticipantUtils.isInternal(remainingParticipant)) {
            Collection<String> participantsForCall = FinesseParticipantUtils.createParticipantsList(transferTarget, remainingParticipant);
            CallEvent<FinesseCall> callEvent = new CallEvent<>(this.finesseCall, participantsForCall);
            FinesseHandlerUtils.setOutboundCallParameters(callEvent, transferTarget, remainingParticipant, PSCallStatus.Ringing, CallTag.BlindTransfer);
            FinesseHandlerUtils.setCallVariables(callEvent, this.callVariables);
            logger.debug("Ringing {} event for {} and {} has been created for dialog: {}.",
                    callEvent.getDirection(), transferTarget.getMediaAddress(), remainingParticipant.getMediaAddress(), this.dialogId);
            this.callEventsList.add(callEvent);
        }
        Collection<String> participantsForCall = FinesseParticipantUtils.createParticipantsList(remainingParticipant, transferTarget);
        CallEvent<FinesseCall> callEvent = new CallEvent<>(this.finesseCall, participantsForCall);
        FinesseHandlerUtils.setInboundCallParameters(callEvent, remainingParticipant, transferTarget, PSCallStatus.Ringing, CallTag.BlindTransfer);
        FinesseHandlerUtils.setCallVariables(callEvent, this.callVariables);
        logger.debug("Ringing {} event for {} and {} has been created for dialog: {}.",
                callEvent.getDirection(), remainingParticipant.getMediaAddress(), transferTarget.getMediaAddress(), this.dialogId);
        this.callEventsList.add(callEvent);
        return this.callEventsList;
    }


    /**
     * Mirrors createRingingEvForBlindTransferToAgent with Connected status: each side gets an
     * event only when it is internal, so the result holds zero, one or two events.
     */
    private Collection<PSEvent> createConnectedEvForBlindTransferToAgent() {
        FinesseParticipant remainingParticipant = FinesseParticipantUtils.findRemainingParticipantInBlindTransfer(this.participants, this.cachedMediaAddresses);
        FinesseParticipant transferTarget = FinesseParticipantUtils.findBlindTransferTarget(this.participants, this.cachedMediaAddresses);
        if (remainingParticipant == null || transferTarget == null) {
            logger.error("Failed to create connected events for blind transfer to agent for dialog: {}, because of insufficient participants.", this.dialogId);
            return Collections.emptyList();
        }
        if (FinesseParticipantUtils.isInternal(remainingParticipant)) {
            Collection<String> participantsForCall = FinesseParticipantUtils.createParticipantsList(transferTarget, remainingParticipant);
            CallEvent<FinesseCall> callEvent = new CallEvent<>(this.finesseCall, participantsForCall);
            FinesseHandlerUtils.setOutboundCallParameters(callEvent, transferTarget, remainingParticipant, PSCallStatus.Connected, CallTag.BlindTransfer);
            FinesseHandlerUtils.setCallVariables(callEvent, this.callVariables);
            logger.debug("Connected outbound event for {} and {} has been created for dialog: {}.", transferTarget.getMediaAddress(), remainingParticipant.getMediaAddress(), this.dialogId);
            this.callEventsList.add(callEvent);
        }
        if (FinesseParticipantUtils.isInternal(transferTarget)) {
            Collection<String> participantsForCall = FinesseParticipantUtils.createParticipantsList(remainingParticipant, transferTarget);
            CallEvent<FinesseCall> callEvent = new CallEvent<>(this.finesseCall, participantsForCall);
            FinesseHandlerUtils.setInboundCallParameters(callEvent, remainingParticipant, transferTarget, PSCallStatus.Connected, CallTag.BlindTransfer);
            FinesseHandlerUtils.setCallVariables(callEvent, this.callVariables);
            logger.debug("Connected inbound event for {} and {} has been created for dialog: {}.", remainingParticipant.getMediaAddress(), transferTarget.getMediaAddress(), this.dialogId);
            this.callEventsList.add(callEvent);
        }
        return this.callEventsList;
    }

    /**
     * Connected stage of a queued transfer. Both lookups take the whole event; the remaining-party
     * lookup also takes the CTI port regex. The target's inbound Connected event is always added,
     * and the remaining party's outbound event only when it is internal.
     */
    private Collection<PSEvent> createConnectedEvForBlindTransferToQueue(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant remainingParticipant = FinesseParticipantUtils.findActivePartOtherThanTargetInQueuedBlindTransfer(finesseCallEvent, this.participants, this.queueCtiPortsRegex);
        FinesseParticipant transferTarget = FinesseParticipantUtils.findParticipantAsDNIS(finesseCallEvent, this.participants);
        // Read only to reject an empty initiator number.
        String transferSourceNumber = this.cachedMediaAddresses.get(0);
        if (remainingParticipant == null || transferTarget == null || StringUtils.isEmpty(transferSourceNumber)) {
            logger.error("Failed to create connected events for blind transfer to queue for dialog: {}, because of insufficient participants.", this.dialogId);
            return Collections.emptyList();
        }
        if (FinesseParticipantUtils.isInternal(remainingParticipant)) {
            Collection<String> participantsForCall = FinesseParticipantUtils.createParticipantsList(transferTarget, remainingParticipant);
            CallEvent<FinesseCall> callEvent = new CallEvent<>(this.finesseCall, participantsForCall);
            FinesseHandlerUtils.setOutboundCallParameters(callEvent, transferTarget, remainingParticipant, PSCallStatus.Connected, CallTag.BlindTransfer);
            FinesseHandlerUtils.setCallVariables(callEvent, this.callVariables);
            logger.debug("Connected {} event for {} and {} has been created for dialog: {}.",
                    callEvent.getDirection(), transferTarget.getMediaAddress(), remainingParticipant.getMediaAddress(), this.dialogId);
            this.callEventsList.add(callEvent);
        }
        Collection<String> participantsForCall = FinesseParticipantUtils.createParticipantsList(remainingParticipant, transferTarget);
        CallEvent<FinesseCall> callEvent = new CallEvent<>(this.finesseCall, participantsForCall);
        FinesseHandlerUtils.setInboundCallParameters(callEvent, remainingParticipant, transferTarget, PSCallStatus.Connected, CallTag.BlindTransfer);
        FinesseHandlerUtils.setCallVariables(callEvent, this.callVariables);
        logger.debug("Connected {} event for {} and {} has been created for dialog: {}.",
                callEvent.getDirection(), remainingParticipant.getMediaAddress(), transferTarget.getMediaAddress(), this.dialogId);
        this.callEventsList.add(callEvent);
        return this.callEventsList;
    }

    /**
     * Chooses the lookups by whether cached index 1 matches the route point regex. This is the
     * same rule shouldCreateHoldOrRetrieveRelatedEvWithTwoParts uses, so both find the same two
     * parties. Each event's status comes from parseParticipantStatus on its own participant rather
     * than a fixed value. Internal parties get events as in the other two-sided builders.
     */
    private Collection<PSEvent> createHoldOrRetrieveRelatedEvWithTwoParts(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant remainingParticipant;
        FinesseParticipant transferTarget;
        String transferTargetNumber = this.cachedMediaAddresses.get(1);
        // matches() requires the whole number to fit the pattern, and the regex is compiled again
        // on each call.
        if (compile(this.queueCtiRoutePointRegex).matcher(transferTargetNumber).matches()) {
            remainingParticipant = FinesseParticipantUtils.findRemainingParticipantInQueuedBlindTransfer(this.participants, this.cachedMediaAddresses, this.queueCtiPortsRegex);
            transferTarget = FinesseParticipantUtils.findParticipantAsDNIS(finesseCallEvent, this.participants);
        } else {
            remainingParticipant = FinesseParticipantUtils.findRemainingParticipantInBlindTransfer(this.participants, this.cachedMediaAddresses);
            transferTarget = FinesseParticipantUtils.findBlindTransferTarget(this.participants, this.cachedMediaAddresses);
        }
        if (remainingParticipant == null || transferTarget == null) {
            logger.error("Failed to create hold or retrieve related events with two participants for dialog: {}, because of insufficient participants.", this.dialogId);
            return Collections.emptyList();
        }
        if (FinesseParticipantUtils.isInternal(remainingParticipant)) {
            Collection<String> participantsForCall = FinesseParticipantUtils.createParticipantsList(transferTarget, remainingParticipant);
            CallEvent<FinesseCall> callEvent = new CallEvent<>(this.finesseCall, participantsForCall);
            // The outbound event's status follows the remaining party's own state.
            FinesseHandlerUtils.setOutboundCallParameters(callEvent, transferTarget, remainingParticipant, FinesseParticipantUtils.parseParticipantStatus(remainingParticipant), CallTag.BlindTransfer);
            FinesseHandlerUtils.setCallVariables(callEvent, this.callVariables);
            logger.debug("{} outbound event for {} and {} has been created for dialog: {}.",
                    callEvent.getStatus(), transferTarget.getMediaAddress(), remainingParticipant.getMediaAddress(), this.dialogId);
            this.callEventsList.add(callEvent);
        }
        if (FinesseParticipantUtils.isInternal(transferTarget)) {
            Collection<String> participantsForCall = FinesseParticipantUtils.createParticipantsList(remainingParticipant, transferTarget);
            CallEvent<FinesseCall> callEvent = new CallEvent<>(this.finesseCall, participantsForCall);
            // The inbound event's status follows the target's own state, which can differ from the
            // remaining party's.
            FinesseHandlerUtils.setInboundCallParameters(callEvent, remainingParticipant, transferTarget, FinesseParticipantUtils.parseParticipantStatus(transferTarget), CallTag.BlindTransfer);
            FinesseHandlerUtils.setCallVariables(callEvent, this.callVariables);
            logger.debug("{} inbound event for {} and {} has been created for dialog: {}.",
                    callEvent.getStatus(), remainingParticipant.getMediaAddress(), transferTarget.getMediaAddress(), this.dialogId);
            this.callEventsList.add(callEvent);
        }
        return this.callEventsList;
    }

    /**
     * Fallback for updates with no cache entry or no matching pattern. The agent looked for is
     * ALERTING when the call is ALERTING and ACTIVE for any other call state. A missing agent or
     * external party returns an empty list.
     */
    private Collection<PSEvent> createBlindTransferCallEvents(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant external = FinesseParticipantUtils.findExternalParticipant(this.participants, this.queueCtiPortsRegex);
        FinesseParticipant agent;
        if (finesseCallEvent.getState().equals(FinesseCallEvent.CallState.ALERTING)) {
            agent = FinesseParticipantUtils.findAgentInGivenState(this.participants, FinesseParticipant.State.ALERTING);
        } else {
            agent = FinesseParticipantUtils.findAgentInGivenState(this.participants, FinesseParticipant.State.ACTIVE);
        }
        // The caller side of the event is a participant built from the event's from-address, not
        // the external participant found above.
        FinesseParticipant fromAddress = new FinesseParticipant.ParticipantBuilder(finesseCallEvent.getFromAddress()).build();
        if (agent == null || external == null) {
            logger.error("Failed to create default blind transfer call events for dialog: {}, because of insufficient participants.", this.dialogId);
            return Collections.emptyList();
        }
        // The participant list pairs the agent with the external party, while the call parameters
        // use fromAddress. The status is derived from the call event as a whole.
        Collection<String> participantsForCall = FinesseParticipantUtils.createParticipantsList(agent, external);
        CallEvent<FinesseCall> callEvent = new CallEvent<>(this.finesseCall, participantsForCall);
        FinesseHandlerUtils.setInboundCallParameters(callEvent, fromAddress, agent, FinesseHandlerUtils.parseCallStatus(finesseCallEvent), CallTag.BlindTransfer);
        FinesseHandlerUtils.setCallVariables(callEvent, this.callVariables);
        logger.debug("Inbound event for {} and {} has been created for dialog: {}.", fromAddress.getMediaAddress(), agent.getMediaAddress(), this.dialogId);
        this.callEventsList.add(callEvent);
        return this.callEventsList;
    }

    /**
     * True for a PUT on an ACTIVE call with at most two parties, a remaining agent that is ACTIVE
     * or HELD, and both cached numbers non-empty. Example: parties [1001 ACTIVE, 1002 HELD], cache
     * [1001, 9555]. If the remaining-agent lookup returns 1002, the result is true and the builder
     * emits one Held event toward 9555.
     */
    private boolean shouldCreateEvForBlindTransferToExternal(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant remainingAgent = FinesseParticipantUtils.findRemainingParticipantInBlindTransfer(participants, cachedMediaAddresses);
        // Both indexes are read before any check, so the cache entry must hold at least two
        // elements.
        String transferInitiatorNumber = cachedMediaAddresses.get(0);
        String transferTargetNumber = cachedMediaAddresses.get(1);
        List<FinesseParticipant.State> acceptedParticipantStatuses = Arrays.asList(FinesseParticipant.State.ACTIVE, FinesseParticipant.State.HELD);
        boolean shouldCreateEvForBlindTransferToExternal = remainingAgent != null
                && StringUtils.isNotEmpty(transferInitiatorNumber)
                && StringUtils.isNotEmpty(transferTargetNumber)
                && FinesseParticipantUtils.isParticipantInOneOfStatuses(remainingAgent, acceptedParticipantStatuses)
                && FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, Method.PUT)
                && FinesseHandlerUtils.isEventWithCallState(finesseCallEvent, CallState.ACTIVE)
                && participants.size() <= 2;
        // With exactly two parties, the initiator at cached index 0 must still be present and
        // ACTIVE; with one party this check is skipped. The non-short-circuit &= runs the lookup
        // even when the flag is already false, and it can only narrow the result.
        if (participants.size() == 2) {
            FinesseParticipant transferInitiator = FinesseParticipantUtils.findParticipantWithMediaAddress(participants, transferInitiatorNumber);
            shouldCreateEvForBlindTransferToExternal &= transferInitiator != null && FinesseParticipantUtils.isParticipantInGivenStatus(transferInitiator, FinesseParticipant.State.ACTIVE);
        }
        logger.debug("Checking if events for blind transfer to external should be created for dialog: {} - {}.", this.dialogId, shouldCreateEvForBlindTransferToExternal);
        return shouldCreateEvForBlindTransferToExternal;
    }

    /**
     * Requires exactly three parties. The initiator must sit at cached index 0 and the target at
     * index 1, both matched by exact media address. The initiator and remaining party must each be
     * ACTIVE or INITIATED, the remaining party must not be at the target number, and the target
     * must be ALERTING. The update may be a PUT or POST on an ALERTING call.
     */
    private boolean shouldCreateRingingEvForBlindTransferToAgent(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant remainingParticipant = FinesseParticipantUtils.findRemainingParticipantInBlindTransfer(participants, cachedMediaAddresses);
        FinesseParticipant transferInitiator = FinesseParticipantUtils.findBlindTransferSource(participants, cachedMediaAddresses);
        FinesseParticipant transferTarget = FinesseParticipantUtils.findBlindTransferTarget(participants, cachedMediaAddresses);
        String transferInitiatorNumber = cachedMediaAddresses.get(0);
        String transferTargetNumber = cachedMediaAddresses.get(1);
        List<FinesseParticipant.State> acceptedParticipantStatuses = Arrays.asList(FinesseParticipant.State.ACTIVE, FinesseParticipant.State.INITIATED);
        boolean shouldCreateRingingEvForBlindTransferToAgent = transferInitiator != null
                && remainingParticipant != null
                && transferTarget != null
                && StringUtils.isNotEmpty(transferInitiatorNumber)
                && StringUtils.isNotEmpty(transferTargetNumber)
                && !remainingParticipant.getMediaAddress().equals(transferTargetNumber)
                && transferInitiator.getMediaAddress().equals(transferInitiatorNumber)
                && transferTarget.getMediaAddress().equals(transferTargetNumber)
                && FinesseParticipantUtils.isParticipantInOneOfStatuses(transferInitiator, acceptedParticipantStatuses)
                && FinesseParticipantUtils.isParticipantInOneOfStatuses(remainingParticipant, acceptedParticipantStatuses)
                && FinesseParticipantUtils.isParticipantInGivenStatus(transferTarget, FinesseParticipant.State.ALERTING)
                && (FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, Method.PUT) || FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, Method.POST))
                && FinesseHandlerUtils.isEventWithCallState(finesseCallEvent, CallState.ALERTING)
                && participants.size() == 3;
        logger.debug("Checking if ringing events for blind transfer to agent should be created for dialog: {} - {}.", this.dialogId, shouldCreateRingingEvForBlindTransferToAgent);
        return shouldCreateRingingEvForBlindTransferToAgent;
    }

    /**
     * Requires the cached target number to match the route point regex in full, an ACTIVE CTI port
     * participant, some ALERTING agent, a POST on an ALERTING call, and three or four parties. The
     * remaining party is checked next, by a rule that depends on the count.
     */
    private boolean shouldCreateRingingEvForBlindTransferToQueue(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant remainingParticipant = FinesseParticipantUtils.findRemainingParticipantInQueuedBlindTransfer(participants, cachedMediaAddresses, queueCtiPortsRegex);
        FinesseParticipant ctiPort = FinesseParticipantUtils.findQueueParticipant(participants, queueCtiPortsRegex);
        FinesseParticipant agentInAlertingState = FinesseParticipantUtils.findAgentInGivenState(participants, FinesseParticipant.State.ALERTING);
        String transferInitiatorNumber = cachedMediaAddresses.get(0);
        String transferTargetNumber = cachedMediaAddresses.get(1);
        boolean shouldCreateRingingEvForBlindTransferToQueue = ctiPort != null
                && agentInAlertingState != null
                && StringUtils.isNotEmpty(transferInitiatorNumber)
                && compile(queueCtiRoutePointRegex).matcher(transferTargetNumber).matches()
                && FinesseParticipantUtils.isParticipantInGivenStatus(ctiPort, FinesseParticipant.State.ACTIVE)
                && FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, Method.POST)
                && FinesseHandlerUtils.isEventWithCallState(finesseCallEvent, CallState.ALERTING)
                && (participants.size() == 3 || participants.size() == 4);
        // With four parties the remaining party must be ACTIVE; with three it must be INITIATED,
        // and in both cases it must not sit at the target number. Example: three parties
        // [remaining INITIATED, CTI port ACTIVE, agent ALERTING] on a POST/ALERTING update pass,
        // while the same remaining party in ACTIVE would fail.
        if (participants.size() == 4) {
            shouldCreateRingingEvForBlindTransferToQueue &= remainingParticipant != null
                    && !remainingParticipant.getMediaAddress().equals(transferTargetNumber)
                    && FinesseParticipantUtils.isParticipantInGivenStatus(remainingParticipant, FinesseParticipant.State.ACTIVE);
        } else {
            shouldCreateRingingEvForBlindTransferToQueue &= remainingParticipant != null
                    && !remainingParticipant.getMediaAddress().equals(transferTargetNumber)
                    && FinesseParticipantUtils.isParticipantInGivenStatus(remainingParticipant, FinesseParticipant.State.INITIATED);
        }
        logger.debug("Checking if ringing events for blind transfer to queue should be created for dialog: {} - {}.", this.dialogId, shouldCreateRingingEvForBlindTransferToQueue);
        return shouldCreateRingingEvForBlindTransferToQueue;
    }

    /**
     * Two-party variant: remaining party ACTIVE, target ALERTING, both cached numbers non-empty,
     * and a POST on an ALERTING call. Because the size checks differ (two versus three), it never
     * overlaps the three-party agent ringing check tried before it.
     */
    private boolean shouldCreateRingingEvForBlindTransferWhenAgentInitiatedCallWithExt(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant remainingParticipant = FinesseParticipantUtils.findRemainingParticipantInBlindTransfer(participants, cachedMediaAddresses);
        FinesseParticipant transferTarget = FinesseParticipantUtils.findBlindTransferTarget(participants, cachedMediaAddresses);
        String transferInitiatorNumber = cachedMediaAddresses.get(0);
        String transferTargetNumber = cachedMediaAddresses.get(1);
        boolean shouldCreateRingingEvForBlindTransferWhenAgentInitiatedCallWithExt = remainingParticipant != null
                && transferTarget != null
                && StringUtils.isNotEmpty(transferInitiatorNumber)
                && StringUtils.isNotEmpty(transferTargetNumber)
                && FinesseParticipantUtils.isParticipantInGivenStatus(remainingParticipant, FinesseParticipant.State.ACTIVE)
                && FinesseParticipantUtils.isParticipantInGivenStatus(transferTarget, FinesseParticipant.State.ALERTING)
                && FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, Method.POST)
                && FinesseHandlerUtils.isEventWithCallState(finesseCallEvent, CallState.ALERTING)
                && participants.size() == 2;
        logger.debug("Checking if ringing events for blind transfer, when agent initiated call with external should be created for dialog: {} - {}.", this.dialogId, shouldCreateRingingEvForBlindTransferWhenAgentInitiatedCallWithExt);
        return shouldCreateRingingEvForBlindTransferWhenAgentInitiatedCallWithExt;
    }

    /**
     * Two parties, both ACTIVE, neither at the cached initiator number, and a PUT on an ACTIVE
     * call. Example: cache [1001, 1003]. If the lookups return 1002 and 1003, both ACTIVE, the
     * result is true; a party still at 1001 makes it false.
     */
    private boolean shouldCreateConnectedEvForBlindTransferToAgent(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant firstActiveParticipant = FinesseParticipantUtils.findRemainingParticipantInBlindTransfer(participants, cachedMediaAddresses);
        FinesseParticipant secondActiveParticipant = FinesseParticipantUtils.findBlindTransferTarget(participants, cachedMediaAddresses);
        String transferInitiatorNumber = cachedMediaAddresses.get(0);
        String transferTargetNumber = cachedMediaAddresses.get(1);
        boolean shouldCreateConnectedEvForBlindTransferToAgent = firstActiveParticipant != null
                && secondActiveParticipant != null
                && StringUtils.isNotEmpty(transferInitiatorNumber)
                && StringUtils.isNotEmpty(transferTargetNumber)
                && !firstActiveParticipant.getMediaAddress().equals(transferInitiatorNumber)
                && !secondActiveParticipant.getMediaAddress().equals(transferInitiatorNumber)
                && FinesseParticipantUtils.isParticipantInGivenStatus(firstActiveParticipant, FinesseParticipant.State.ACTIVE)
                && FinesseParticipantUtils.isParticipantInGivenStatus(secondActiveParticipant, FinesseParticipant.State.ACTIVE)
                && FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, Method.PUT)
                && FinesseHandlerUtils.isEventWithCallState(finesseCallEvent, CallState.ACTIVE)
                && participants.size() == 2;
        logger.debug("Checking if connected events for blind transfer to agent should be created for dialog: {} - {}.", this.dialogId, shouldCreateConnectedEvForBlindTransferToAgent);
        return shouldCreateConnectedEvForBlindTransferToAgent;
    }

    /**
     * Exactly three parties: the remaining party and the DNIS target both ACTIVE, the CTI port
     * DROPPED, the target number matching the route point regex, and a PUT on an ACTIVE call. It
     * uses the same two lookups as createConnectedEvForBlindTransferToQueue, so a true result
     * means that builder finds the same parties.
     */
    private boolean shouldCreateConnectedEvForBlindTransferToQueue(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant remainingParticipant = FinesseParticipantUtils.findActivePartOtherThanTargetInQueuedBlindTransfer(finesseCallEvent, this.participants, this.queueCtiPortsRegex);
        FinesseParticipant transferTarget = FinesseParticipantUtils.findParticipantAsDNIS(finesseCallEvent, this.participants);
        FinesseParticipant ctiPort = FinesseParticipantUtils.findQueueParticipant(this.participants, this.queueCtiPortsRegex);
        String transferInitiatorNumber = this.cachedMediaAddresses.get(0);
        String transferTargetNumber = this.cachedMediaAddresses.get(1);
        boolean shouldCreateConnectedEvForBlindTransferToQueue = remainingParticipant != null
                && transferTarget != null
                && ctiPort != null
                && StringUtils.isNotEmpty(transferInitiatorNumber)
                && compile(this.queueCtiRoutePointRegex).matcher(transferTargetNumber).matches()
                && FinesseParticipantUtils.isParticipantInGivenStatus(remainingParticipant, FinesseParticipant.State.ACTIVE)
                && FinesseParticipantUtils.isParticipantInGivenStatus(transferTarget, FinesseParticipant.State.ACTIVE)
                && FinesseParticipantUtils.isParticipantInGivenStatus(ctiPort, FinesseParticipant.State.DROPPED)
                && FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, Method.PUT)
                && FinesseHandlerUtils.isEventWithCallState(finesseCallEvent, CallState.ACTIVE)
                && participants.size() == 3;
        logger.debug("Checking if connected events for blind transfer to queue should be created for dialog: {} - {}.", this.dialogId, shouldCreateConnectedEvForBlindTransferToQueue);
        return shouldCreateConnectedEvForBlindTransferToQueue;
    }

    /**
     * Chooses lookups by the same route point rule as createHoldOrRetrieveRelatedEvWithTwoParts.
     * True for a PUT on an ACTIVE call with exactly two parties, both lookups non-null and at
     * least one HELD party. It is tested last in getCallEvents, so it only sees updates no earlier
     * predicate claimed.
     */
    protected boolean shouldCreateHoldOrRetrieveRelatedEvWithTwoParts(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant remainingParticipant;
        FinesseParticipant transferTarget;
        String transferTargetNumber = this.cachedMediaAddresses.get(1);
        if (compile(this.queueCtiRoutePointRegex).matcher(transferTargetNumber).matches()) {
            remainingParticipant = FinesseParticipantUtils.findRemainingParticipantInQueuedBlindTransfer(participants, cachedMediaAddresses, queueCtiPortsRegex);
            transferTarget = FinesseParticipantUtils.findParticipantAsDNIS(finesseCallEvent, participants);
        } else {
            remainingParticipant = FinesseParticipantUtils.findRemainingParticipantInBlindTransfer(participants, cachedMediaAddresses);
            transferTarget = FinesseParticipantUtils.findBlindTransferTarget(participants, cachedMediaAddresses);
        }
        // Scans every participant, not just the two found above, so any HELD party in the dialog
        // satisfies this.
        boolean isAnyParticipantInHeldStatus = participants.stream().anyMatch(p -> p.getState().equals(FinesseParticipant.State.HELD));
        logger.debug("Checking if any of participants in dialog: {} is in HELD status - {}.", this.dialogId, isAnyParticipantInHeldStatus);
        boolean shouldCreateHoldOrRetrieveRelatedEvWithTwoParts = remainingParticipant != null
                && transferTarget != null
                && FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, Method.PUT)
                && FinesseHandlerUtils.isEventWithCallState(finesseCallEvent, CallState.ACTIVE)
                && isAnyParticipantInHeldStatus
                && finesseCallEvent.getParticipants().size() == 2;
        logger.debug("Checking if hold or retrieve related events with two participants should be created for dialog: {} - {}.", this.dialogId, shouldCreateHoldOrRetrieveRelatedEvWithTwoParts);
        return shouldCreateHoldOrRetrieveRelatedEvWithTwoParts;
    }
}
