/*
 * Turns one Finesse dialog event and its participant collection into platform call events for
 * consult scenarios: ringing, connected, held, hangup and endpoint-changed events. getCallEvents
 * stores the event's call wrapper, dialog id, call variables and participants in instance fields.
 * It then evaluates predicate methods in a fixed order, branching on the REST method (POST only
 * for consult ringing, then PUT or DELETE), and hands off to the first builder whose predicate
 * holds. Builders read those fields, append CallEvents to the shared callEventsList and return it,
 * or return an empty list when a required participant is missing. The fields are overwritten at
 * the start of each getCallEvents call, so predicates and builders depend on that call having run
 * first.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.consult;

import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.psevents.EndpointChangedEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseConsultEvHandlerData;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.CiscoFinesseAdapter;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallVariable;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseEvent.Method;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseMediaProperties.CallType;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant.State;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseCallEventUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract but declares no abstract methods; its protected and public builders let a subclass
 * reuse or override single steps while getCallEvents keeps the dispatch order. Calls on one
 * instance rely on running one at a time, since each call replaces the fields the builders read.
 */
public abstract class FinesseConsultEvHandlerBase {
    private static final Logger logger = LoggerFactory.getLogger(FinesseConsultEvHandlerBase.class);

    /**
     * Result buffer, replaced by a fresh ArrayList at the start of every getCallEvents call.
     * Builders append to it in emission order and return this same list, while failure paths
     * return Collections.emptyList() instead, which is immutable.
     */
    protected Collection<PSEvent> callEventsList;

    /**
     * Shared by every CallEvent built during one dispatch, so all events returned from one call
     * refer to the same FinesseCall instance.
     */
    protected FinesseCall finesseCall;
    /**
     * Used only in log messages within this class.
     */
    protected String dialogId;
    /**
     * Holds the caller's collection by reference, not a copy: removeUnnecessaryParticipants
     * removes entries from it, so on the default connected path the collection passed to
     * getCallEvents is changed and must support removeIf.
     */
    protected Collection<FinesseParticipant> participants;
    /**
     * Copied onto every built CallEvent through setCallVariables.
     */
    protected Collection<FinesseCallVariable> callVariables;
    /**
     * Used directly with Pattern.matches, which needs the whole media address to match rather than
     * a substring, to exclude CTI ports from default connected events, and passed to
     * findQueueParticipant to locate the CTI port participant.
     */
    protected final String queueCtiPortsRegex;
    /**
     * Whole-string pattern checked against the event's to address in the CTI port predicates, its
     * from address in the queued consult predicate, and the first consult target stored in the
     * adapter's consultCallData.
     */
    protected final String queueCtiRoutePointRegex;
    /**
     * Used only by the translated-dialed-number skip filter, through the two finder calls there.
     */
    protected final String translatedDialedNumberRegex;

    /**
     * Reads the three patterns once; they are kept as strings, so each Pattern.matches call
     * compiles its pattern again.
     */
    public FinesseConsultEvHandlerBase(FinesseConsultEvHandlerData consultEvHandlerData) {
        this.queueCtiPortsRegex = consultEvHandlerData.getQueueCtiPortsRegex();
        this.queueCtiRoutePointRegex = consultEvHandlerData.getQueueCtiRoutePointRegex();
        this.translatedDialedNumberRegex = consultEvHandlerData.getTranslatedDialedNumberRegex();
    }

