/*
 * Turns a single Finesse dialog event plus its participant collection into zero, one or more
 * CallEvent objects (ringing, connected, held, hangup) for the telephony manager. getCallEvents
 * stores the event, its call, dialog id, call variables and participants in instance fields. It
 * then tests a fixed sequence of should* predicates and hands off to the matching create* builder,
 * so the first condition that holds decides the result. Every builder reads those fields and
 * appends to callEventsList, which is returned directly. An empty immutable list is returned when
 * nothing matches or a needed participant is missing.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.outbound;

import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallVariable;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseMediaProperties;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant.State.ACTIVE;
import static com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant.State.HELD;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseCallEventUtils.isVoicemail;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils.isEventWithCallState;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils.isEventWithCallType;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils.isEventWithFromAddressAndQueueAsParticipantsOnly;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils.isEventWithRestMethod;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils.isEventWithRestMethodAndCallState;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils.setCallVariables;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils.setInboundCallParameters;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils.setOutboundCallParameters;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.areAllParticipantsInActiveState;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.areAllParticipantsInternal;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.createParticipantsList;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.doesParticipantHaveGivenStateCause;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.findActiveTargetExternalWithoutStateCause;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.findAgentInGivenState;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.findExternalParticipant;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.findFromAddressAgentWithoutStateCauseInGivenState;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.findParticipantAsAgentInDroppedOrWrapUpState;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.findParticipantAsDNIS;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.findParticipantAsFromAddress;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.findParticipantInGivenState;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.findParticipantInOneOfStatuses;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.findParticipantOtherThanQueueAndNotInGivenState;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.findQueueParticipant;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.findThirdAgentWithoutStateCauseInGivenState;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.isInternal;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.isParticipantAsFromAddress;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.isParticipantAsToAddress;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.isParticipantInGivenStatus;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.parseParticipantStatus;

/**
 * Base class for creating Call Events basing on Finesse Events.
 */
public abstract class FinesseOutboundEvHandlerBase {

    private static final Logger logger = LoggerFactory.getLogger(FinesseOutboundEvHandlerBase.class);

    /**
     * Fresh list per getCallEvents call; builders append to it and return this same list, so
     * callers receive the live field rather than a copy.
     */
    protected Collection<PSEvent> callEventsList;
    /**
     * Wraps the current Finesse event and is the payload of every CallEvent built during one
     * getCallEvents call.
     */
    protected FinesseCall finesseCall;
    protected String dialogId;
    /**
     * Points at the collection passed to getCallEvents, not a copy, so the removeIf in
     * createOutboundConnectedEvWithCtiPort changes the caller's collection too.
     */
    protected Collection<FinesseParticipant> participants;
    /**
     * Call variables from the event's media properties, copied onto each CallEvent built for this
     * dialog.
     */
    protected Collection<FinesseCallVariable> callVariables;

    /**
     * Regex matched with Pattern.matches against a participant's media address to pick out the
     * queue or CTI port participant; the whole address must match.
     */
    protected final String queueCtiPortsRegex;
    /**
     * Regex matched against the event's toAddress to tell calls dialled to a CTI route point apart
     * from direct calls.
     */
    protected final String queueCtiRoutePointRegex;

    /**
     * Both regexes are kept as given; a null value would make Pattern.matches throw when a check
     * first uses it.
     */
    public FinesseOutboundEvHandlerBase(String queueCtiPortsRegex, String queueCtiRoutePointRegex) {
        this.queueCtiPortsRegex = queueCtiPortsRegex;
        this.queueCtiRoutePointRegex = queueCtiRoutePointRegex;
    }

    /**
     * Entry point that must run before any builder, because it resets the shared fields they read.
     * Branches are tried in order: single participant, from-address plus queue only, POST ringing,
     * PUT with ACTIVE call state, DELETE, blind transfer, rejected internal call. The first branch
     * that applies returns. A PUT/ACTIVE event that no inner check accepts falls through to the
     * later blind transfer and rejection checks.
     */
    public Collection<? extends PSEvent> getCallEvents(FinesseCallEvent finesseCallEvent, Collection<FinesseParticipant> participants) {
        // Reset here so events from an earlier dialog never leak into this result.
        callEventsList = new ArrayList<>();
        finesseCall = new FinesseCall(finesseCallEvent);
        dialogId = finesseCallEvent.getId();
        callVariables = finesseCallEvent.getMediaProperties().getCallVariables();
        // Assigned last, after the event-derived fields; the predicates below read this field even
        // where they also take participants as an argument.
        this.participants = participants;

        // One participant means only the agent's own leg is known. The remote end is then rebuilt
        // from the event's toAddress in the two builders below.
        if (participants.size() == 1) {
            if (shouldCreateOutboundRingingEvent(finesseCallEvent)) {
                logger.debug("Creating outbound ringing event for dialog: {}.", dialogId);
                return createOutboundRingingEvent(finesseCallEvent);
            }

            if (shouldCreateOutboundHangupEvent(finesseCallEvent)) {
                logger.debug("Creating outbound hangup event for dialog: {}.", dialogId);
                return createOutboundHangupEvent(finesseCallEvent);
            }

            // A single-participant event that is neither an initiated PUT nor a dropped DELETE
            // yields nothing, and later branches are never reached for it.
            logger.debug("Event with only one participant is not matching call creation conditions, ignoring outbound event for dialog: {}.", dialogId);
            return Collections.emptyList();
        }

        // Checked before the generic ringing test so agent-to-CTI-port legs are handled by
        // createEventWithCtiPort, which itself picks ringing, connected or hangup.
        if (isEventWithFromAddressAndQueueAsParticipantsOnly(finesseCallEvent, participants, queueCtiPortsRegex)) {

            logger.debug("Creating event with CTI port for dialog: {}.", dialogId);
            return createEventWithCtiPort(finesseCallEvent);
        }

        // POST with one INITIATED and one ALERTING participant; see shouldCreateRingingEvents for
        // the extra three-participant rule.
        if (shouldCreateRingingEvents(finesseCallEvent)) {
            logger.debug("Creating ringing events for dialog: {}.", dialogId);
            return createRingingEvents(finesseCallEvent);
        }

        // Within PUT/ACTIVE the inner checks are ordered: external connect first, then the
        // false-active filter, then CTI port connect, then held/connected.
        if (isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.PUT) && isEventWithCallState(finesseCallEvent, FinesseCallEvent.CallState.ACTIVE)) {

            if (shouldOutboundConnectedEventWithExternalBeCreated(finesseCallEvent, participants)) {
                logger.debug("Creating outbound connected event with external for dialog: {}.", dialogId);
                return createOutboundConnectedEventWithExternal();
            }
            // Runs after the external check, so a two-party external call is never dropped by this
            // filter.
            if (shouldIgnoreFalseActiveEventWithQueue(finesseCallEvent, participants)) {
                logger.debug("False active event with queue, ignoring this event for dialog: {}.", dialogId);
                return Collections.emptyList();
            }
            if (shouldCreateOutboundConnectedEvWithCtiPort(finesseCallEvent)) {
                logger.debug("Creating outbound connected event with CTI port for dialog: {}.", dialogId);
                return createOutboundConnectedEvWithCtiPort(finesseCallEvent);
            }
            if (shouldCreateOutboundHeldOrConnectedEv(finesseCallEvent)) {
                logger.debug("Creating outbound held or connected events for dialog: {}.", dialogId);
                return createOutboundHeldOrConnectedEvents(finesseCallEvent);
            }
        }

