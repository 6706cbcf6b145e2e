/*
 * Turns one Finesse call event and its participants into the phone-system call events for the
 * blind-transfer and hold cases it recognizes, or hands DELETE events to a separate hangup
 * handler. getCallEvents stores the call, its variables and the participants in instance fields,
 * then tests a chain of predicates in a fixed order, and the first that holds picks the builder
 * that creates the events. Each builder finds the parties it needs through FinesseHandlerUtils
 * lookups, creates CallEvent objects tied to the shared CiscoFinesseCall, and copies the call
 * variables onto them. Because the builders read the fields set at the top of getCallEvents, each
 * call to getCallEvents replaces the state left by the previous one.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.offered;

import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.CallVariable;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.Participant;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.CiscoFinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils.createParticipantsList;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils.isParticipantAsDNIS;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils.isParticipantAsDialedNumber;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils.isParticipantAsFromAddress;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils.isParticipantAsToAddress;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils.isParticipantInGivenStatus;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils.setCallVariables;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils.setInboundCallParameters;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils.setOutboundCallParameters;

/**
 * Declared abstract, so instances come from subclasses, which supply the queue CTI port pattern
 * through the constructor.
 */
public abstract class FinesseOfferedEvHandlerBase {

    private static final Logger logger = LoggerFactory.getLogger(FinesseOfferedEvHandlerBase.class);

    /**
     * Fetched once per instance from FinesseHandlerUtils and used only when no blind-transfer or
     * hold predicate matches and the event carries the DELETE method.
     */
    protected final FinesseOfferedHangupEvHandlerBase finesseOfferedHangupEvHandler = FinesseHandlerUtils.getFinesseOfferedHangupEvHandler();

    /**
     * Replaced with a new list at the start of each getCallEvents call; most builders append to it
     * and return this same list, so a caller holding the result holds the field's list until the
     * next call replaces it.
     */
    protected Collection<PSEvent> callEventsList;
    /**
     * Built fresh from each incoming Finesse event, and every CallEvent created for that event
     * refers to this one object.
     */
    protected CiscoFinesseCall ciscoFinesseCall;
    /**
     * Holds the participants passed to the latest getCallEvents call; the held-event predicate and
     * all builders read this field rather than a parameter.
     */
    protected Collection<Participant> participants;
    /**
     * Taken from the event's media properties and copied onto every created CallEvent through
     * setCallVariables.
     */
    protected Collection<CallVariable> callVariables;
    /**
     * Used only by the ringing predicate, where it is handed to findQueueParticipant to pick the
     * queue participant.
     */
    protected String queueCtiPortsRegex;

    public FinesseOfferedEvHandlerBase(String queueCtiPortsRegex) {
        this.queueCtiPortsRegex = queueCtiPortsRegex;
    }