    /**
     * Entry point. The first predicate that holds picks the builder, so moving a branch changes
     * which events a dialog produces: a PUT with two active participants, a CTI port participant
     * and a to address matching the route point pattern reaches the CTI port builder even when it
     * would also satisfy the non-queued consult predicate further down.
     */
    public Collection<? extends PSEvent> getCallEvents(
            FinesseCallEvent finesseCallEvent,
            Collection<FinesseParticipant> participants) {

        // Every field is reset here before any predicate runs; predicates without a participants
        // argument read these fields, so these assignments must stay ahead of the first check.
        this.callEventsList = new ArrayList<>();
        this.finesseCall = new FinesseCall(finesseCallEvent);
        this.dialogId = finesseCallEvent.getId();
        // getMediaProperties() is dereferenced here before any dispatch, so it must be non-null
        // for every event given to this handler.
        this.callVariables = finesseCallEvent.getMediaProperties().getCallVariables();
        this.participants = participants;

        // Checked before the REST method branch, but the predicate itself requires POST; a POST
        // that fails it falls through to the final else and yields an empty list.
        if (shouldCreateConsultRingingEvents(finesseCallEvent, participants)) {
            logger.debug("Creating consult ringing events for dialog: {}.", dialogId);
            return createConsultCallRingingEvents();
        }

        if (FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, Method.PUT)) {
            // Skip filters run before any builder: a PUT matching one of these shapes returns
            // nothing even if a later predicate would also accept it.
            if (isConsultEvWithOnePartAndShouldBeSkipped(finesseCallEvent, participants)
                    || isNonQueuedConsultEvWithTwoPartsAndShouldBeSkipped(finesseCallEvent, participants)
                    || isEvWithTranslatedDialedNumberAndShouldBeSkipped(finesseCallEvent)) {
                logger.debug("Ignoring this event for dialog: {}.", dialogId);
                return Collections.emptyList();
            }

            // Both CTI port predicates share one builder, which derives the status from the
            // caller's participant state, so ringing and connected are told apart there rather
            // than here.
            if (shouldCreateConsultRingingEvWithCtiPort(finesseCallEvent)
                    || shouldCreateConsultConnectedEvWithCtiPort(finesseCallEvent)) {
                logger.debug("Creating consult event with CTI port for dialog: {}.", dialogId);
                return createConsultEvWithCtiPort(finesseCallEvent);
            } else if (shouldCreateNonQueuedConsultCallConnectedEv(finesseCallEvent, participants)) {
                logger.debug("Creating non-queued consult connected events for dialog: {}.", dialogId);
                return createNonQueuedConsultCallConnectedEvents(finesseCallEvent);
            } else if (shouldCreateQueuedConsultCallConnectedEv(finesseCallEvent, participants)) {
                logger.debug("Creating queued consult connected events for dialog: {}.", dialogId);
                return createQueuedConsultCallConnectedEvents(finesseCallEvent);
            } else if (shouldCreateHangupEventWithCtiPort(finesseCallEvent, participants)) {
                logger.debug("Creating hangup event with CTI port for dialog: {}.", dialogId);
                return createHangupEventWithCtiPort(finesseCallEvent);
            } else if (isWrapupAfterACDCall(finesseCallEvent, participants)) {
                logger.debug("Creating consult hangup events for dialog: {}.", dialogId);
                return createConsultHangupEvents(finesseCallEvent);
            } else if (shouldCreateConsultHeldOrConnectedEvents(finesseCallEvent)) {
                logger.debug("Creating consult held or connected events for dialog: {}.", dialogId);
                return createConsultHeldOrConnectedEvents(finesseCallEvent);
            } else {
                // Fallback for any PUT not matched above; it can still return an empty list when
                // fewer than two ACTIVE non-CTI-port participants remain.
                logger.debug("Creating default connected events for dialog: {}.", dialogId);
                return createDefaultConnectedEvents(finesseCallEvent);
            }
        } else if (FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, Method.DELETE)) {
            // The queued case needs three participants and the non-queued hangup case exactly two,
            // so at most one of these two predicates can hold for a given DELETE.
            if (shouldEventsForQueuedCallBeCreated(finesseCallEvent, participants)) {
                logger.debug("Creating events for queued call for dialog: {}.", dialogId);
                return createEventsForQueuedCall(finesseCallEvent);
            } else if (shouldHangupEventsForNonQueuedCallBeCreated(participants)) {
                logger.debug("Creating hangup events for non-queued call for dialog {}.", dialogId);
                return createHangupEventsForNonQueuedCall(finesseCallEvent);
            } else {
                // Reached by any DELETE matching neither shape, for example a single remaining
                // agent in DROPPED or WRAP_UP; the builder then synthesizes the missing
                // counterparty from the dialog addresses.
                logger.debug("Creating consult hangup events for dialog: {}.", dialogId);
                return createConsultHangupEvents(finesseCallEvent);
            }
        } else {
            // Any REST method other than PUT or DELETE ends here, including a POST that did not
            // qualify as consult ringing.
            logger.debug("Events have not been created as no supported conditions have been met for dialog: {}.", dialogId);
            return Collections.emptyList();
        }
    }

    /**
     * Emits up to two Ringing events for an INITIATED and an ALERTING participant: an inbound one
     * when the alerting side is internal, then an outbound one when the initiating side is
     * internal. External sides get no event of their own, so the result can hold zero, one or two
     * entries.
     */
    protected Collection<PSEvent> createConsultCallRingingEvents() {
        FinesseParticipant caller = FinesseParticipantUtils.findParticipantInGivenState(participants, FinesseParticipant.State.INITIATED);
        FinesseParticipant called = FinesseParticipantUtils.findParticipantInGivenState(participants, FinesseParticipant.State.ALERTING);

        // The dispatcher's predicate already required both states, so this guard only matters when
        // the method is reached another way, such as a subclass calling it directly.
        if (caller == null || called == null) {
            logger.error("Failed to create consult ringing events for dialog: {}, because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }

        if (FinesseParticipantUtils.isInternal(called)) {
            Collection<String> participantsForFirstCall = FinesseParticipantUtils.createParticipantsList(caller, called);
            CallEvent<FinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);

            FinesseHandlerUtils.setInboundCallParameters(firstCallEvent, caller, called, CallEvent.PSCallStatus.Ringing);
            FinesseHandlerUtils.setCallVariables(firstCallEvent, callVariables);
            logger.debug("Inbound ringing event for {} and {} has been created for dialog: {}.", caller.getMediaAddress(), called.getMediaAddress(), dialogId);
            callEventsList.add(firstCallEvent);
        }

        // Static map on the adapter, looked up by the caller's media address; a non-null entry
        // means consult data was stored for this caller, and its keys are read below as the
        // consult target.
        Map<String, Collection<FinesseParticipant>> conferenceParticipants = CiscoFinesseAdapter.consultCallData.get(caller.getMediaAddress());

        // With a third participant and a stored target fully matching the route point pattern, the
        // method returns with at most the inbound event and no outbound ringing for the caller.
        if (participants.size() == 3 && conferenceParticipants != null) {
            // Takes whichever key the map's iteration yields first; with several keys, the choice
            // follows the map implementation's order.
            String consultCallTarget = conferenceParticipants.keySet().stream().findFirst().orElse("");

            if (Pattern.matches(queueCtiRoutePointRegex, consultCallTarget)) {
                logger.debug("Consult call have been created with: {} as caller and {} (CTI port) as called - ignoring ringing outbound event for dialog: {}.",
                        caller.getMediaAddress(), called.getMediaAddress(), dialogId);
                return callEventsList;
            }
        }

        // Outbound ringing for the initiating side; the arguments are swapped relative to the
        // inbound event above, with the called participant passed first.
        if (FinesseParticipantUtils.isInternal(caller)) {
            Collection<String> participantsForSecondCall = FinesseParticipantUtils.createParticipantsList(called, caller);
            CallEvent<FinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForSecondCall);

            FinesseHandlerUtils.setOutboundCallParameters(secondCallEvent, called, caller, CallEvent.PSCallStatus.Ringing);
            FinesseHandlerUtils.setCallVariables(secondCallEvent, callVariables);
            logger.debug("Outbound ringing event for {} and {} has been created for dialog: {}.", called.getMediaAddress(), caller.getMediaAddress(), dialogId);
            callEventsList.add(secondCallEvent);
        }

        return callEventsList;
    }

    /**
     * Builds a single event for the from-address caller against the CTI port participant; the port
     * itself gets no event. The three-argument overload parses the status from the caller's
     * participant state, so this one method serves both the ringing case (caller INITIATED, port
     * ALERTING) and the connected case (all ACTIVE) chosen at the dispatcher.
     */
    protected Collection<PSEvent> createConsultEvWithCtiPort(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant caller = FinesseParticipantUtils.findParticipantAsFromAddress(finesseCallEvent, participants);
        FinesseParticipant ctiPort = FinesseParticipantUtils.findQueueParticipant(participants, queueCtiPortsRegex);

        if (caller == null || ctiPort == null) {
            logger.error("Failed to create consult event with CTI port for dialog: {}, because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }

        // The caller was located by the from address, so the from-address check inside
        // createCallEventForInternalParticipant takes its outbound branch.
        CallEvent<FinesseCall> firstCallEvent = createCallEventForInternalParticipant(finesseCallEvent, caller, ctiPort);

        logger.debug("{} {} event for {} and {} has been created for dialog: {}.", firstCallEvent.getStatus(), firstCallEvent.getDirection(),
                ctiPort.getMediaAddress(), caller.getMediaAddress(), dialogId);
        callEventsList.add(firstCallEvent);

        return callEventsList;
    }

    /**
     * Builder for a consult routed through a queue, with three active participants. The queue is
     * not looked up among the participants; it is a bare participant built from the event's to
     * address. Emits an EndpointChangedEvent (first agent, queue, second agent) followed by an
     * inbound Connected event and its mirrored outbound event, both tagged Consult.
     */
    public Collection<PSEvent> createQueuedConsultCallConnectedEvents(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant queue = new FinesseParticipant.ParticipantBuilder(finesseCallEvent.getToAddress()).build();

        FinesseParticipant firstAgent = FinesseParticipantUtils.findParticipantAsFromAddress(finesseCallEvent, participants);
        FinesseParticipant secondAgent = FinesseParticipantUtils.findParticipantAsAgentOtherThanFromAddress(finesseCallEvent, participants);

        // Only the two agents are checked; the queue participant is freshly built from the to
        // address and is therefore never null.
        if (firstAgent == null || secondAgent == null) {
            logger.error("Failed to create queued consult connected events for dialog: {}, because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }

        // Added first, so the returned list starts with the endpoint change and then holds the two
        // Connected events.
        EndpointChangedEvent endpointChangedEvent
                = new EndpointChangedEvent(firstAgent.getMediaAddress(), queue.getMediaAddress(), secondAgent.getMediaAddress());
        callEventsList.add(endpointChangedEvent);
        logger.debug("Endpoint changed event has been created for dialog: {} - [first agent: {}, queue: {}, second agent: {}.]",
                dialogId, firstAgent.getMediaAddress(), queue.getMediaAddress(), secondAgent.getMediaAddress());

        Collection<String> participantsForFirstCall = FinesseParticipantUtils.createParticipantsList(firstAgent, secondAgent);
        CallEvent<FinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);

        FinesseHandlerUtils.setInboundCallParameters(firstCallEvent, firstAgent, secondAgent, CallEvent.PSCallStatus.Connected, CallTag.Consult);
        FinesseHandlerUtils.setCallVariables(firstCallEvent, callVariables);
        logger.debug("Consult connected inbound event for {} and {} has been created for dialog: {}.",
                firstAgent.getMediaAddress(), secondAgent.getMediaAddress(), dialogId);
        callEventsList.add(firstCallEvent);

        Collection<String> participantsForSecondCall = FinesseParticipantUtils.createParticipantsList(secondAgent, firstAgent);
        CallEvent<FinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForSecondCall);

        FinesseHandlerUtils.setOutboundCallParameters(secondCallEvent, secondAgent, firstAgent, CallEvent.PSCallStatus.Connected, CallTag.Consult);
        FinesseHandlerUtils.setCallVariables(secondCallEvent, callVariables);
        logger.debug("Consult connected outbound event for {} and {} has been created for dialog: {}.",
                secondAgent.getMediaAddress(), firstAgent.getMediaAddress(), dialogId);
        callEventsList.add(secondCallEvent);

        return callEventsList;
    }

    /**
     * Single Hangup event between the from-address caller and the CTI port, with the port passed
     * as the remote party and an explicitly null CallTag. The DNIS target that the predicate
     * required to be ACTIVE gets no event here.
     */
    private Collection<PSEvent> createHangupEventWithCtiPort(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant caller = FinesseParticipantUtils.findParticipantAsFromAddress(finesseCallEvent, participants);
        FinesseParticipant ctiPort = FinesseParticipantUtils.findQueueParticipant(participants, queueCtiPortsRegex);

        if (caller == null || ctiPort == null) {
            logger.error("Failed to create hangup event with CTI port for dialog: {}, because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }

        Collection<String> participantsForCall = FinesseParticipantUtils.createParticipantsList(ctiPort, caller);
        CallEvent<FinesseCall> callEvent = new CallEvent<>(finesseCall, participantsForCall);

        FinesseHandlerUtils.setOutboundCallParameters(callEvent, ctiPort, caller, CallEvent.PSCallStatus.Hangup, null);
        FinesseHandlerUtils.setCallVariables(callEvent, callVariables);
        logger.debug("Hangup {} event for {} and {} has been created for dialog: {}.", callEvent.getDirection(), ctiPort.getMediaAddress(), caller.getMediaAddress(), dialogId);
        callEventsList.add(callEvent);

        return callEventsList;
    }

    /**
     * Direct consult between two agents: the from-address and to-address participants get a
     * mirrored pair of Consult-tagged Connected events. Unlike the queued variant, there is no
     * EndpointChangedEvent and both parties are looked up in the collection. Neither side is
     * checked for being internal here; the predicate already required the from side to be
     * internal.
     */
    public Collection<PSEvent> createNonQueuedConsultCallConnectedEvents(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant firstAgent = FinesseParticipantUtils.findParticipantAsFromAddress(finesseCallEvent, participants);
        FinesseParticipant secondAgent = FinesseParticipantUtils.findParticipantAsToAddress(finesseCallEvent, participants);

        if (firstAgent == null || secondAgent == null) {
            logger.error("Failed to create non-queued consult connected events for dialog: {}, because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }

        Collection<String> participantsForFirstCall = FinesseParticipantUtils.createParticipantsList(firstAgent, secondAgent);
        CallEvent<FinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);

        FinesseHandlerUtils.setInboundCallParameters(firstCallEvent, firstAgent, secondAgent, CallEvent.PSCallStatus.Connected, CallTag.Consult);
        FinesseHandlerUtils.setCallVariables(firstCallEvent, callVariables);
        logger.debug("Consult connected inbound event for {} and {} has been created for dialog: {}.",
                firstAgent.getMediaAddress(), secondAgent.getMediaAddress(), dialogId);
        callEventsList.add(firstCallEvent);

        Collection<String> participantsForSecondCall = FinesseParticipantUtils.createParticipantsList(secondAgent, firstAgent);
        CallEvent<FinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForSecondCall);

        FinesseHandlerUtils.setOutboundCallParameters(secondCallEvent, secondAgent, firstAgent, CallEvent.PSCallStatus.Connected, CallTag.Consult);
        FinesseHandlerUtils.setCallVariables(secondCallEvent, callVariables);
        logger.debug("Consult connected outbound event for {} and {} has been created for dialog: {}.",
                secondAgent.getMediaAddress(), firstAgent.getMediaAddress(), dialogId);
        callEventsList.add(secondCallEvent);

        return callEventsList;
    }

    /**
     * DELETE with three participants, where the consult leg to the agent in DROPPED or WRAP_UP
     * ends. Adds an inbound Hangup between caller and that agent, then an outbound Hangup when the
     * caller is internal, and finally an outbound Ringing event between the caller and the CTI
     * port when a port participant exists and the caller is internal.
     */
    private Collection<PSEvent> createEventsForQueuedCall(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant caller = FinesseParticipantUtils.findParticipantAsFromAddress(finesseCallEvent, participants);
        FinesseParticipant called = FinesseParticipantUtils.findParticipantAsAgentInDroppedOrWrapUpState(participants);
        // Located with the CTI port pattern, whereas the predicate took the participant that is
        // neither the from nor the to address. When no participant matches the pattern, the final
        // ringing event is skipped rather than treated as an error.
        FinesseParticipant queue = FinesseParticipantUtils.findQueueParticipant(participants, queueCtiPortsRegex);

        if (caller == null || called == null) {
            logger.error("Failed to create events for queued call for dialog: {}, because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }

        Collection<String> participantsForFirstCall = FinesseParticipantUtils.createParticipantsList(caller, called);
        CallEvent<FinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);

        // Built without an internal check on the called agent, unlike the caller's outbound event
        // below.
        FinesseHandlerUtils.setInboundCallParameters(firstCallEvent, caller, called, CallEvent.PSCallStatus.Hangup);
        FinesseHandlerUtils.setCallVariables(firstCallEvent, callVariables);
        logger.debug("Hangup inbound event for {} and {} has been created for dialog: {}.",
                caller.getMediaAddress(), called.getMediaAddress(), dialogId);
        callEventsList.add(firstCallEvent);

        if (FinesseParticipantUtils.isInternal(caller)) {
            Collection<String> participantsForSecondCall = FinesseParticipantUtils.createParticipantsList(called, caller);
            CallEvent<FinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForSecondCall);

            FinesseHandlerUtils.setOutboundCallParameters(secondCallEvent, called, caller, CallEvent.PSCallStatus.Hangup);
            FinesseHandlerUtils.setCallVariables(secondCallEvent, callVariables);
            logger.debug("Hangup outbound event for {} and {} has been created for dialog: {}.",
                    called.getMediaAddress(), caller.getMediaAddress(), dialogId);
            callEventsList.add(secondCallEvent);
        }

        // Two null cases are handled: the port may be missing, and
        // createRingingEventBetweenAgentAndQueue returns null for an external caller.
        CallEvent<FinesseCall> ringingEvent = queue != null ? createRingingEventBetweenAgentAndQueue(caller, queue) : null;

        if (ringingEvent != null) {
            callEventsList.add(ringingEvent);
        }

        return callEventsList;
    }

    /**
     * Returns null instead of an event when the caller is not internal, so every caller must check
     * the result before adding it.
     */
    private CallEvent<FinesseCall> createRingingEventBetweenAgentAndQueue(FinesseParticipant caller, FinesseParticipant queue) {
        if (FinesseParticipantUtils.isInternal(caller)) {
            Collection<String> participantsList = FinesseParticipantUtils.createParticipantsList(queue, caller);
            CallEvent<FinesseCall> queueAndAgentEvent = new CallEvent<>(finesseCall, participantsList);

            FinesseHandlerUtils.setOutboundCallParameters(queueAndAgentEvent, queue, caller, CallEvent.PSCallStatus.Ringing);
            FinesseHandlerUtils.setCallVariables(queueAndAgentEvent, callVariables);
            logger.debug("Ringing outbound event for {} and {} has been created for dialog: {}.",
                    queue.getMediaAddress(), caller.getMediaAddress(), dialogId);

            return queueAndAgentEvent;
        }

        return null;
    }

    /**
     * DELETE with exactly two participants, one DROPPED and one still ACTIVE, HELD or INITIATED.
     * Each internal side gets a Hangup event against the other, and its direction comes from
     * whether that side is the event's from address. Example: agent A at the from address in
     * DROPPED and agent B in ACTIVE give an outbound Hangup for A and an inbound Hangup for B.
     */
    private Collection<PSEvent> createHangupEventsForNonQueuedCall(FinesseCallEvent finesseCallEvent) {
        List<State> acceptedParticipantStatuses = Arrays.asList(State.ACTIVE, State.HELD, State.INITIATED);

        // The two lookups cannot return the same participant, because DROPPED is not among the
        // accepted states.
        FinesseParticipant droppedParticipant = FinesseParticipantUtils.findParticipantInGivenState(participants, State.DROPPED);
        FinesseParticipant otherParticipant = FinesseParticipantUtils.findParticipantInOneOfStatuses(participants, acceptedParticipantStatuses);

        if (droppedParticipant == null || otherParticipant == null) {
            logger.error("Failed to create hangup events for non-queued call for dialog: {}, because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }

        if (FinesseParticipantUtils.isInternal(droppedParticipant)) {
            CallEvent<FinesseCall> firstCallEvent = createCallEventForInternalParticipant(
                    finesseCallEvent,
                    droppedParticipant,
                    otherParticipant,
                    CallEvent.PSCallStatus.Hangup);

            logger.debug("Hangup {} event for {} and {} has been created for dialog: {}.",
                    firstCallEvent.getDirection(), otherParticipant.getMediaAddress(), droppedParticipant.getMediaAddress(), dialogId);
            callEventsList.add(firstCallEvent);
        }

        if (FinesseParticipantUtils.isInternal(otherParticipant)) {
            CallEvent<FinesseCall> secondCallEvent = createCallEventForInternalParticipant(
                    finesseCallEvent,
                    otherParticipant,
                    droppedParticipant,
                    CallEvent.PSCallStatus.Hangup);

            logger.debug("Hangup {} event for {} and {} has been created for dialog: {}.",
                    secondCallEvent.getDirection(), droppedParticipant.getMediaAddress(), otherParticipant.getMediaAddress(), dialogId);
            callEventsList.add(secondCallEvent);
        }

        return callEventsList;
    }

    /**
     * Hangup builder for the DELETE fallback and the ACD wrap-up PUT. The agent in DROPPED or
     * WRAP_UP is the first party. The counterparty is the external participant, or a bare
     * participant built from the opposite dialog address when there is none or the agent is the
     * from address of a voicemail call. Produces one or two Hangup events with a null CallTag.
     */
    private Collection<PSEvent> createConsultHangupEvents(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant firstParticipant = FinesseParticipantUtils.findParticipantAsAgentInDroppedOrWrapUpState(participants);
        FinesseParticipant secondParticipant = FinesseParticipantUtils.findExternalParticipant(participants);

        // Without an agent in DROPPED or WRAP_UP nothing is built; an external participant alone
        // is not enough.
        if (firstParticipant == null) {
            logger.error("Failed to create consult hangup events for dialog: {}, because of missing dropped or wrapped-up participant.", dialogId);
            return Collections.emptyList();
        } else if (secondParticipant == null || (FinesseCallEventUtils.isVoicemail(finesseCallEvent)
                && FinesseParticipantUtils.isParticipantAsFromAddress(finesseCallEvent, firstParticipant))) {
            // The counterparty is the dialog end opposite the agent: built from the from address
            // when the agent is the to address, otherwise from the to address. Example: a
            // voicemail call whose agent is the from address gets a counterparty built from the to
            // address.
            if (FinesseParticipantUtils.isParticipantAsToAddress(finesseCallEvent, firstParticipant)) {
                secondParticipant = new FinesseParticipant.ParticipantBuilder(finesseCallEvent.getFromAddress()).build();
            } else {
                secondParticipant = new FinesseParticipant.ParticipantBuilder(finesseCallEvent.getToAddress()).build();
            }
        }

        // Both events use the same participant list order, agent first; only the direction and the
        // party arguments differ between them.
        Collection<String> participantsForFirstCall = FinesseParticipantUtils.createParticipantsList(firstParticipant, secondParticipant);
        CallEvent<FinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);

        // The first event's counterparty is the raw from address of the event, or secondParticipant
        // when the agent is itself the from address. It is outbound only when the dropped or
        // wrapped-up agent is the sole participant and is itself the from address. Every other case
        // is recorded as inbound.
        if (participants.size() == 1 && FinesseParticipantUtils.isParticipantAsFromAddress(finesseCallEvent, firstParticipant)) {
            // String overload: both parties are passed as raw addresses rather than as participant
            // objects.
            FinesseHandlerUtils.setOutboundCallParameters(firstCallEvent, finesseCallEvent.getFromAddress(),
                    secondParticipant.getMediaAddress(), CallEvent.PSCallStatus.Hangup, null);
            logger.debug("Hangup outbound event for {} and {} has been created for dialog: {}.", secondParticipant.getMediaAddress(),
                    firstParticipant.getMediaAddress(), dialogId);
        } else {
            FinesseHandlerUtils.setInboundCallParameters(firstCallEvent,
                    FinesseParticipantUtils.isParticipantAsFromAddress(finesseCallEvent, firstParticipant)
                            ? secondParticipant.getMediaAddress() : finesseCallEvent.getFromAddress(),
                    firstParticipant.getMediaAddress(), CallEvent.PSCallStatus.Hangup, null);
            logger.debug("Hangup inbound event for {} and {} has been created for dialog: {}.", secondParticipant.getMediaAddress(),
                    firstParticipant.getMediaAddress(), dialogId);
        }

        FinesseHandlerUtils.setCallVariables(firstCallEvent, callVariables);
        callEventsList.add(firstCallEvent);

        // The second event is skipped when the counterparty is itself the from address: a
        // counterparty built from the from address in the branch above gets no second event, while
        // one built from the to address does.
        if (!FinesseParticipantUtils.isParticipantAsFromAddress(finesseCallEvent, secondParticipant)) {
            Collection<String> participantsForSecondCall = FinesseParticipantUtils.createParticipantsList(firstParticipant, secondParticipant);
            CallEvent<FinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForSecondCall);

            // Same direction rule as the first event: outbound only when the agent is the sole
            // participant and the from address, inbound otherwise.
            if (participants.size() == 1 && FinesseParticipantUtils.isParticipantAsFromAddress(finesseCallEvent, firstParticipant)) {
                FinesseHandlerUtils.setOutboundCallParameters(secondCallEvent, secondParticipant, firstParticipant, CallEvent.PSCallStatus.Hangup, null);
                logger.debug("Hangup outbound event for {} and {} has been created for dialog: {}.", secondParticipant.getMediaAddress(),
                        firstParticipant.getMediaAddress(), dialogId);
            } else {
                FinesseHandlerUtils.setInboundCallParameters(secondCallEvent, secondParticipant, firstParticipant, CallEvent.PSCallStatus.Hangup, null);
                logger.debug("Hangup inbound event for {} and {} has been created for dialog: {}.", secondParticipant.getMediaAddress(),
                        firstParticipant.getMediaAddress(), dialogId);
            }

            FinesseHandlerUtils.setCallVariables(secondCallEvent, callVariables);
            callEventsList.add(secondCallEvent);
        }

        return callEventsList;
    }

    /**
     * Takes the two participants in ACTIVE or HELD found by the two lookups and builds one event
     * per internal side. Each status is parsed from that side's own participant state, so the two
     * events can carry different statuses when one side is HELD and the other ACTIVE.
     */
    protected Collection<PSEvent> createConsultHeldOrConnectedEvents(FinesseCallEvent finesseCallEvent) {
        List<State> acceptedParticipantStatuses = Arrays.asList(State.ACTIVE, State.HELD);

        FinesseParticipant firstParticipant = FinesseParticipantUtils.findParticipantInOneOfStatuses(participants, acceptedParticipantStatuses);
        FinesseParticipant secondParticipant = FinesseParticipantUtils.findParticipantInOneOfStatuses(participants, acceptedParticipantStatuses, 1);

        if (firstParticipant == null || secondParticipant == null) {
            logger.error("Failed to create consult held or connected events for dialog: {}, because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }

        if (FinesseParticipantUtils.isInternal(firstParticipant)) {
            CallEvent<FinesseCall> firstCallEvent = createCallEventForInternalParticipant(
                    finesseCallEvent,
                    firstParticipant,
                    secondParticipant);

            logger.debug("{} {} event for {} and {} has been created for dialog: {}.", firstCallEvent.getStatus(), firstCallEvent.getDirection(),
                    secondParticipant.getMediaAddress(), firstParticipant.getMediaAddress(), dialogId);
            callEventsList.add(firstCallEvent);
        }

        if (FinesseParticipantUtils.isInternal(secondParticipant)) {
            CallEvent<FinesseCall> secondCallEvent = createCallEventForInternalParticipant(
                    finesseCallEvent,
                    secondParticipant,
                    firstParticipant);

            logger.debug("{} {} event for {} and {} has been created for dialog: {}.",
                    secondCallEvent.getStatus(), secondCallEvent.getDirection(),
                    firstParticipant.getMediaAddress(), secondParticipant.getMediaAddress(), dialogId);
            callEventsList.add(secondCallEvent);
        }

        return callEventsList;
    }

    /**
     * Fallback connected builder. For inbound ACD-type calls it first trims the shared participant
     * collection. It then takes the first two ACTIVE participants, in the collection's iteration
     * order, whose address does not fully match the CTI port pattern, and builds a Connected event
     * for each internal side; any further active participants are ignored.
     */
    private Collection<PSEvent> createDefaultConnectedEvents(FinesseCallEvent finesseCallEvent) {
        // Must run before the filter: it removes entries from the field, and so from the caller's
        // collection, which changes which two participants are picked.
        removeUnnecessaryParticipants(finesseCallEvent);
        // Example: [agent A ACTIVE, CTI port ACTIVE, agent B ACTIVE, agent C HELD] filters to [A,
        // B]; C is excluded by its state and the port by the pattern.
        List<FinesseParticipant> listOfActiveParticipants = participants.stream()
                .filter(p -> p.getState().equals(State.ACTIVE)
                        && !Pattern.matches(queueCtiPortsRegex, p.getMediaAddress()))
                .toList();

        if (listOfActiveParticipants.size() < 2) {
            logger.info("Failed to create default connected events for dialog: {}, because of insufficient participants", dialogId);
            return Collections.emptyList();
        }

        FinesseParticipant firstParticipant = listOfActiveParticipants.get(0);
        FinesseParticipant secondParticipant = listOfActiveParticipants.get(1);

        // Connected is fixed here rather than parsed from participant state; the direction still
        // follows the from-address check.
        if (FinesseParticipantUtils.isInternal(firstParticipant)) {
            CallEvent<FinesseCall> firstCallEvent = createCallEventForInternalParticipant(
                    finesseCallEvent,
                    firstParticipant,
                    secondParticipant,
                    CallEvent.PSCallStatus.Connected);

            logger.debug("Connected {} event for {} and {} has been created for dialog: {}.", firstCallEvent.getDirection(),
                    secondParticipant.getMediaAddress(), firstParticipant.getMediaAddress(), dialogId);
            callEventsList.add(firstCallEvent);
        }

        if (FinesseParticipantUtils.isInternal(secondParticipant)) {
            CallEvent<FinesseCall> secondCallEvent = createCallEventForInternalParticipant(
                    finesseCallEvent,
                    secondParticipant,
                    firstParticipant,
                    CallEvent.PSCallStatus.Connected);

            logger.debug("Connected {} event for {} and {} has been created for dialog: {}.", secondCallEvent.getDirection(),
                    firstParticipant.getMediaAddress(), secondParticipant.getMediaAddress(), dialogId);
            callEventsList.add(secondCallEvent);
        }

        return callEventsList;
    }

    /**
     * True for a POST with an INITIATED and an ALERTING participant and two or three participants
     * in total. A third participant adds a condition: for ACD_IN calls some participant must be
     * ACTIVE, and for other call types the CTI port participant must exist and be ACTIVE. Example:
     * INITIATED agent, ALERTING agent and ACTIVE port on a non-ACD_IN call passes; the same call
     * with the port DROPPED fails.
     */
    private boolean shouldCreateConsultRingingEvents(FinesseCallEvent finesseCallEvent, Collection<FinesseParticipant> participants) {
        FinesseParticipant participantInInitiatedState = FinesseParticipantUtils.findParticipantInGivenState(participants, State.INITIATED);
        FinesseParticipant participantInAlertingState = FinesseParticipantUtils.findParticipantInGivenState(participants, State.ALERTING);

        boolean shouldCreateConsultRingingEvents
                = participantInInitiatedState != null
                && participantInAlertingState != null
                && FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, Method.POST)
                && (participants.size() == 2 || participants.size() == 3);

        // &= can only narrow the result: this block can turn true into false but never the
        // reverse.
        if (participants.size() == 3) {
            if (FinesseHandlerUtils.isEventWithCallType(finesseCallEvent, CallType.ACD_IN)) {
                FinesseParticipant activeParticipant = FinesseParticipantUtils.findParticipantInGivenState(participants, State.ACTIVE);
                shouldCreateConsultRingingEvents &= activeParticipant != null;
            } else {
                FinesseParticipant activeParticipant = FinesseParticipantUtils.findQueueParticipant(participants, queueCtiPortsRegex);
                shouldCreateConsultRingingEvents &= activeParticipant != null
                        && FinesseParticipantUtils.isParticipantInGivenStatus(activeParticipant, State.ACTIVE);
            }
        }

        logger.debug("Checking if consult ringing events should be created for dialog: {} - {}.", dialogId, shouldCreateConsultRingingEvents);
        return shouldCreateConsultRingingEvents;
    }

    /**
     * Conditions shared by both CTI port predicates: exactly two participants, an internal caller
     * at the from address, a participant matching the CTI port pattern, a to address fully
     * matching the route point pattern, a PUT, and call type CONSULT or AGENT_INSIDE.
     */
    private boolean shouldCreateEvWithCtiPort(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant caller = FinesseParticipantUtils.findParticipantAsFromAddress(finesseCallEvent, participants);
        FinesseParticipant ctiPort = FinesseParticipantUtils.findQueueParticipant(participants, queueCtiPortsRegex);

        boolean shouldCreateEvWithCtiPort
                = caller != null
                && ctiPort != null
                && participants.size() == 2
                && FinesseParticipantUtils.isInternal(caller)
                && Pattern.matches(queueCtiRoutePointRegex, finesseCallEvent.getToAddress())
                && FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, Method.PUT)
                && (FinesseHandlerUtils.isEventWithCallType(finesseCallEvent, CallType.CONSULT)
                || FinesseHandlerUtils.isEventWithCallType(finesseCallEvent, CallType.AGENT_INSIDE));

        logger.debug("Checking if event with CTI port should be created for dialog: {} - {}.", dialogId, shouldCreateEvWithCtiPort);
        return shouldCreateEvWithCtiPort;
    }

    /**
     * Ringing variant: on top of the shared conditions, the caller is INITIATED, the port is
     * ALERTING and the dialog's call state is ALERTING.
     */
    private boolean shouldCreateConsultRingingEvWithCtiPort(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant caller = FinesseParticipantUtils.findParticipantAsFromAddress(finesseCallEvent, participants);
        FinesseParticipant ctiPort = FinesseParticipantUtils.findQueueParticipant(participants, queueCtiPortsRegex);

        boolean shouldCreateConsultRingingEvWithCtiPort
                = caller != null
                && ctiPort != null
                && shouldCreateEvWithCtiPort(finesseCallEvent)
                && FinesseParticipantUtils.isParticipantInGivenStatus(caller, State.INITIATED)
                && FinesseParticipantUtils.isParticipantInGivenStatus(ctiPort, State.ALERTING)
                && FinesseHandlerUtils.isEventWithCallState(finesseCallEvent, FinesseCallEvent.CallState.ALERTING);

        logger.debug("Checking if ringing event with CTI port should be created for dialog: {} - {}.", dialogId, shouldCreateConsultRingingEvWithCtiPort);
        return shouldCreateConsultRingingEvWithCtiPort;
    }

    /**
     * Connected variant: every participant in the event's own list is ACTIVE and the dialog's call
     * state is ACTIVE.
     */
    private boolean shouldCreateConsultConnectedEvWithCtiPort(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant caller = FinesseParticipantUtils.findParticipantAsFromAddress(finesseCallEvent, participants);
        FinesseParticipant ctiPort = FinesseParticipantUtils.findQueueParticipant(participants, queueCtiPortsRegex);

        boolean shouldCreateConsultConnectedEvWithCtiPort
                = caller != null
                && ctiPort != null
                && shouldCreateEvWithCtiPort(finesseCallEvent)
                && FinesseParticipantUtils.areAllParticipantsInActiveState(finesseCallEvent)
                && FinesseHandlerUtils.isEventWithCallState(finesseCallEvent, FinesseCallEvent.CallState.ACTIVE);

        logger.debug("Checking if connected event with CTI port should be created for dialog: {} - {}.", dialogId, shouldCreateConsultConnectedEvWithCtiPort);
        return shouldCreateConsultConnectedEvWithCtiPort;
    }

    /**
     * Requires three participants in the supplied collection, a PUT, and every participant in the
     * event's own list ACTIVE. Because && binds tighter than ||, the call type clause reads
     * CONSULT or (AGENT_INSIDE and from address matching the route point pattern), so a CONSULT
     * event passes whatever its from address.
     */
    private boolean shouldCreateQueuedConsultCallConnectedEv(FinesseCallEvent finesseCallEvent, Collection<FinesseParticipant> participants) {
        boolean shouldQueuedConsultCallBeCreated
                = participants.size() == 3
                && FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, Method.PUT)
                && FinesseParticipantUtils.areAllParticipantsInActiveState(finesseCallEvent)
                && (FinesseHandlerUtils.isEventWithCallType(finesseCallEvent, CallType.CONSULT)
                || FinesseHandlerUtils.isEventWithCallType(finesseCallEvent, CallType.AGENT_INSIDE)
                && Pattern.matches(queueCtiRoutePointRegex, finesseCallEvent.getFromAddress()));

        logger.debug("Checking if queued consult connected events should be created for dialog: {} - {}.", dialogId, shouldQueuedConsultCallBeCreated);
        return shouldQueuedConsultCallBeCreated;
    }

    /**
     * Matches a dialog with three participants in the event's own list, where the from-address
     * caller and the DNIS target (an internal participant) are both ACTIVE while the CTI port
     * participant is DROPPED with state cause OTHER.
     */
    private boolean shouldCreateHangupEventWithCtiPort(
            FinesseCallEvent finesseCallEvent,
            Collection<FinesseParticipant> participants) {
        FinesseParticipant caller = FinesseParticipantUtils.findParticipantAsFromAddress(finesseCallEvent, participants);
        FinesseParticipant target = FinesseParticipantUtils.findParticipantAsDNIS(finesseCallEvent, participants);
        FinesseParticipant ctiPort = FinesseParticipantUtils.findQueueParticipant(participants, queueCtiPortsRegex);

        boolean shouldCreateHangupEventWithCtiPort = caller != null
                && ctiPort != null
                && target != null
                && finesseCallEvent.getParticipants().size() == 3
                && FinesseParticipantUtils.isInternal(target)
                && FinesseParticipantUtils.isParticipantInGivenStatus(caller, State.ACTIVE)
                && FinesseParticipantUtils.isParticipantInGivenStatus(target, State.ACTIVE)
                && FinesseParticipantUtils.isParticipantInGivenStatus(ctiPort, State.DROPPED)
                && FinesseParticipantUtils.doesParticipantHaveGivenStateCause(ctiPort, "OTHER");

        logger.debug("Checking if hangup event with CTI port should be created for dialog: {} - {}.", dialogId, shouldCreateHangupEventWithCtiPort);
        return shouldCreateHangupEventWithCtiPort;
    }

    /**
     * Direct consult: exactly two participants, an internal from-address side, a to-address
     * participant that is also the dialed number, every participant in the event ACTIVE, a PUT,
     * and type CONSULT or AGENT_INSIDE. It is evaluated after the CTI port predicates, so a dialog
     * that also satisfies one of those takes the CTI port path.
     */
    private boolean shouldCreateNonQueuedConsultCallConnectedEv(FinesseCallEvent finesseCallEvent, Collection<FinesseParticipant> participants) {
        FinesseParticipant firstParticipant = FinesseParticipantUtils.findParticipantAsFromAddress(finesseCallEvent, participants);
        FinesseParticipant secondParticipant = FinesseParticipantUtils.findParticipantAsToAddress(finesseCallEvent, participants);

        boolean shouldCreateNonQueuedConsultCallConnectedEv
                = firstParticipant != null
                && secondParticipant != null
                && participants.size() == 2
                && FinesseParticipantUtils.isInternal(firstParticipant)
                && FinesseParticipantUtils.areAllParticipantsInActiveState(finesseCallEvent)
                && FinesseParticipantUtils.isParticipantAsDialedNumber(finesseCallEvent, secondParticipant)
                && FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.PUT)
                && (FinesseHandlerUtils.isEventWithCallType(finesseCallEvent, CallType.CONSULT)
                || FinesseHandlerUtils.isEventWithCallType(finesseCallEvent, CallType.AGENT_INSIDE));

        logger.debug("Checking if non-queued consult connected events should be created for dialog: {} - {}.",
                dialogId, shouldCreateNonQueuedConsultCallConnectedEv);
        return shouldCreateNonQueuedConsultCallConnectedEv;
    }

    /**
     * Skips a PUT whose own participant list holds a single INITIATED participant at the from
     * address, when the dialed number equals the to address and the participant's state cause
     * matches the empty string.
     */
    private boolean isConsultEvWithOnePartAndShouldBeSkipped(
            FinesseCallEvent finesseCallEvent,
            Collection<FinesseParticipant> participants) {
        FinesseParticipant participant = FinesseParticipantUtils.findParticipantInGivenState(participants, State.INITIATED);

        boolean isConsultEvWithOnePartAndShouldBeSkipped
                = participant != null
                && FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, Method.PUT)
                && finesseCallEvent.getParticipants().size() == 1
                && FinesseParticipantUtils.isDialedNumberSameAsToAddress(finesseCallEvent)
                && FinesseParticipantUtils.isParticipantAsFromAddress(finesseCallEvent, participant)
                && FinesseParticipantUtils.doesParticipantHaveGivenStateCause(participant, "");

        logger.debug("Checking if event is consult event with one participant and should be ignored for dialog: {} - {}.", dialogId, isConsultEvWithOnePartAndShouldBeSkipped);
        return isConsultEvWithOnePartAndShouldBeSkipped;
    }

    /**
     * Skips a two-party PUT still in the INITIATED/ALERTING stage: an internal initiator at the
     * from address, and an alerting party that is the DNIS, the dialed number and the to address.
     * The ringing pair builder runs only for POST, so this PUT shape yields nothing.
     */
    private boolean isNonQueuedConsultEvWithTwoPartsAndShouldBeSkipped(
            FinesseCallEvent finesseCallEvent,
            Collection<FinesseParticipant> participants) {
        FinesseParticipant firstParticipant = FinesseParticipantUtils.findParticipantInGivenState(participants, State.INITIATED);
        FinesseParticipant secondParticipant = FinesseParticipantUtils.findParticipantInGivenState(participants, State.ALERTING);

        // Short-circuit order matters: the first check confirms both participants are non-null
        // before isFirstParticipantCallerAndSecondParticipantCalled runs, and that method's log
        // line dereferences both.
        boolean isNonQueuedConsultEvWithTwoPartsAndShouldBeSkipped
                = isConsultEvWithTwoPartsAndShouldBeSkipped(finesseCallEvent, firstParticipant, secondParticipant)
                && isFirstParticipantCallerAndSecondParticipantCalled(finesseCallEvent, firstParticipant, secondParticipant)
                && FinesseParticipantUtils.isParticipantAsToAddress(finesseCallEvent, secondParticipant);

        logger.debug("Checking if event is non-queued consult event with two participants " +
                "and should be ignored for dialog: {} - {}.", dialogId, isNonQueuedConsultEvWithTwoPartsAndShouldBeSkipped);
        return isNonQueuedConsultEvWithTwoPartsAndShouldBeSkipped;
    }

    /**
     * Common part of the two-party skip: both participants present, a PUT, exactly two
     * participants in the event's own list, and an internal first participant.
     */
    private boolean isConsultEvWithTwoPartsAndShouldBeSkipped(
            FinesseCallEvent finesseCallEvent,
            FinesseParticipant firstParticipant,
            FinesseParticipant secondParticipant) {
        boolean isConsultEvWithTwoPartsAndShouldBeSkipped = firstParticipant != null
                && secondParticipant != null
                && FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, Method.PUT)
                && finesseCallEvent.getParticipants().size() == 2
                && FinesseParticipantUtils.isInternal(firstParticipant);

        logger.debug("Checking if event is consult event with two participants " +
                "and should be ignored for dialog: {} - {}.", dialogId, isConsultEvWithTwoPartsAndShouldBeSkipped);
        return isConsultEvWithTwoPartsAndShouldBeSkipped;
    }

    /**
     * Skips a two-party PUT where one participant matches the translated dialed number pattern and
     * the other participant, which does not match it, is internal.
     */
    private boolean isEvWithTranslatedDialedNumberAndShouldBeSkipped(FinesseCallEvent finesseCallEvent) {
        FinesseParticipant translatedDialedNumber
                = FinesseParticipantUtils.findParticipantAsTranslatedDialedNumber(participants, translatedDialedNumberRegex);
        FinesseParticipant otherParticipant
                = FinesseParticipantUtils.findParticipantOtherThanTranslatedDialedNumber(participants, translatedDialedNumberRegex);

        boolean isEvWithTranslatedDialedNumberAndShouldBeSkipped = translatedDialedNumber != null
                && otherParticipant != null
                && FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, Method.PUT)
                && finesseCallEvent.getParticipants().size() == 2
                && FinesseParticipantUtils.isInternal(otherParticipant);

        logger.debug("Checking if event is event with translated dialed number and should be ignored " +
                "for dialog: {} - {}.", dialogId, isEvWithTranslatedDialedNumberAndShouldBeSkipped);
        return isEvWithTranslatedDialedNumberAndShouldBeSkipped;
    }

    /**
     * All three address checks must hold, so the second participant has to be both the DNIS and
     * the dialed number. Only reached with non-null participants, which the log line below relies
     * on.
     */
    private boolean isFirstParticipantCallerAndSecondParticipantCalled(
            FinesseCallEvent finesseCallEvent,
            FinesseParticipant firstParticipant,
            FinesseParticipant secondParticipant) {
        boolean isFirstParticipantCallerAndSecondParticipantCalled =
                FinesseParticipantUtils.isParticipantAsFromAddress(finesseCallEvent, firstParticipant)
                        && FinesseParticipantUtils.isParticipantAsDNIS(finesseCallEvent, secondParticipant)
                        && FinesseParticipantUtils.isParticipantAsDialedNumber(finesseCallEvent, secondParticipant);

        logger.debug("Checking if {} is caller and {} is called for dialog: {} - {}.",
                firstParticipant.getMediaAddress(),
                secondParticipant.getMediaAddress(),
                finesseCallEvent.getId(),
                isFirstParticipantCallerAndSecondParticipantCalled);

        return isFirstParticipantCallerAndSecondParticipantCalled;
    }

    /**
     * Detects a two-party ACD-type PUT where the DNIS participant is an internal agent in WRAP_UP
     * and the from-address participant is ACTIVE and not the DNIS. The dispatcher then emits
     * hangup events for the wrapped-up agent.
     */
    private boolean isWrapupAfterACDCall(FinesseCallEvent finesseCallEvent, Collection<FinesseParticipant> participants) {
        FinesseParticipant firstParticipant = FinesseParticipantUtils.findParticipantInGivenState(participants, State.WRAP_UP);
        FinesseParticipant secondParticipant = FinesseParticipantUtils.findParticipantAsFromAddressInActiveState(finesseCallEvent, participants);

        boolean isWrapupAfterACDCall
                = (firstParticipant != null && secondParticipant != null)
                && FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, Method.PUT)
                && finesseCallEvent.getParticipants().size() == 2
                && FinesseHandlerUtils.checkIfEventWithCallTypeACD(finesseCallEvent)
                && FinesseParticipantUtils.isParticipantAsDNIS(finesseCallEvent, firstParticipant)
                && FinesseParticipantUtils.isInternal(firstParticipant)
                && !FinesseParticipantUtils.isParticipantAsDNIS(finesseCallEvent, secondParticipant);

        logger.debug("Checking if consult hangup events should be created after ACD-type call with wrapped-up participant " +
                "for dialog: {} - {}.", dialogId, isWrapupAfterACDCall);
        return isWrapupAfterACDCall;
    }

    /**
     * Two participants in ACTIVE or HELD, exactly two in total, and dialog call state ACTIVE;
     * mixed HELD/ACTIVE pairs pass, so held consults reach the same builder as connected ones.
     */
    private boolean shouldCreateConsultHeldOrConnectedEvents(FinesseCallEvent finesseCallEvent) {
        List<State> acceptedParticipantStatuses = Arrays.asList(State.ACTIVE, State.HELD);

        FinesseParticipant firstParticipant = FinesseParticipantUtils.findParticipantInOneOfStatuses(participants, acceptedParticipantStatuses);
        FinesseParticipant secondParticipant = FinesseParticipantUtils.findParticipantInOneOfStatuses(participants, acceptedParticipantStatuses, 1);

        boolean shouldCreateConsultHeldOrConnectedEvents
                = firstParticipant != null
                && secondParticipant != null
                && participants.size() == 2
                && FinesseHandlerUtils.isEventWithCallState(finesseCallEvent, FinesseCallEvent.CallState.ACTIVE);

        logger.debug("Checking if consult held or connected events should be created for dialog: {} - {}.", dialogId, shouldCreateConsultHeldOrConnectedEvents);
        return shouldCreateConsultHeldOrConnectedEvents;
    }

    /**
     * Three participants: a caller at the from address, an agent in DROPPED or WRAP_UP, and a
     * third participant that is neither the from nor the to address and is not internal.
     */
    private boolean shouldEventsForQueuedCallBeCreated(FinesseCallEvent finesseCallEvent, Collection<FinesseParticipant> participants) {
        FinesseParticipant caller = FinesseParticipantUtils.findParticipantAsFromAddress(finesseCallEvent, participants);
        FinesseParticipant called = FinesseParticipantUtils.findParticipantAsAgentInDroppedOrWrapUpState(participants);
        FinesseParticipant queue = FinesseParticipantUtils.findParticipantOtherThanFromAndToAddress(finesseCallEvent, participants);

        boolean shouldEventsForQueuedCallBeCreated
                = caller != null && called != null && queue != null
                && participants.size() == 3
                && !FinesseParticipantUtils.isInternal(queue);

        logger.debug("Checking if events for queued call should be created for dialog: {} - {}.", dialogId, shouldEventsForQueuedCallBeCreated);
        return shouldEventsForQueuedCallBeCreated;
    }

    /**
     * Exactly two participants, one DROPPED and the other ACTIVE, HELD or INITIATED. Example: [A
     * DROPPED, B HELD] passes, while [A DROPPED, B DROPPED] fails because no other participant is
     * found.
     */
    private boolean shouldHangupEventsForNonQueuedCallBeCreated(Collection<FinesseParticipant> participants) {
        List<State> acceptedParticipantStatuses = Arrays.asList(State.ACTIVE, State.HELD, State.INITIATED);

        FinesseParticipant droppedParticipant = FinesseParticipantUtils.findParticipantInGivenState(participants, State.DROPPED);
        FinesseParticipant otherParticipant = FinesseParticipantUtils.findParticipantInOneOfStatuses(participants, acceptedParticipantStatuses);

        boolean shouldHangupEventsForNonQueuedCallBeCreated = droppedParticipant != null
                && otherParticipant != null
                && participants.size() == 2;

        logger.debug("Checking if hangup events for non-queued call should be created for dialog: {} - {}.", dialogId, shouldHangupEventsForNonQueuedCallBeCreated);
        return shouldHangupEventsForNonQueuedCallBeCreated;
    }

    /**
     * Builds an event for the internal participant with the given status: outbound when that
     * participant is the event's from address, inbound otherwise, with secondParticipant as the
     * remote party. It does not check that the participant is internal; callers ensure this with
     * isInternal or through their predicate.
     */
    private CallEvent<FinesseCall> createCallEventForInternalParticipant(
            FinesseCallEvent finesseCallEvent,
            FinesseParticipant internal,
            FinesseParticipant secondParticipant,
            CallEvent.PSCallStatus callStatus) {
        Collection<String> participantsForCall = FinesseParticipantUtils.createParticipantsList(internal, secondParticipant);
        CallEvent<FinesseCall> callEvent = new CallEvent<>(finesseCall, participantsForCall);

        if (FinesseParticipantUtils.isParticipantAsFromAddress(finesseCallEvent, internal)) {
            FinesseHandlerUtils.setOutboundCallParameters(callEvent, secondParticipant, internal, callStatus);
        } else {
            FinesseHandlerUtils.setInboundCallParameters(callEvent, secondParticipant, internal, callStatus);
        }

        FinesseHandlerUtils.setCallVariables(callEvent, callVariables);

        return callEvent;
    }

    /**
     * Same as the four-argument overload, with the status parsed from the internal participant's
     * own state.
     */
    protected CallEvent<FinesseCall> createCallEventForInternalParticipant(
            FinesseCallEvent finesseCallEvent,
            FinesseParticipant internal,
            FinesseParticipant secondParticipant) {
        CallEvent.PSCallStatus callStatus = FinesseParticipantUtils.parseParticipantStatus(internal);
        return createCallEventForInternalParticipant(finesseCallEvent, internal, secondParticipant, callStatus);
    }

    /**
     * Narrows participants to those at the DNIS or the from address. Because && binds tighter than
     * ||, ACD_IN and PREROUTE_ACD_IN are trimmed at any size, while OTHER_IN is trimmed only with
     * more than two participants. Example: OTHER_IN with [from agent, CTI port, DNIS agent] drops
     * the port; OTHER_IN with two participants is left unchanged.
     */
    private void removeUnnecessaryParticipants(FinesseCallEvent finesseCallEvent) {
        CallType callType = finesseCallEvent.getMediaProperties().getCallType();

        if (callType == CallType.ACD_IN
                || callType == CallType.PREROUTE_ACD_IN
                || callType == CallType.OTHER_IN && participants.size() > 2) {
            String DNIS = finesseCallEvent.getMediaProperties().getDNIS();
            String fromAddress = finesseCallEvent.getFromAddress();

            // Removes in place from the collection shared with the caller; a null DNIS equals no
            // address, which leaves only the from-address participant.
            participants.removeIf(participant -> {
                return !participant.getMediaAddress().equals(DNIS)
                        && !participant.getMediaAddress().equals(fromAddress);
            });
        }
    }

}