        // Every DELETE returns inside this block: queued three-party call first, then a plain
        // two-party drop, otherwise the generic createHangupEvents fallback.
        if (isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.DELETE)) {

            if (shouldHangupEventsForQueuedCallBeCreated(participants)) {
                logger.debug("Creating hangup events for queued call for dialog: {}.", dialogId);
                return createHangupEventsForQueuedCall(finesseCallEvent);
            }

            if (shouldHangupEventsForNonQueuedCallBeCreated(participants)) {
                logger.debug("Creating hangup events for non-queued call for dialog: {}.", dialogId);
                return createHangupEventsForNonQueuedCall(finesseCallEvent);
            }

            // Fallback for DELETE events with other participant counts or states;
            // createHangupEvents still needs a dropped or wrapped-up agent, else it returns empty.
            logger.debug("Creating hangup events for dialog: {}.", dialogId);
            return createHangupEvents(finesseCallEvent);
        }

        // Reached only for events that did not end in an earlier branch, such as PUT events whose
        // state is not ACTIVE.
        if (shouldCreateBlindTransferHangupEventsForCallerAndTransferAgent(finesseCallEvent, participants)) {
            logger.debug("Creating blind transfer hangup events for caller and transfer agent for dialog: {}.", dialogId);
            return createBlindTransferHangupEventsForCallerAndTransferAgent(finesseCallEvent);
        }

        // Last rule before giving up; it needs a DROPPED and an INITIATED agent with every
        // participant internal.
        if (shouldCreateEventsForRejectingInternalCall(participants)) {
            logger.debug("Creating events for rejecting internal call for dialog: {}.", dialogId);
            return createEventsForRejectingInternalCall(participants);
        }

        logger.debug("Events have not been created as no supported conditions have been met for dialog: {}.", dialogId);
        return Collections.emptyList();
    }

    /**
     * Produces at most one outbound event between the agent and the CTI port, with the status
     * taken from the first sub-check that holds.
     */
    private Collection<PSEvent> createEventWithCtiPort(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant agent;
        // Looked up once before branching, because all three sub-checks pair the agent with the
        // same queue participant.
        FinesseParticipant ctiPort = findQueueParticipant(participants, queueCtiPortsRegex);
        CallEvent.PSCallStatus callStatus;

        // Agent state picks the status: INITIATED gives Ringing, ACTIVE gives Connected, DROPPED
        // gives Hangup, with the call state and REST method checked in each sub-predicate.
        if (shouldCreateRingingEventWithCtiPort(finesseCallEvent)) {
            agent = findAgentInGivenState(participants, FinesseParticipant.State.INITIATED);
            callStatus = CallEvent.PSCallStatus.Ringing;
        } else if (shouldCreateConnectedEventWithCtiPort(finesseCallEvent)) {
            agent = findAgentInGivenState(participants, FinesseParticipant.State.ACTIVE);
            callStatus = CallEvent.PSCallStatus.Connected;
        } else if (shouldCreateHangupEventWithCtiPort(finesseCallEvent)) {
            agent = findAgentInGivenState(participants, FinesseParticipant.State.DROPPED);
            callStatus = CallEvent.PSCallStatus.Hangup;
        } else {
            logger.debug("Event with CTI port is not matching call creation conditions, ignoring it for dialog: {}.", dialogId);
            return Collections.emptyList();
        }

        // Both lookups can return null, since the dispatcher only confirmed from-address and queue
        // participants. A missing one is logged as an error and yields an empty list.
        if (agent != null && ctiPort != null) {
            Collection<String> participantsForCall = createParticipantsList(ctiPort, agent);
            CallEvent<FinesseCall> callEvent = new CallEvent<>(finesseCall, participantsForCall);
            // The CTI port is passed first and the agent second, the same order the other outbound
            // builders use: remote party first, agent second.
            setOutboundCallParameters(callEvent, ctiPort, agent, callStatus);
            setCallVariables(callEvent, callVariables);

            logger.debug("{} {} event for {} and {} has been created for dialog: {}.", callStatus, callEvent.getDirection(), ctiPort.getMediaAddress(), agent.getMediaAddress(), dialogId);
            callEventsList.add(callEvent);
            return callEventsList;
        } else {
            logger.error("Failed to create {} event with CTI port for dialog: {}, because of insufficient participants.", callStatus, dialogId);
            return Collections.emptyList();
        }
    }

    /**
     * Emits one ringing event per internal participant, so an internal-to-internal call yields two
     * events, one from each side, and an internal-to-external call yields one.
     */
    private Collection<PSEvent> createRingingEvents(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant source = findParticipantInGivenState(participants, FinesseParticipant.State.INITIATED);
        FinesseParticipant target = findParticipantInGivenState(participants, FinesseParticipant.State.ALERTING);

        if (source != null && target != null) {
            // The caller's own view is built first, then the callee's view with the arguments
            // swapped, so list order is source then target.
            if (isInternal(source)) {
                CallEvent<FinesseCall> callEvent = createCallEventForInternalParticipant(finesseCallEvent, source, target, CallEvent.PSCallStatus.Ringing);

                logger.debug("Ringing {} event for {} and {} has been created for dialog: {}.", callEvent.getDirection(), source.getMediaAddress(), target.getMediaAddress(), dialogId);
                callEventsList.add(callEvent);
            }
            if (isInternal(target)) {
                CallEvent<FinesseCall> callEvent = createCallEventForInternalParticipant(finesseCallEvent, target, source, CallEvent.PSCallStatus.Ringing);

                logger.debug("Ringing {} event for {} and {} has been created for dialog: {}.", callEvent.getDirection(), target.getMediaAddress(), source.getMediaAddress(), dialogId);
                callEventsList.add(callEvent);
            }
            // If neither participant is internal the list comes back empty, even though both were
            // found.
            return callEventsList;
        } else {
            logger.error("Failed to create ringing events for dialog: {}, because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }
    }

    /**
     * Only the INITIATED agent is present in the participants, so the dialled party is rebuilt
     * from toAddress to give the event two sides.
     */
    private Collection<PSEvent> createOutboundRingingEvent(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant source = findAgentInGivenState(participants, FinesseParticipant.State.INITIATED);

        if (source == null) {
            logger.error("Failed to create outbound ringing event for dialog: {}, because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }

        FinesseParticipant target = new FinesseParticipant.ParticipantBuilder(finesseCallEvent.getToAddress()).build();
        Collection<String> participantsForCall = createParticipantsList(target, source);
        CallEvent<FinesseCall> callEvent = new CallEvent<>(finesseCall, participantsForCall);
        setOutboundCallParameters(callEvent, target, source, CallEvent.PSCallStatus.Ringing);
        setCallVariables(callEvent, callVariables);

        logger.debug("Ringing outbound event for {} and {} has been created for dialog: {}.", source.getMediaAddress(), target.getMediaAddress(), dialogId);
        callEventsList.add(callEvent);
        return callEventsList;
    }

    /**
     * Mirrors createOutboundRingingEvent for a DELETE on an INITIATED call, covering an outbound
     * attempt dropped before the far end appeared.
     */
    private Collection<PSEvent> createOutboundHangupEvent(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant source = findAgentInGivenState(participants, FinesseParticipant.State.DROPPED);

        if (source == null) {
            logger.error("Failed to create outbound hangup event for dialog: {}, because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }

        // Remote side rebuilt from toAddress as in the ringing case, because the dropped agent is
        // the only listed participant.
        FinesseParticipant target = new FinesseParticipant.ParticipantBuilder(finesseCallEvent.getToAddress()).build();
        Collection<String> participantsForCall = createParticipantsList(target, source);
        CallEvent<FinesseCall> callEvent = new CallEvent<>(finesseCall, participantsForCall);
        setOutboundCallParameters(callEvent, target, source, CallEvent.PSCallStatus.Hangup);
        setCallVariables(callEvent, callVariables);

        logger.debug("Hangup outbound event for {} and {} has been created for dialog: {}.", source.getMediaAddress(), target.getMediaAddress(), dialogId);
        callEventsList.add(callEvent);
        return callEventsList;
    }

    /**
     * Builds one Connected event for an internal agent that dialled an external number.
     * shouldOutboundConnectedEventWithExternalBeCreated has already checked that the agent is the
     * from address and the external party is the to address.
     */
    private Collection<PSEvent> createOutboundConnectedEventWithExternal() {
        FinesseParticipant callerAgent = findAgentInGivenState(participants, FinesseParticipant.State.ACTIVE);
        FinesseParticipant targetExternal = findExternalParticipant(participants);

        if (callerAgent != null && targetExternal != null) {
            // The participants list is agent-first here, while setOutboundCallParameters below
            // still receives the external party first.
            Collection<String> participantsForCall = createParticipantsList(callerAgent, targetExternal);
            CallEvent<FinesseCall> callEvent = new CallEvent<>(finesseCall, participantsForCall);

            setOutboundCallParameters(callEvent, targetExternal, callerAgent, CallEvent.PSCallStatus.Connected);
            setCallVariables(callEvent, callVariables);

            logger.debug("Outbound connected event for {} and {} has been created for dialog: {}.", targetExternal.getMediaAddress(), callerAgent.getMediaAddress(), dialogId);
            callEventsList.add(callEvent);
            return callEventsList;
        } else {
            logger.error("Failed to create outbound connected event with external for dialog: {}, because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }
    }

    /**
     * Protected so subclasses can reuse it, but it still depends on the fields set by
     * getCallEvents.
     */
    protected Collection<PSEvent> createOutboundConnectedEvWithCtiPort(FinesseCallEvent finesseCallEvent) {
        // ACD_IN with more than two participants: only the participants whose media address equals
        // the DNIS or the from address are kept. For example, agent A matching DNIS, caller B
        // matching the from address and port P leave A and B.
        if (isEventWithCallType(finesseCallEvent, FinesseMediaProperties.CallType.ACD_IN) && participants.size() > 2) {
            String dnis = finesseCallEvent.getMediaProperties().getDNIS();
            String fromAddress = finesseCallEvent.getFromAddress();
            // removeIf edits the shared participants collection in place, which is the same object
            // the caller passed to getCallEvents.
            participants.removeIf(participant -> !participant.getMediaAddress().equals(dnis) && !participant.getMediaAddress().equals(fromAddress));
        }

        // Keeps ACTIVE participants whose address does not fully match the CTI port regex.
        // Collection order decides which one is first and which is second.
        List<FinesseParticipant> listOfActiveParticipants = participants.stream()
                .filter(p -> isParticipantInGivenStatus(p, FinesseParticipant.State.ACTIVE) && !Pattern.matches(queueCtiPortsRegex, p.getMediaAddress()))
                .collect(Collectors.toCollection(ArrayList::new));

        // With fewer than two active non-port participants one or both stay null and the error
        // branch below is taken.
        FinesseParticipant firstParticipant = listOfActiveParticipants.size() > 0 ? listOfActiveParticipants.get(0) : null;
        FinesseParticipant secondParticipant = listOfActiveParticipants.size() > 1 ? listOfActiveParticipants.get(1) : null;

        // As in createRingingEvents, each internal side gets its own Connected event built from
        // its point of view.
        if (firstParticipant != null && secondParticipant != null) {
            if (isInternal(firstParticipant)) {
                CallEvent<FinesseCall> callEvent = createCallEventForInternalParticipant(finesseCallEvent, firstParticipant, secondParticipant, CallEvent.PSCallStatus.Connected);

                logger.debug("Connected {} event for {} and {} has been created for dialog: {}.", callEvent.getDirection(), firstParticipant.getMediaAddress(), secondParticipant.getMediaAddress(),
                        dialogId);
                callEventsList.add(callEvent);
            }
            if (isInternal(secondParticipant)) {
                CallEvent<FinesseCall> callEvent = createCallEventForInternalParticipant(finesseCallEvent, secondParticipant, firstParticipant, CallEvent.PSCallStatus.Connected);

                logger.debug("Connected {} event for {} and {} has been created for dialog: {}.", callEvent.getDirection(), secondParticipant.getMediaAddress(), firstParticipant.getMediaAddress(),
                        dialogId);
                callEventsList.add(callEvent);
            }
            // Adds a Hangup toward the original toAddress when the agent ended up connected to an
            // external party other than the dialled one, with no DNIS and no route point target.
            if (shouldHangupCallWithExternalWhenCallHasBeenRejected(finesseCallEvent)) {
                FinesseParticipant caller = findAgentInGivenState(participants, FinesseParticipant.State.ACTIVE);
                // The dialled number is no longer a participant, so it is rebuilt from toAddress;
                // the caller lookup is non-null because the predicate above required an ACTIVE
                // agent.
                FinesseParticipant target = new FinesseParticipant.ParticipantBuilder(finesseCallEvent.getToAddress()).build();
                Collection<String> participantsForCall = createParticipantsList(caller, target);
                CallEvent<FinesseCall> callEvent = new CallEvent<>(finesseCall, participantsForCall);

                setOutboundCallParameters(callEvent, target, caller, CallEvent.PSCallStatus.Hangup);
                setCallVariables(callEvent, callVariables);

                logger.debug("Hangup outbound event for {} and {} has been created for dialog: {}.", target.getMediaAddress(), caller.getMediaAddress(), dialogId);
                callEventsList.add(callEvent);
            }
            return callEventsList;
        }

        logger.error("Failed to create outbound connected event with CTI port for dialog: {}, because of insufficient participants.", dialogId);
        return Collections.emptyList();
    }

    /**
     * Handles a DELETE on a three-party call containing a CTI port, pairing the dropped party with
     * the remaining non-queue party that is not DROPPED.
     */
    private Collection<PSEvent> createHangupEventsForQueuedCall(FinesseCallEvent finesseCallEvent) {
        // Excludes queue participants by the CTI port regex and any DROPPED participant, so this
        // returns the party still on the call.
        FinesseParticipant otherParticipant = findParticipantOtherThanQueueAndNotInGivenState(participants, queueCtiPortsRegex, FinesseParticipant.State.DROPPED);
        FinesseParticipant droppedParticipant = findParticipantInGivenState(participants, FinesseParticipant.State.DROPPED);
        FinesseParticipant ctiPort = findQueueParticipant(participants, queueCtiPortsRegex);

        // ctiPort is not tested here because shouldHangupEventsForQueuedCallBeCreated already
        // required it to be non-null.
        if (otherParticipant != null && droppedParticipant != null) {
            if (isInternal(otherParticipant)) {
                CallEvent<FinesseCall> callEvent = createCallEventForInternalParticipant(finesseCallEvent, otherParticipant, droppedParticipant, CallEvent.PSCallStatus.Hangup);

                logger.debug("Hangup {} event for {} and {} has been created for dialog: {}.", callEvent.getDirection(), otherParticipant.getMediaAddress(), droppedParticipant.getMediaAddress(),
                        dialogId);
                callEventsList.add(callEvent);
            }
            if (isInternal(droppedParticipant)) {
                CallEvent<FinesseCall> callEvent = createCallEventForInternalParticipant(finesseCallEvent, droppedParticipant, otherParticipant, CallEvent.PSCallStatus.Hangup);

                logger.debug("Hangup {} event for {} and {} has been created for dialog: {}.", callEvent.getDirection(), droppedParticipant.getMediaAddress(), otherParticipant.getMediaAddress(),
                        dialogId);
                callEventsList.add(callEvent);
            }
            // When the dropped party started the dialog, an extra outbound Hangup is added between
            // it and the CTI port, closing the queue leg as well.
            if (droppedParticipant.getMediaAddress().equals(finesseCallEvent.getFromAddress())) {
                Collection<String> participantsForCall = createParticipantsList(ctiPort, droppedParticipant);
                CallEvent<FinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForCall);
                setOutboundCallParameters(secondCallEvent, ctiPort, droppedParticipant, CallEvent.PSCallStatus.Hangup);
                setCallVariables(secondCallEvent, callVariables);

                logger.debug("Hangup outbound event for {} and {} has been created for dialog: {}.", ctiPort.getMediaAddress(), droppedParticipant.getMediaAddress(), dialogId);
                callEventsList.add(secondCallEvent);
            }
            return callEventsList;
        } else {
            logger.error("Failed to create hangup events for queued call for dialog: {}, because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }
    }

    /**
     * Two-party DELETE where one side is DROPPED and the other ACTIVE; each internal side gets a
     * Hangup event seen from its own position.
     */
    private Collection<PSEvent> createHangupEventsForNonQueuedCall(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant droppedParticipant = findParticipantInGivenState(participants, FinesseParticipant.State.DROPPED);
        FinesseParticipant activeParticipant = findParticipantInGivenState(participants, FinesseParticipant.State.ACTIVE);

        // Both lookups were already confirmed by shouldHangupEventsForNonQueuedCallBeCreated, so
        // the error branch is reached only if participants change in between.
        if (droppedParticipant != null && activeParticipant != null) {
            if (isInternal(droppedParticipant)) {
                CallEvent<FinesseCall> firstCallEvent = createCallEventForInternalParticipant(finesseCallEvent, droppedParticipant, activeParticipant, CallEvent.PSCallStatus.Hangup);

                logger.debug("Hangup {} event for {} and {} has been created for dialog: {}.", firstCallEvent.getDirection(), activeParticipant.getMediaAddress(), droppedParticipant.getMediaAddress(),
                        dialogId);
                callEventsList.add(firstCallEvent);
            }
            if (isInternal(activeParticipant)) {
                CallEvent<FinesseCall> secondCallEvent = createCallEventForInternalParticipant(finesseCallEvent, activeParticipant, droppedParticipant, CallEvent.PSCallStatus.Hangup);

                logger.debug("Hangup {} event for {} and {} has been created for dialog: {}.", secondCallEvent.getDirection(), droppedParticipant.getMediaAddress(), activeParticipant.getMediaAddress(),
                        dialogId);
                callEventsList.add(secondCallEvent);
            }
            return callEventsList;
        } else {
            logger.error("Failed to create hangup events for non-queued call for dialog: {}, because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }
    }

    /**
     * Generic DELETE fallback that always produces two Hangup events when a dropped or wrapped-up
     * agent exists, guessing the other side when it is missing.
     */
    private Collection<PSEvent> createHangupEvents(FinesseCallEvent finesseCallEvent) {
        // Without this agent no event can be anchored, so the method returns empty right away.
        FinesseParticipant firstParticipant = findParticipantAsAgentInDroppedOrWrapUpState(participants);
        FinesseParticipant secondParticipant = findExternalParticipant(participants);

        if (firstParticipant == null) {
            logger.error("Failed to create hangup events for dialog: {}, because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }

        // No external party in a two-party call: the other side is taken as the ACTIVE
        // participant, for example an agent who hung up on another still-connected agent.
        if (secondParticipant == null && participants.size() == 2) {
            secondParticipant = findParticipantInGivenState(participants, FinesseParticipant.State.ACTIVE);
        }

        // Still no other side, or a voicemail call from this agent: the other side is rebuilt from
        // the event addresses, using the opposite end to the one the agent occupies.
        if (secondParticipant == null || (isVoicemail(finesseCallEvent) && isParticipantAsFromAddress(finesseCallEvent, firstParticipant))) {
            FinesseParticipant tempParticipant;

            if (isParticipantAsToAddress(finesseCallEvent, firstParticipant)) {
                tempParticipant = new FinesseParticipant.ParticipantBuilder(finesseCallEvent.getFromAddress()).build();
            } else {
                tempParticipant = new FinesseParticipant.ParticipantBuilder(finesseCallEvent.getToAddress()).build();
            }
            secondParticipant = tempParticipant;
        }

        // Built once for the first event and reassigned below for the second event.
        Collection<String> participantsForCall = createParticipantsList(firstParticipant, secondParticipant);
        FinesseParticipant originatingParticipant = findParticipantAsFromAddress(finesseCallEvent, participants);
        CallEvent<FinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForCall);
        // First set with the from-address participant as the remote side; it is replaced on the
        // next lines when the agent itself is the from address.
        setOutboundCallParameters(firstCallEvent, originatingParticipant, firstParticipant, CallEvent.PSCallStatus.Hangup);
        // Taken directly from the event's from address, whatever findParticipantAsFromAddress
        // returned.
        firstCallEvent.setOriginatingPhoneNumber(finesseCallEvent.getFromAddress());
        setCallVariables(firstCallEvent, callVariables);

        // An agent that placed the call gets its own side first and the second participant as
        // remote, matching the other outbound builders.
        if (isParticipantAsFromAddress(finesseCallEvent, firstParticipant)) {
            setOutboundCallParameters(firstCallEvent, firstParticipant, secondParticipant, CallEvent.PSCallStatus.Hangup);
        }

        logger.debug("Hangup outbound event for {} and {} has been created for dialog: {}.", firstCallEvent.getOriginatingPhoneNumber(), firstCallEvent.getExtension(), dialogId);
        callEventsList.add(firstCallEvent);

        // A second outbound Hangup is always added, keyed on the party that did not start the
        // call: (second, first) when the second participant is not the from address, otherwise
        // (first, second).
        if (!isParticipantAsFromAddress(finesseCallEvent, secondParticipant)) {
            participantsForCall = createParticipantsList(secondParticipant, firstParticipant);
            CallEvent<FinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForCall);
            setOutboundCallParameters(secondCallEvent, secondParticipant, firstParticipant, CallEvent.PSCallStatus.Hangup);
            setCallVariables(secondCallEvent, callVariables);

            logger.debug("Hangup outbound event for {} and {} has been created for dialog: {}.", secondParticipant.getMediaAddress(), firstParticipant.getMediaAddress(), dialogId);
            callEventsList.add(secondCallEvent);
        } else {
            participantsForCall = createParticipantsList(firstParticipant, secondParticipant);
            CallEvent<FinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForCall);
            setOutboundCallParameters(secondCallEvent, firstParticipant, secondParticipant, CallEvent.PSCallStatus.Hangup);
            setCallVariables(secondCallEvent, callVariables);

            logger.debug("Hangup outbound event for {} and {} has been created for dialog: {}.", firstParticipant.getMediaAddress(), secondParticipant.getMediaAddress(), dialogId);
            callEventsList.add(secondCallEvent);
        }
        return callEventsList;
    }

    /**
     * Blind transfer seen on a three-party PUT: the active external target and the initiating
     * from-address agent each get a Hangup, one inbound and one outbound.
     */
    private Collection<PSEvent> createBlindTransferHangupEventsForCallerAndTransferAgent(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant firstParticipant = findActiveTargetExternalWithoutStateCause(finesseCallEvent, participants);
        FinesseParticipant secondParticipant = findFromAddressAgentWithoutStateCauseInGivenState(finesseCallEvent, participants, FinesseParticipant.State.INITIATED);

        if (firstParticipant != null && secondParticipant != null) {
            // First event lists the agent first and uses inbound parameters with the agent as the
            // first argument.
            Collection<String> participantsForFirstCall = createParticipantsList(secondParticipant, firstParticipant);
            CallEvent<FinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);
            setInboundCallParameters(firstCallEvent, secondParticipant, firstParticipant, CallEvent.PSCallStatus.Hangup);
            setCallVariables(firstCallEvent, callVariables);

            logger.debug("Hangup inbound event for {} and {} has been created for dialog: {}.", secondParticipant.getMediaAddress(), firstParticipant.getMediaAddress(), dialogId);
            callEventsList.add(firstCallEvent);

            // Second event reverses the pair and uses outbound parameters, so each side of the
            // transfer gets its own hangup.
            Collection<String> participantsForSecondCall = createParticipantsList(firstParticipant, secondParticipant);
            CallEvent<FinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForSecondCall);
            setOutboundCallParameters(secondCallEvent, firstParticipant, secondParticipant, CallEvent.PSCallStatus.Hangup);
            setCallVariables(secondCallEvent, callVariables);

            logger.debug("Hangup outbound event for {} and {} has been created for dialog: {}.", firstParticipant.getMediaAddress(), secondParticipant.getMediaAddress(), dialogId);
            callEventsList.add(secondCallEvent);

            return callEventsList;
        }

        logger.error("Failed to create blind transfer hangup events for caller and transfer agent for dialog: {}, because of insufficient participants.", dialogId);
        return Collections.emptyList();
    }

    /**
     * Protected builder for two-party PUT/ACTIVE calls where each side is ACTIVE or HELD; the
     * status of each event follows that internal participant's own state.
     */
    protected Collection<PSEvent> createOutboundHeldOrConnectedEvents(FinesseCallEvent finesseCallEvent) {
        List<FinesseParticipant.State> acceptedParticipantStatuses = Arrays.asList(ACTIVE, HELD);
        FinesseParticipant firstParticipant = findParticipantInOneOfStatuses(participants, acceptedParticipantStatuses);
        // The extra argument 1 requests the next match after the first, so the same participant is
        // not returned twice.
        FinesseParticipant secondParticipant = findParticipantInOneOfStatuses(participants, acceptedParticipantStatuses, 1);

        if (firstParticipant != null && secondParticipant != null) {
            if (isInternal(firstParticipant)) {
                // The three-argument overload derives the status from the participant's state
                // instead of a fixed status.
                CallEvent<FinesseCall> firstCallEvent = createCallEventForInternalParticipant(finesseCallEvent, firstParticipant, secondParticipant);

                logger.debug("{} {} event for {} and {} has been created for dialog: {}.", firstCallEvent.getStatus(), firstCallEvent.getDirection(), secondParticipant.getMediaAddress(),
                        firstParticipant.getMediaAddress(), dialogId);
                callEventsList.add(firstCallEvent);
            }
            if (isInternal(secondParticipant)) {
                CallEvent<FinesseCall> secondCallEvent = createCallEventForInternalParticipant(finesseCallEvent, secondParticipant, firstParticipant);

                logger.debug("{} {} event for {} and {} has been created for dialog: {}.", secondCallEvent.getStatus(), secondCallEvent.getDirection(), firstParticipant.getMediaAddress(),
                        secondParticipant.getMediaAddress(), dialogId);
                callEventsList.add(secondCallEvent);
            }
            return callEventsList;
        } else {
            logger.error("Failed to create outbound held or connected events for dialog: {}, because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }
    }

    /**
     * Relies on shouldCreateEventsForRejectingInternalCall having found both agents; the
     * participants argument shadows the field but is the same collection in the shown call.
     */
    private Collection<PSEvent> createEventsForRejectingInternalCall(Collection<FinesseParticipant> participants) {
        FinesseParticipant droppedAgent = findAgentInGivenState(participants, FinesseParticipant.State.DROPPED);
        FinesseParticipant initiatedAgent = findAgentInGivenState(participants, FinesseParticipant.State.INITIATED);
        // Dropped agent is listed first, and outbound parameters below receive the dropped agent
        // as the first argument.
        Collection<String> participantsForCall = createParticipantsList(droppedAgent, initiatedAgent);
        CallEvent<FinesseCall> callEvent = new CallEvent<>(finesseCall, participantsForCall);
        setOutboundCallParameters(callEvent, droppedAgent, initiatedAgent, CallEvent.PSCallStatus.Hangup);
        setCallVariables(callEvent, callVariables);

        logger.debug("Hangup outbound event for {} and {} has been created for dialog: {}.", initiatedAgent.getMediaAddress(), droppedAgent.getMediaAddress(), dialogId);
        callEventsList.add(callEvent);
        return callEventsList;
    }

    /**
     * Condition for a single agent that has just dialled out: PUT, call state INITIATED, agent
     * INITIATED, and a target that is not a CTI route point.
     */
    private boolean shouldCreateOutboundRingingEvent(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant agent = findAgentInGivenState(participants, FinesseParticipant.State.INITIATED);
        // The route point exclusion sends calls into a queue elsewhere. The size test repeats the
        // caller's check, so the predicate also holds when used alone.
        boolean shouldCreateOutboundRingingEvent = agent != null &&
                isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.PUT) &&
                isEventWithCallState(finesseCallEvent, FinesseCallEvent.CallState.INITIATED) &&
                !Pattern.matches(queueCtiRoutePointRegex, finesseCallEvent.getToAddress()) &&
                participants.size() == 1;

        logger.debug("Checking if outbound ringing event should be created for dialog: {} - {}.", dialogId, shouldCreateOutboundRingingEvent);
        return shouldCreateOutboundRingingEvent;
    }

    /**
     * Single-agent DELETE with call state still INITIATED: the outbound attempt ended before
     * anyone else joined.
     */
    private boolean shouldCreateOutboundHangupEvent(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant agent = findAgentInGivenState(participants, FinesseParticipant.State.DROPPED);
        boolean shouldCreateOutboundHangupEvent = agent != null &&
                isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.DELETE) &&
                isEventWithCallState(finesseCallEvent, FinesseCallEvent.CallState.INITIATED) &&
                participants.size() == 1;

        logger.debug("Checking if outbound hangup event should be created for dialog: {} - {}.", dialogId, shouldCreateOutboundHangupEvent);
        return shouldCreateOutboundHangupEvent;
    }

    /**
     * POST carrying both an INITIATED and an ALERTING participant; with exactly three participants
     * the queue port must also be ACTIVE.
     */
    private boolean shouldCreateRingingEvents(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant source = findParticipantInGivenState(participants, FinesseParticipant.State.INITIATED);
        FinesseParticipant target = findParticipantInGivenState(participants, FinesseParticipant.State.ALERTING);
        boolean shouldCreateRingingEvents = source != null && target != null && isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.POST) && participants.size() >= 2;

        // Three participants are allowed only when the third is the CTI port and ACTIVE, for
        // example agent INITIATED, target ALERTING and port ACTIVE. Other sizes of two or more
        // need no port check.
        if (participants.size() == 3) {
            FinesseParticipant ctiPort = findQueueParticipant(participants, queueCtiPortsRegex);
            shouldCreateRingingEvents &= ctiPort != null && isParticipantInGivenStatus(ctiPort, FinesseParticipant.State.ACTIVE);
        }

        logger.debug("Checking if ringing events should be created for dialog: {} - {}.", dialogId, shouldCreateRingingEvents);
        return shouldCreateRingingEvents;
    }

    /**
     * Shared check behind the three CTI port predicates. It requires exactly two participants: an
     * agent in agentState that is the from address and a queue port in ctiPortState, with the
     * toAddress matching the route point regex.
     */
    private boolean shouldCreateEventWithCtiPort(FinesseCallEvent finesseCallEvent, FinesseParticipant.State agentState, FinesseParticipant.State ctiPortState, FinesseCallEvent.CallState callState) {
        FinesseParticipant agent = findAgentInGivenState(participants, agentState);
        FinesseParticipant ctiPort = findQueueParticipant(participants, queueCtiPortsRegex);
        boolean shouldCreateEventWithCtiPort = agent != null && ctiPort != null && isEventWithCallState(finesseCallEvent, callState) &&
                participants.size() == 2 &&
                isParticipantInGivenStatus(ctiPort, ctiPortState) &&
                isParticipantAsFromAddress(finesseCallEvent, agent) &&
                Pattern.matches(queueCtiRoutePointRegex, finesseCallEvent.getToAddress());

        logger.debug("Checking if event with CTI port should be created for dialog: {} - {}.", dialogId, shouldCreateEventWithCtiPort);
        return shouldCreateEventWithCtiPort;
    }

    /**
     * Ringing toward a queue: agent INITIATED, port ALERTING, call state ALERTING and a PUT
     * update.
     */
    private boolean shouldCreateRingingEventWithCtiPort(FinesseCallEvent finesseCallEvent) {
        boolean shouldCreateRingingEventWithCtiPort = shouldCreateEventWithCtiPort(finesseCallEvent, FinesseParticipant.State.INITIATED, FinesseParticipant.State.ALERTING,
                FinesseCallEvent.CallState.ALERTING) && isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.PUT);

        logger.debug("Checking if ringing event with CTI port should be created for dialog: {} - {}.", dialogId, shouldCreateRingingEventWithCtiPort);
        return shouldCreateRingingEventWithCtiPort;
    }

    /**
     * Connected to a queue: agent and port both ACTIVE, call state ACTIVE, PUT.
     */
    private boolean shouldCreateConnectedEventWithCtiPort(FinesseCallEvent finesseCallEvent) {
        boolean shouldCreateConnectedEventWithCtiPort = shouldCreateEventWithCtiPort(finesseCallEvent, FinesseParticipant.State.ACTIVE, FinesseParticipant.State.ACTIVE, FinesseCallEvent.CallState.ACTIVE) &&
                isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.PUT);

        logger.debug("Checking if connected event with CTI port should be created for dialog: {} - {}.", dialogId, shouldCreateConnectedEventWithCtiPort);
        return shouldCreateConnectedEventWithCtiPort;
    }

    /**
     * Agent left while the port stayed ACTIVE: agent DROPPED, call state ACTIVE, REST method
     * DELETE.
     */
    private boolean shouldCreateHangupEventWithCtiPort(FinesseCallEvent finesseCallEvent) {
        boolean shouldCreateHangupEventWithCtiPort = shouldCreateEventWithCtiPort(finesseCallEvent, FinesseParticipant.State.DROPPED, FinesseParticipant.State.ACTIVE, FinesseCallEvent.CallState.ACTIVE) &&
                isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.DELETE);

        logger.debug("Checking if hangup event with CTI port should be created for dialog: {} - {}.", dialogId, shouldCreateHangupEventWithCtiPort);
        return shouldCreateHangupEventWithCtiPort;
    }

    /**
     * Two-party PUT/ACTIVE where an internal ACTIVE agent is the from address and the external
     * party is the to address. The count comes from the event's own participants, not the passed
     * collection.
     */
    private boolean shouldOutboundConnectedEventWithExternalBeCreated(FinesseCallEvent finesseCallEvent, Collection<FinesseParticipant> participants) {
        FinesseParticipant callerAgent = findAgentInGivenState(participants, FinesseParticipant.State.ACTIVE);
        FinesseParticipant targetExternal = findExternalParticipant(participants);
        // The REST method and call state tests repeat the branch condition in getCallEvents, so
        // the predicate also holds when used alone.
        boolean shouldOutboundConnectedEventWithExternalBeCreated = callerAgent != null && targetExternal != null &&
                isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.PUT) &&
                isEventWithCallState(finesseCallEvent, FinesseCallEvent.CallState.ACTIVE) &&
                finesseCallEvent.getParticipants().size() == 2 &&
                isInternal(callerAgent) &&
                isParticipantAsFromAddress(finesseCallEvent, callerAgent) &&
                isParticipantAsToAddress(finesseCallEvent, targetExternal);

        logger.debug("Checking if outbound connected event with external should be created for dialog: {} - {}.", dialogId, shouldOutboundConnectedEventWithExternalBeCreated);
        return shouldOutboundConnectedEventWithExternalBeCreated;
    }

    /**
     * Detects a PUT/ACTIVE update in a three-party call where the DNIS target is internal, DROPPED
     * and has state cause "OTHER"; such events produce no call events.
     */
    private boolean shouldIgnoreFalseActiveEventWithQueue(FinesseCallEvent finesseCallEvent, Collection<FinesseParticipant> participants) {
        FinesseParticipant caller = findParticipantAsFromAddress(finesseCallEvent, participants);
        FinesseParticipant queue = findQueueParticipant(participants, queueCtiPortsRegex);
        FinesseParticipant target = findParticipantAsDNIS(finesseCallEvent, participants);
        // All three lookups (from address, queue port, DNIS target) must succeed before the state
        // and cause of the target are checked.
        boolean shouldIgnoreFalseActiveEventWithQueue =
                caller != null && queue != null && target != null &&
                        finesseCallEvent.getParticipants().size() == 3 &&
                        isInternal(target) && isParticipantInGivenStatus(target, FinesseParticipant.State.DROPPED) &&
                        doesParticipantHaveGivenStateCause(target, "OTHER");

        logger.debug("Checking if event is false active event with queue and should be ignored for dialog: {} - {}.", dialogId, shouldIgnoreFalseActiveEventWithQueue);
        return shouldIgnoreFalseActiveEventWithQueue;
    }

    /**
     * All participants ACTIVE, a PUT with call state ACTIVE, no secondary id and at least two
     * participants; calls to a route point also need a CTI port present.
     */
    private boolean shouldCreateOutboundConnectedEvWithCtiPort(FinesseCallEvent finesseCallEvent) {
        // The empty secondaryId test uses StringUtils.isEmpty, so both null and an empty string
        // count as absent.
        boolean shouldCreateOutboundConnectedEvWithCtiPort = areAllParticipantsInActiveState(finesseCallEvent) &&
                isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.PUT) &&
                isEventWithCallState(finesseCallEvent, FinesseCallEvent.CallState.ACTIVE) &&
                StringUtils.isEmpty(finesseCallEvent.getSecondaryId()) &&
                finesseCallEvent.getParticipants().size() >= 2;

        // The port requirement is added only for route point targets, so direct agent-to-agent
        // calls pass without a queue participant.
        if (Pattern.matches(queueCtiRoutePointRegex, finesseCallEvent.getToAddress())) {
            FinesseParticipant ctiPort = findQueueParticipant(participants, queueCtiPortsRegex);
            shouldCreateOutboundConnectedEvWithCtiPort &= (ctiPort != null);
        }

        logger.debug("Checking if outbound connected event with CTI port should be created for dialog: {} - {}.", dialogId, shouldCreateOutboundConnectedEvWithCtiPort);
        return shouldCreateOutboundConnectedEvWithCtiPort;
    }

    /**
     * Queued DELETE: exactly three participants including a non-internal queue port, one DROPPED
     * party and another non-queue party that is not DROPPED.
     */
    private boolean shouldHangupEventsForQueuedCallBeCreated(Collection<FinesseParticipant> participants) {
        FinesseParticipant otherParticipant = findParticipantOtherThanQueueAndNotInGivenState(participants, queueCtiPortsRegex, FinesseParticipant.State.DROPPED);
        FinesseParticipant droppedParticipant = findParticipantInGivenState(participants, FinesseParticipant.State.DROPPED);
        FinesseParticipant ctiPort = findQueueParticipant(participants, queueCtiPortsRegex);
        boolean shouldHangupEventsForQueuedCallBeCreated = otherParticipant != null && droppedParticipant != null && ctiPort != null && participants.size() == 3 &&
                !isInternal(ctiPort);

        logger.debug("Checking if hangup events for queued call should be created for dialog: {} - {}.", dialogId, shouldHangupEventsForQueuedCallBeCreated);
        return shouldHangupEventsForQueuedCallBeCreated;
    }

    /**
     * Plain two-party DELETE with one DROPPED and one ACTIVE participant and no queue involvement
     * required.
     */
    private boolean shouldHangupEventsForNonQueuedCallBeCreated(Collection<FinesseParticipant> participants) {
        FinesseParticipant firstParticipant = findParticipantInGivenState(participants, FinesseParticipant.State.DROPPED);
        FinesseParticipant secondParticipant = findParticipantInGivenState(participants, FinesseParticipant.State.ACTIVE);
        boolean shouldHangupEventsForNonQueuedCallBeCreated = firstParticipant != null && secondParticipant != null && participants.size() == 2;

        logger.debug("Checking if hangup events for non-queued call should be created for dialog: {} - {}.", dialogId, shouldHangupEventsForNonQueuedCallBeCreated);
        return shouldHangupEventsForNonQueuedCallBeCreated;
    }

    /**
     * Blind transfer state: three participants in the event, an active external target, the
     * from-address agent INITIATED and a third agent ALERTING, where the three lookups skip
     * participants that carry a state cause.
     */
    private boolean shouldCreateBlindTransferHangupEventsForCallerAndTransferAgent(FinesseCallEvent finesseCallEvent, Collection<FinesseParticipant> participants) {
        FinesseParticipant firstParticipant = findActiveTargetExternalWithoutStateCause(finesseCallEvent, participants);
        FinesseParticipant secondParticipant = findFromAddressAgentWithoutStateCauseInGivenState(finesseCallEvent, participants, FinesseParticipant.State.INITIATED);
        FinesseParticipant thirdParticipant = findThirdAgentWithoutStateCauseInGivenState(finesseCallEvent, participants, FinesseParticipant.State.ALERTING);
        // The ALERTING third agent is only checked for presence; the builder uses just the first
        // two participants.
        boolean isEventBlindTransferWithThreeParticipants = isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.PUT) &&
                finesseCallEvent.getParticipants().size() == 3 &&
                firstParticipant != null && secondParticipant != null && thirdParticipant != null;

        logger.debug("Checking if blind transfer hangup events for caller and transfer agent should be created for dialog: {} - {}.", dialogId, isEventBlindTransferWithThreeParticipants);
        return isEventBlindTransferWithThreeParticipants;
    }

    /**
     * Gate for the extra Hangup in createOutboundConnectedEvWithCtiPort. The agent is the from
     * address and ACTIVE with an ACTIVE external party that is not the to address. The call has no
     * DNIS and does not target a route point.
     */
    private boolean shouldHangupCallWithExternalWhenCallHasBeenRejected(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant agent = findAgentInGivenState(participants, FinesseParticipant.State.ACTIVE);
        FinesseParticipant voiceMail = findExternalParticipant(participants);
        // Requiring the external party not to be the to address separates this case from a normal
        // connect to the dialled external number.
        boolean shouldHangupCallWithExternalWhenCallHasBeenRejected = agent != null && voiceMail != null &&
                participants.size() == 2 &&
                isEventWithRestMethodAndCallState(finesseCallEvent, FinesseEvent.Method.PUT, FinesseCallEvent.CallState.ACTIVE) &&
                isParticipantAsFromAddress(finesseCallEvent, agent) &&
                !isParticipantAsToAddress(finesseCallEvent, voiceMail) &&
                isParticipantInGivenStatus(voiceMail, FinesseParticipant.State.ACTIVE) &&
                StringUtils.isEmpty(finesseCallEvent.getMediaProperties().getDNIS()) &&
                !Pattern.matches(queueCtiRoutePointRegex, finesseCallEvent.getToAddress());

        logger.debug("Checking if call with external has been hanged up and hangup event should be created for dialog: {} - {}.", dialogId, shouldHangupCallWithExternalWhenCallHasBeenRejected);
        return shouldHangupCallWithExternalWhenCallHasBeenRejected;
    }

    /**
     * Two participants, each ACTIVE or HELD, on an event whose call state is ACTIVE; the REST
     * method is not checked here because the calling branch already demands PUT.
     */
    private boolean shouldCreateOutboundHeldOrConnectedEv(FinesseCallEvent finesseCallEvent) {
        List<FinesseParticipant.State> acceptedParticipantStatuses = Arrays.asList(ACTIVE, HELD);
        FinesseParticipant firstParticipant = findParticipantInOneOfStatuses(participants, acceptedParticipantStatuses);
        FinesseParticipant secondParticipant = findParticipantInOneOfStatuses(participants, acceptedParticipantStatuses, 1);
        boolean shouldCreateConsultHeldOrConnectedEvents = firstParticipant != null && secondParticipant != null &&
                participants.size() == 2 &&
                isEventWithCallState(finesseCallEvent, FinesseCallEvent.CallState.ACTIVE);

        logger.debug("Checking if outbound held or connected events should be created for dialog: {} - {}.", dialogId, shouldCreateConsultHeldOrConnectedEvents);
        return shouldCreateConsultHeldOrConnectedEvents;
    }

    /**
     * Needs a DROPPED and an INITIATED agent, all participants internal and a participant count
     * other than two; single-participant events never get here because getCallEvents returns
     * earlier for them.
     */
    private boolean shouldCreateEventsForRejectingInternalCall(Collection<FinesseParticipant> participants) {
        FinesseParticipant droppedAgent = findAgentInGivenState(participants, FinesseParticipant.State.DROPPED);
        FinesseParticipant initiatedAgent = findAgentInGivenState(participants, FinesseParticipant.State.INITIATED);
        // areAllParticipantsInternal is given finesseCall, so it checks the call's participants,
        // which may differ from the passed collection after removeIf edits.
        boolean shouldCreateEventsForRejectingInternalCall = droppedAgent != null && initiatedAgent != null &&
                areAllParticipantsInternal(finesseCall) && participants.size() != 2;

        logger.debug("Checking if events for rejecting internal call should be created for dialog: {} - {}.", dialogId, shouldCreateEventsForRejectingInternalCall);
        return shouldCreateEventsForRejectingInternalCall;
    }

    /**
     * Builds one event from the internal participant's point of view, listing that participant
     * first.
     */
    private CallEvent<FinesseCall> createCallEventForInternalParticipant(FinesseCallEvent finesseCallEvent, FinesseParticipant internal, FinesseParticipant secondParticipant,
                                                                         CallEvent.PSCallStatus callStatus) {
        Collection<String> participantsForCall = createParticipantsList(internal, secondParticipant);
        CallEvent<FinesseCall> callEvent = new CallEvent<>(finesseCall, participantsForCall);

        // Direction follows who started the call: outbound when the internal participant is the
        // event's from address, inbound otherwise. The remote party is always passed first.
        if (isParticipantAsFromAddress(finesseCallEvent, internal)) {
            setOutboundCallParameters(callEvent, secondParticipant, internal, callStatus);
        } else {
            setInboundCallParameters(callEvent, secondParticipant, internal, callStatus);
        }

        setCallVariables(callEvent, callVariables);
        return callEvent;
    }

    /**
     * Overload for callers without a fixed status, such as held/connected events, where each
     * side's own state sets the status.
     */
    protected CallEvent<FinesseCall> createCallEventForInternalParticipant(FinesseCallEvent finesseCallEvent, FinesseParticipant internal, FinesseParticipant secondParticipant) {
        // The status comes from the internal participant's state, so a call with one HELD and one
        // ACTIVE internal side can yield events with different statuses.
        CallEvent.PSCallStatus callStatus = parseParticipantStatus(internal);
        return createCallEventForInternalParticipant(finesseCallEvent, internal, secondParticipant, callStatus);
    }
}