    /**
     * The predicates are tested in order and the first that holds wins, so reordering the branches
     * changes which events are produced; for example, a PUT event with two participants, one HELD
     * and one ACTIVE, with call state ACTIVE, yields a held event even if it would also satisfy
     * the later agent-and-external predicate.
     */
    public Collection<? extends PSEvent> getCallEvents(FinesseCallEvent finesseCallEvent, Collection<Participant> participants) {

        // A new list on every call keeps events built for an earlier Finesse event out of this
        // result.
        callEventsList = new ArrayList<PSEvent>();

        ciscoFinesseCall = new CiscoFinesseCall(finesseCallEvent);
        // Calls getCallVariables on getMediaProperties() with no null check, so the incoming event
        // is expected to carry media properties.
        callVariables = finesseCallEvent.getMediaProperties().getCallVariables();
        // Must be assigned before the predicates run, because shouldCreateOfferedHeldEvent and
        // every builder read this field.
        this.participants = participants;

        // Checked first: a POST event in ALERTING state with exactly three participants and an
        // INITIATED caller.
        if (shouldRingingEventsForBlindTransferBeCreated(finesseCallEvent, participants)) {
            logger.debug("FinesseOfferedEvHandlerBase: createRingingEventsForBlindTransfer()");
            return createRingingEventsForBlindTransfer(finesseCallEvent);
        } else if (shouldCreateOfferedHeldEvent(finesseCallEvent)) {
            logger.debug("FinesseOfferedEvHandlerBase: createOfferedHeldEvent()");
            return createOfferedHeldEvent(finesseCallEvent);
        } else if (shouldConnectedEventsForQueuedBlindTransferBeCreated(finesseCallEvent, participants)) {
            logger.debug("FinesseOfferedEvHandlerBase: createConnectedEventsForQueuedBlindTransfer()");
            return createConnectedEventsForQueuedBlindTransfer(finesseCallEvent);
        } else if (shouldConnectedEventsForBlindTransferBeCreated(finesseCallEvent, participants)) {
            logger.debug("FinesseOfferedEvHandlerBase: createConnectedEventsCalledAgentAndTransferAgentForBlindTransfer()");
            return createConnectedEventsCalledAgentAndTransferAgentForBlindTransfer(finesseCallEvent);
        } else if (shouldHangupEventsForBlindTransferBeCreated(finesseCallEvent, participants)) {
            logger.debug("FinesseOfferedEvHandlerBase: createBlindTransferHangupEventsForCallerAndCalledAgent()");
            return createBlindTransferHangupEventsForCallerAndCalledAgent(finesseCallEvent);
        } else if (shouldBlindTransferConnectedEventsForAgentAndExternalPartyBeCreated(finesseCallEvent, participants)) {
            logger.debug("FinesseOfferedEvHandlerBase: createBlindTransferConnectedEventsForAgentAndExternalParty()");
            return createBlindTransferConnectedEventsForAgentAndExternalParty(finesseCallEvent);
        } else if (shouldBlindTransferConnectedEventsForThreeAgentsBeCreated(finesseCallEvent, participants)) {
            logger.debug("FinesseOfferedEvHandlerBase: createBlindTransferConnectedEventsForThreeAgents()");
            return createBlindTransferConnectedEventsForThreeAgents(finesseCallEvent);
        } else if (FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.DELETE)) {
            return finesseOfferedHangupEvHandler.getCallEvents(finesseCallEvent, participants);
        } else {
            // Fallback for every event not matched above, including POST events that failed the
            // ringing checks.
            logger.debug("FinesseOfferedEvHandlerBase: createBlindTransferCallEvents()");
            return createBlindTransferCallEvents(finesseCallEvent);
        }
    }

    /**
     * Pairs the from-address caller with the agent in ALERTING state: always one inbound Ringing
     * event from caller to agent, plus a mirrored outbound Ringing event when the caller is
     * internal, so an internal caller yields two events and an external caller yields one, all
     * tagged BlindTransfer.
     */
    private Collection<PSEvent> createRingingEventsForBlindTransfer(FinesseCallEvent finesseCallEvent) {

        Participant caller = FinesseHandlerUtils.findParticipantAsFromAddress(finesseCallEvent, participants);
        Participant secondAgent = FinesseHandlerUtils.findAgentInGivenState(participants, Participant.State.ALERTING);

        if (caller == null || secondAgent == null) {
            logger.error("createRingingEventsForBlindTransfer: failed to create call events, " +
                    "because of insufficient participants.");
            // Returns the still-empty list from the field instead of null, so callers get an empty
            // collection when a party is missing.
            return callEventsList;
        }

        // first call - inbound
        Collection<String> participantsForFirstCall = createParticipantsList(caller, secondAgent);
        CallEvent<CiscoFinesseCall> firstCallEvent = new CallEvent<>(ciscoFinesseCall, participantsForFirstCall);
        setInboundCallParameters(firstCallEvent, caller, secondAgent, CallEvent.PSCallStatus.Ringing, CallTag.BlindTransfer);
        setCallVariables(firstCallEvent, callVariables);

        logger.debug("createRingingEventsForBlindTransfer: ringing inbound event for {} and {} has been created.",
                caller.getMediaAddress(), secondAgent.getMediaAddress());
        callEventsList.add(firstCallEvent);

        // Only an internal caller gets the second, outbound leg from the agent's side.
        if (caller.isInternal()) {
            // second call - ringing outbound from second agent to caller
            Collection<String> participantsForSecondCall = createParticipantsList(secondAgent, caller);
            CallEvent<CiscoFinesseCall> secondCallEvent = new CallEvent<>(ciscoFinesseCall, participantsForSecondCall);
            setOutboundCallParameters(secondCallEvent, secondAgent, caller, CallEvent.PSCallStatus.Ringing, CallTag.BlindTransfer);
            setCallVariables(secondCallEvent, callVariables);

            logger.debug("createRingingEventsForBlindTransfer: ringing outbound event for {} and {} has been created.",
                    secondAgent.getMediaAddress(), caller.getMediaAddress());
            callEventsList.add(secondCallEvent);
        }

        return callEventsList;
    }

    /**
     * Uses a local list that shadows the field, so callEventsList stays empty on this path; the
     * held participant is paired with a participant not in HELD state.
     */
    private Collection<PSEvent> createOfferedHeldEvent(FinesseCallEvent finesseCallEvent) {
        Collection<PSEvent> callEventsList = new ArrayList<>();

        Participant firstParticipant = FinesseHandlerUtils.findParticipantInGivenState(participants, Participant.State.HELD);
        Participant secondParticipant = FinesseHandlerUtils.findParticipantNotInGivenState(participants, Participant.State.HELD);


        if (firstParticipant == null) {
            logger.error("createOfferedHeldEvent: failed to create held call events, " +
                    "because of insufficient participants.");
            // Collections.emptyList() is immutable, unlike the mutable lists returned on the other
            // failure paths.
            return Collections.emptyList();
        }

        // An external held participant produces no event, and the method returns an empty list.
        if (firstParticipant.isInternal()) {
            CallEvent<CiscoFinesseCall> callEvent = createCallEventForInternalParticipant(finesseCallEvent, firstParticipant, secondParticipant, CallEvent.PSCallStatus.Held);
            logger.debug("createOfferedHeldEvent: held {} event for {} and {} has been created.",
                    callEvent.getDirection(), firstParticipant.getMediaAddress(), secondParticipant.getMediaAddress());
            callEventsList.add(callEvent);
        }
        return callEventsList;
    }

    /**
     * Pairs the active from-address caller with an agent other than the from address: one inbound
     * Connected event, plus a mirrored outbound Connected event when the caller is internal, all
     * tagged BlindTransfer.
     */
    private Collection<PSEvent> createConnectedEventsForQueuedBlindTransfer(FinesseCallEvent finesseCallEvent) {

        Participant caller = FinesseHandlerUtils.findParticipantAsFromAddressInActiveState(finesseCallEvent, participants);
        Participant secondAgent = FinesseHandlerUtils.findParticipantAsAgentOtherThanFromAddress(finesseCallEvent, participants);

        if (caller == null || secondAgent == null) {
            logger.error("createConnectedEventsForQueuedBlindTransfer: failed to create call events, " +
                    "because of insufficient participants.");
            return callEventsList;
        }

        // first call - inbound
        Collection<String> participantsForFirstCall = createParticipantsList(caller, secondAgent);
        CallEvent<CiscoFinesseCall> firstCallEvent = new CallEvent<>(ciscoFinesseCall, participantsForFirstCall);
        setInboundCallParameters(firstCallEvent, caller, secondAgent, CallEvent.PSCallStatus.Connected, CallTag.BlindTransfer);
        setCallVariables(firstCallEvent, callVariables);

        logger.debug("createConnectedEventsForQueuedBlindTransfer: connected inbound event for {} and {} has been created.",
                caller.getMediaAddress(), secondAgent.getMediaAddress());
        callEventsList.add(firstCallEvent);

        if (caller.isInternal()) {
            // second call - connected outbound from second agent to caller
            Collection<String> participantsForSecondCall = createParticipantsList(secondAgent, caller);
            CallEvent<CiscoFinesseCall> secondCallEvent = new CallEvent<>(ciscoFinesseCall, participantsForSecondCall);
            setOutboundCallParameters(secondCallEvent, secondAgent, caller, CallEvent.PSCallStatus.Connected, CallTag.BlindTransfer);
            setCallVariables(secondCallEvent, callVariables);

            logger.debug("createConnectedEventsForQueuedBlindTransfer: connected outbound event for {} and {} has been created.",
                    secondAgent.getMediaAddress(), caller.getMediaAddress());
            callEventsList.add(secondCallEvent);
        }

        return callEventsList;
    }

    /**
     * Pairs the active external target with the third agent in ALERTING state and builds two
     * inbound events with the status parsed from the Finesse event and no tag: the first passes
     * agent then external to setInboundCallParameters, the second passes external then agent.
     */
    private Collection<PSEvent> createConnectedEventsCalledAgentAndTransferAgentForBlindTransfer(FinesseCallEvent finesseCallEvent) {

        Participant external = FinesseHandlerUtils.findActiveTargetExternalWithoutStateCause(finesseCallEvent, participants);
        Participant agent = FinesseHandlerUtils.findThirdAgentWithoutStateCauseInGivenState(finesseCallEvent, participants, Participant.State.ALERTING);

        if (external == null || agent == null) {
            logger.error("createConnectedEventsCalledAgentAndTransferAgentForBlindTransfer: " +
                    "failed to create hangup call events, because of insufficient participants.");
            // Fails with the still-empty shared list if either the external target or the alerting
            // third agent is not found.
            return callEventsList;
        }

        // first call - inbound
        Collection<String> participantsForFirstCall = createParticipantsList(external, agent);
        CallEvent<CiscoFinesseCall> firstCallEvent = new CallEvent<>(ciscoFinesseCall, participantsForFirstCall);
        // The status comes from parseCallStatus rather than a fixed value, so these events follow
        // the Finesse event's own call state.
        setInboundCallParameters(firstCallEvent, agent, external, FinesseHandlerUtils.parseCallStatus(finesseCallEvent), null);
        setCallVariables(firstCallEvent, callVariables);

        logger.debug("createConnectedEventsCalledAgentAndTransferAgentForBlindTransfer: inbound event for {} and {} has been created.",
                agent.getMediaAddress(), external.getMediaAddress());
        callEventsList.add(firstCallEvent);

        // second call - inbound
        Collection<String> participantsForSecondCall = createParticipantsList(agent, external);
        CallEvent<CiscoFinesseCall> secondCallEvent = new CallEvent<>(ciscoFinesseCall, participantsForSecondCall);
        setInboundCallParameters(secondCallEvent, external, agent, FinesseHandlerUtils.parseCallStatus(finesseCallEvent), null);
        setCallVariables(secondCallEvent, callVariables);

        logger.debug("createConnectedEventsCalledAgentAndTransferAgentForBlindTransfer: inbound event for {} and {} has been created.",
                external.getMediaAddress(), agent.getMediaAddress());
        callEventsList.add(secondCallEvent);

        return callEventsList;
    }

    /**
     * Builds a single inbound Hangup event, without a tag, from the DROPPED from-address agent to
     * the third agent in ALERTING state.
     */
    private Collection<PSEvent> createBlindTransferHangupEventsForCallerAndCalledAgent(FinesseCallEvent finesseCallEvent) {

        Participant firstParticipant = FinesseHandlerUtils.findFromAddressAgentWithoutStateCauseInGivenState(finesseCallEvent, participants, Participant.State.DROPPED);
        Participant secondParticipant = FinesseHandlerUtils.findThirdAgentWithoutStateCauseInGivenState(finesseCallEvent, participants, Participant.State.ALERTING);

        if (firstParticipant == null || secondParticipant == null) {
            logger.error("createBlindTransferHangupEventsForCallerAndCalledAgent: " +
                    "failed to create hangup call events, because of insufficient participants.");
            return callEventsList;
        }

        // first call - inbound
        Collection<String> participantsForCall = createParticipantsList(firstParticipant, secondParticipant);
        CallEvent<CiscoFinesseCall> callEvent = new CallEvent<>(ciscoFinesseCall, participantsForCall);
        FinesseHandlerUtils.setInboundCallParameters(callEvent, firstParticipant, secondParticipant, CallEvent.PSCallStatus.Hangup, null);
        setCallVariables(callEvent, callVariables);

        logger.debug("createBlindTransferHangupEventsForCallerAndCalledAgent: " +
                "inbound event for {} and {} has been created.", firstParticipant.getMediaAddress(), secondParticipant.getMediaAddress());
        callEventsList.add(callEvent);

        return callEventsList;
    }

    /**
     * Builds one inbound event with the parsed status and no tag; the event's participant list
     * holds the agent and the external target, but the call parameters name a stand-alone
     * Participant carrying only the event's from address as one party and the agent as the other.
     */
    private Collection<PSEvent> createBlindTransferConnectedEventsForAgentAndExternalParty(FinesseCallEvent finesseCallEvent) {

        Participant external = FinesseHandlerUtils.findActiveTargetExternalWithoutStateCause(finesseCallEvent, participants);
        Participant agent = FinesseHandlerUtils.findThirdAgentWithoutStateCauseInGivenState(finesseCallEvent, participants, Participant.State.ACTIVE);
        // Created before the null check, with only the media address set, so it stands for the
        // from address without any of the other participant details.
        Participant fromAddress = new Participant();
        fromAddress.setMediaAddress(finesseCallEvent.getFromAddress());

        if (agent == null || external == null) {
            logger.error("createBlindTransferConnectedEventsForAgentAndExternalParty: " +
                    "failed to create hangup call events, because of insufficient participants.");
            return callEventsList;
        }

        // first call - inbound
        Collection<String> participantsForCall = createParticipantsList(agent, external);
        CallEvent<CiscoFinesseCall> callEvent = new CallEvent<>(ciscoFinesseCall, participantsForCall);
        setInboundCallParameters(callEvent, fromAddress, agent, FinesseHandlerUtils.parseCallStatus(finesseCallEvent), null);
        setCallVariables(callEvent, callVariables);

        logger.debug("createBlindTransferConnectedEventsForAgentAndExternalParty: " +
                "inbound event for {} and {} has been created.", fromAddress.getMediaAddress(), agent.getMediaAddress());
        callEventsList.add(callEvent);

        return callEventsList;
    }

    /**
     * Pairs the active source agent with an agent other than the from address and builds a
     * Connected inbound event from source to third agent plus the mirrored Connected outbound
     * event from third to source, both without a tag.
     */
    private Collection<PSEvent> createBlindTransferConnectedEventsForThreeAgents(FinesseCallEvent finesseCallEvent) {

        Participant sourceAgent = FinesseHandlerUtils.findActiveSourceAgentWithoutStateCause(finesseCallEvent, participants);
        Participant thirdAgent = FinesseHandlerUtils.findParticipantAsAgentOtherThanFromAddress(finesseCallEvent, participants);

        if (sourceAgent == null || thirdAgent == null) {
            logger.error("createBlindTransferConnectedEventsForThreeAgents: " +
                    "failed to create hangup call events, because of insufficient participants.");
            return callEventsList;
        }

        // first call - inbound
        Collection<String> participantsForFirstCall = createParticipantsList(sourceAgent, thirdAgent);
        CallEvent<CiscoFinesseCall> firstCallEvent = new CallEvent<>(ciscoFinesseCall, participantsForFirstCall);
        setInboundCallParameters(firstCallEvent, sourceAgent, thirdAgent, CallEvent.PSCallStatus.Connected, null);
        setCallVariables(firstCallEvent, callVariables);

        logger.debug("createBlindTransferConnectedEventsForThreeAgents: " +
                "inbound event for {} and {} has been created.", thirdAgent.getMediaAddress(), sourceAgent.getMediaAddress());
        callEventsList.add(firstCallEvent);

        // second call - outbound
        Collection<String> participantsForSecondCall = createParticipantsList(thirdAgent, sourceAgent);
        CallEvent<CiscoFinesseCall> secondCallEvent = new CallEvent<>(ciscoFinesseCall, participantsForSecondCall);
        setOutboundCallParameters(secondCallEvent, thirdAgent, sourceAgent, CallEvent.PSCallStatus.Connected, null);
        setCallVariables(secondCallEvent, callVariables);

        logger.debug("createBlindTransferConnectedEventsForThreeAgents: " +
                "outbound event for {} and {} has been created.", sourceAgent.getMediaAddress(), thirdAgent.getMediaAddress());
        callEventsList.add(secondCallEvent);

        return callEventsList;
    }

    /**
     * Fallback builder: pairs any external participant with an agent whose state follows the call
     * state, then builds one inbound event tagged BlindTransfer from the from address to that
     * agent, with the parsed status.
     */
    private Collection<PSEvent> createBlindTransferCallEvents(FinesseCallEvent finesseCallEvent) {

        Participant external = FinesseHandlerUtils.findExternalParticipant(participants);

        Participant agent;
        // An ALERTING call looks for an ALERTING agent; any other call state, for example HELD,
        // looks for an ACTIVE agent instead.
        if (finesseCallEvent.getState().equals(FinesseCallEvent.CallState.ALERTING)) {
            agent = FinesseHandlerUtils.findAgentInGivenState(participants, Participant.State.ALERTING);
        } else {
            agent = FinesseHandlerUtils.findAgentInGivenState(participants, Participant.State.ACTIVE);
        }

        Participant fromAddress = new Participant();
        fromAddress.setMediaAddress(finesseCallEvent.getFromAddress());

        // If no agent in the chosen state or no external participant is found, the empty shared
        // list is returned and no event is built.
        if (agent == null || external == null) {
            logger.error("createBlindTransferCallEvents: " +
                    "failed to create hangup call events, because of insufficient participants.");
            return callEventsList;
        }

        // first call - inbound
        Collection<String> participantsForCall = createParticipantsList(agent, external);
        CallEvent<CiscoFinesseCall> callEvent = new CallEvent<>(ciscoFinesseCall, participantsForCall);
        setInboundCallParameters(callEvent, fromAddress, agent, FinesseHandlerUtils.parseCallStatus(finesseCallEvent), CallTag.BlindTransfer);
        setCallVariables(callEvent, callVariables);

        logger.debug("createBlindTransferCallEvents: " +
                "inbound event for {} and {} has been created.", fromAddress.getMediaAddress(), agent.getMediaAddress());
        callEventsList.add(callEvent);

        return callEventsList;

    }

    /**
     * Holds for a POST event in ALERTING state with exactly three participants in the passed
     * collection, an INITIATED caller, an alerting agent, and a first participant that is not the
     * dialed number, the DNIS or the to address.
     */
    private boolean shouldRingingEventsForBlindTransferBeCreated(FinesseCallEvent finesseCallEvent, Collection<Participant> participants) {
        Participant caller = FinesseHandlerUtils.findParticipantAsFromAddress(finesseCallEvent, participants);
        Participant firstParticipant = FinesseHandlerUtils.findParticipantOtherThanFromAndToAddress(finesseCallEvent, participants);
        Participant secondParticipant = FinesseHandlerUtils.findAgentInGivenState(participants, Participant.State.ALERTING);

        // When the participant that is neither from nor to address is the alerting agent itself,
        // the checks below would test that agent against the dialed number, DNIS and to address,
        // so the first participant is looked up again as the queue participant matched by
        // queueCtiPortsRegex; if none matches, it becomes null and the predicate is false.
        if (caller != null && firstParticipant != null && secondParticipant != null && (firstParticipant.getMediaAddress().equals(secondParticipant.getMediaAddress()))) {
            firstParticipant = FinesseHandlerUtils.findQueueParticipant(participants, queueCtiPortsRegex);
        }

        boolean shouldRingingEventsForBlindTransferBeCreated =
                caller != null
                        && firstParticipant != null
                        && secondParticipant != null
                        && FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.POST)
                        && FinesseHandlerUtils.isEventWithCallState(finesseCallEvent, FinesseCallEvent.CallState.ALERTING)
                        && participants.size() == 3
                        && isParticipantInGivenStatus(caller, Participant.State.INITIATED)
                        && !isParticipantAsDialedNumber(finesseCallEvent, firstParticipant)
                        && !isParticipantAsDNIS(finesseCallEvent, firstParticipant)
                        && !isParticipantAsToAddress(finesseCallEvent, firstParticipant);

        logger.debug("FinesseOfferedEvHandlerBase: shouldRingingEventsForBlindTransferBeCreated() returning {}.", shouldRingingEventsForBlindTransferBeCreated);
        return shouldRingingEventsForBlindTransferBeCreated;
    }

    /**
     * Reads the participants field, while the size check counts the participants inside the
     * Finesse event itself, so the two lists need to agree for this test to mean what it checks.
     */
    private boolean shouldCreateOfferedHeldEvent(FinesseCallEvent finesseCallEvent) {

        Participant heldParticipant = FinesseHandlerUtils.findParticipantInGivenState(participants, Participant.State.HELD);
        Participant secondParticipant = FinesseHandlerUtils.findParticipantInGivenState(participants, Participant.State.ACTIVE);

        // Needs one HELD participant, one ACTIVE participant, a PUT event in ACTIVE call state and
        // exactly two participants in the event.
        boolean shouldCreateOfferedHeldEvent =
                heldParticipant != null
                        && secondParticipant != null
                        && FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.PUT)
                        && FinesseHandlerUtils.isEventWithCallState(finesseCallEvent, FinesseCallEvent.CallState.ACTIVE)
                        && finesseCallEvent.getParticipants().size() == 2;

        logger.debug("FinesseOfferedEvHandler: shouldCreateOfferedHeldEvent() returning {}.", shouldCreateOfferedHeldEvent);

        return shouldCreateOfferedHeldEvent;
    }

    /**
     * The DROPPED participant is only used in these checks, where it must not be the dialed
     * number, DNIS or to address; the builder for this case does not use it.
     */
    private boolean shouldConnectedEventsForQueuedBlindTransferBeCreated(FinesseCallEvent finesseCallEvent, Collection<Participant> participants) {

        Participant caller = FinesseHandlerUtils.findParticipantAsFromAddressInActiveState(finesseCallEvent, participants);
        Participant firstAgent = FinesseHandlerUtils.findParticipantInGivenState(participants, Participant.State.DROPPED);
        Participant secondAgent = FinesseHandlerUtils.findParticipantAsAgentOtherThanFromAddress(finesseCallEvent, participants);

        // Counts the passed participants collection, unlike the next predicates, which count the
        // event's own participant list.
        boolean shouldConnectedEventsForQueuedBlindTransferBeCreated =
                caller != null
                        && firstAgent != null
                        && secondAgent != null
                        && FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.PUT)
                        && FinesseHandlerUtils.isEventWithCallState(finesseCallEvent, FinesseCallEvent.CallState.ACTIVE)
                        && participants.size() == 3
                        && !isParticipantAsDialedNumber(finesseCallEvent, firstAgent)
                        && !isParticipantAsDNIS(finesseCallEvent, firstAgent)
                        && !isParticipantAsToAddress(finesseCallEvent, firstAgent);

        logger.debug("FinesseOfferedEvHandlerBase: shouldConnectedEventsForQueuedBlindTransferBeCreated() returning {}.", shouldConnectedEventsForQueuedBlindTransferBeCreated);

        return shouldConnectedEventsForQueuedBlindTransferBeCreated;
    }

    /**
     * Needs a PUT event with three participants in the event, an active external target, an
     * INITIATED from-address agent and an ALERTING third agent; the call state itself is not
     * checked.
     */
    private boolean shouldConnectedEventsForBlindTransferBeCreated(FinesseCallEvent finesseCallEvent, Collection<Participant> participants) {

        Participant firstParticipant = FinesseHandlerUtils.findActiveTargetExternalWithoutStateCause(finesseCallEvent, participants);
        Participant secondParticipant = FinesseHandlerUtils.findFromAddressAgentWithoutStateCauseInGivenState(finesseCallEvent, participants, Participant.State.INITIATED);
        Participant thirdParticipant = FinesseHandlerUtils.findThirdAgentWithoutStateCauseInGivenState(finesseCallEvent, participants, Participant.State.ALERTING);

        boolean shouldConnectedEventsForBlindTransferBeCreated =
                FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.PUT)
                        && finesseCallEvent.getParticipants().size() == 3
                        && firstParticipant != null
                        && secondParticipant != null
                        && thirdParticipant != null;
        logger.debug("FinesseOfferedEvHandlerBase: shouldConnectedEventsForBlindTransferBeCreated() returning {}.", shouldConnectedEventsForBlindTransferBeCreated);

        return shouldConnectedEventsForBlindTransferBeCreated;
    }

    /**
     * Same shape as the connected predicate above except that the from-address agent must be
     * DROPPED; both need an ALERTING third agent and the same external target.
     */
    private boolean shouldHangupEventsForBlindTransferBeCreated(FinesseCallEvent finesseCallEvent, Collection<Participant> participants) {

        Participant external = FinesseHandlerUtils.findActiveTargetExternalWithoutStateCause(finesseCallEvent, participants);
        Participant firstAgent = FinesseHandlerUtils.findFromAddressAgentWithoutStateCauseInGivenState(finesseCallEvent, participants, Participant.State.DROPPED);
        Participant secondAgent = FinesseHandlerUtils.findThirdAgentWithoutStateCauseInGivenState(finesseCallEvent, participants, Participant.State.ALERTING);

        boolean shouldHangupEventsForBlindTransferBeCreated =
                FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.PUT)
                        && finesseCallEvent.getParticipants().size() == 3
                        && external != null
                        && firstAgent != null
                        && secondAgent != null;

        logger.debug("FinesseOfferedEvHandlerBase: shouldHangupEventsForBlindTransferBeCreated() returning {}.", shouldHangupEventsForBlindTransferBeCreated);
        return shouldHangupEventsForBlindTransferBeCreated;
    }

    /**
     * Needs a PUT event with two participants in the event, an active external target and a third
     * agent in ACTIVE state; the call state is not checked.
     */
    private boolean shouldBlindTransferConnectedEventsForAgentAndExternalPartyBeCreated(FinesseCallEvent finesseCallEvent, Collection<Participant> participants) {
        Participant external = FinesseHandlerUtils.findActiveTargetExternalWithoutStateCause(finesseCallEvent, participants);
        Participant agent = FinesseHandlerUtils.findThirdAgentWithoutStateCauseInGivenState(finesseCallEvent, participants, Participant.State.ACTIVE);

        boolean shouldBlindTransferConnectedEventsForAgentAndExternalPartyBeCreated =
                FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.PUT)
                        && finesseCallEvent.getParticipants().size() == 2
                        && external != null
                        && agent != null;

        logger.debug("FinesseOfferedEvHandlerBase: shouldBlindTransferConnectedEventsForAgentAndExternalPartyBeCreated() " +
                "returning {}.", shouldBlindTransferConnectedEventsForAgentAndExternalPartyBeCreated);

        return shouldBlindTransferConnectedEventsForAgentAndExternalPartyBeCreated;
    }

    /**
     * Needs a PUT event with two participants in the event, an active source agent and an agent
     * other than the from address.
     */
    private boolean shouldBlindTransferConnectedEventsForThreeAgentsBeCreated(FinesseCallEvent finesseCallEvent, Collection<Participant> participants) {

        Participant sourceAgent = FinesseHandlerUtils.findActiveSourceAgentWithoutStateCause(finesseCallEvent, participants);
        Participant thirdAgent = FinesseHandlerUtils.findParticipantAsAgentOtherThanFromAddress(finesseCallEvent, participants);

        boolean shouldBlindTransferConnectedEventsForThreeAgentsBeCreated =
                FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.PUT)
                        && finesseCallEvent.getParticipants().size() == 2
                        && sourceAgent != null
                        && thirdAgent != null;

        logger.debug("FinesseOfferedEvHandlerBase: shouldBlindTransferConnectedEventsForThreeAgentsBeCreated() " +
                "returning {}.", shouldBlindTransferConnectedEventsForThreeAgentsBeCreated);

        return shouldBlindTransferConnectedEventsForThreeAgentsBeCreated;
    }

    /**
     * Chooses the direction from the internal party's role: if it is the event's from address, the
     * event is outbound, otherwise inbound; in both cases the other participant goes first and the
     * internal one second to the parameter setter, no tag is set, and the participant list puts
     * the internal party first.
     */
    private CallEvent<CiscoFinesseCall> createCallEventForInternalParticipant(FinesseCallEvent finesseCallEvent, Participant internal, Participant secondParticipant, CallEvent.PSCallStatus callStatus) {
        Collection<String> participantsForCall = createParticipantsList(internal, secondParticipant);
        CallEvent<CiscoFinesseCall> callEvent = new CallEvent<>(ciscoFinesseCall, participantsForCall);

        if (isParticipantAsFromAddress(finesseCallEvent, internal)) {
            setOutboundCallParameters(callEvent, secondParticipant, internal, callStatus, null);
        } else {
            setInboundCallParameters(callEvent, secondParticipant, internal, callStatus, null);
        }

        setCallVariables(callEvent, callVariables);
        return callEvent;
    }
}
