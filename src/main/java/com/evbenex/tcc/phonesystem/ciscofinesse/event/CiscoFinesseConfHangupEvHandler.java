/*
 * Turns a Finesse call event on a conference or consult call into the call events the rest of the
 * system uses when a party leaves the call. getCallEvents runs a fixed sequence of scenario
 * predicates and hands the event to the builder of the first one that matches. The predicates look
 * at the REST method of the event, the participant count, and which address the first DROPPED
 * participant holds. Each builder picks caller and agent roles out of the participant list, fills
 * CallEvents through the inbound or outbound setters and copies the call variables into each one.
 * Two builders first ask FinesseUtils to hang up parties that are still connected, passing the
 * injected configuration and user map.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event;

import static com.evbenex.tcc.manager.CallTag.Conference;
import static com.evbenex.tcc.manager.CallTag.Consult;
import static com.evbenex.tcc.manager.psevents.CallEvent.PSCallStatus.Connected;
import static com.evbenex.tcc.manager.psevents.CallEvent.PSCallStatus.Hangup;

import com.evbenex.tcc.manager.CallData;
import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseConfig;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.CallVariable;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseEvent.Method;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.Participant;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.CiscoFinesseCall;
import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.Ccm.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-event state: both fields are set once in the constructor, and every method works
 * only on the event and participants passed to it.
 */
public class CiscoFinesseConfHangupEvHandler {
	private static final Logger logger = LoggerFactory.getLogger(CiscoFinesseConfHangupEvHandler.class);

	/**
	 * Read only when a builder hangs a party up remotely, where it is passed unchanged to
	 * FinesseUtils.hangupCallRemotely.
	 */
	private final CiscoFinesseConfig ciscoFinesseConfig;
	/**
	 * String-keyed user map handed to FinesseUtils.hangupCallRemotely together with the config;
	 * the constructor keeps the given reference, so later changes the owner makes to the map are
	 * visible here.
	 */
	private final Map<String, User> conferenceUsers;

	/**
	 * Stores both references as given, without checking them.
	 */
	public CiscoFinesseConfHangupEvHandler(
			final CiscoFinesseConfig ciscoFinesseConfig,
			final Map<String, User> conferenceUsers) {
		this.ciscoFinesseConfig = ciscoFinesseConfig;
		this.conferenceUsers = conferenceUsers;
	}

	/**
	 * Returns the events of the first scenario whose predicate holds, so the order of the checks
	 * is part of the behaviour: moving one can send an event to a different builder. The
	 * predicates take the dropped participant from the participants argument but mostly count the
	 * event's own list, and the builders read roles from the event's own list, so both should
	 * describe the same call.
	 */
	public Collection<? extends PSEvent> getCallEvents(final FinesseCallEvent finesseCallEvent,
													   final Collection<Participant> participants) {
		// scenario: conference hand over
		if (doesFirstAgentHandOverConference(finesseCallEvent, participants)) {
			logger.debug("CiscoFinesseConfHangupEvHandler: createConferenceHandoverEvents()");
			return createConferenceHandoverEvents(finesseCallEvent);
		}

		// scenario: caller hangs up call while still in conference
		if (doesCallerHangupCallWhileInConference(finesseCallEvent, participants)) {
			logger.debug("CiscoFinesseConfHangupEvHandler: createConferenceHangupEventsAfterCallersHangup()");
			return createConferenceHangupEventsAfterCallersHangup(finesseCallEvent);
		}

		// scenario: second agent hangs up call while all other participants still active
		if (doesSecondAgentHangupCallWhileInConference(finesseCallEvent, participants)) {
			logger.debug("CiscoFinesseConfHangupEvHandler: createConferenceHangupEventsAfterSecondAgentsHangup()");
			return createConferenceHangupEventsAfterSecondAgentsHangup(finesseCallEvent);
		}

		// scenario: second agent hangs up call with customer only after conference in transfer finished
		if (doesSecondAgentHangupCallWithCustomerAfterConference(finesseCallEvent, participants)) {
			logger.debug("CiscoFinesseConfHangupEvHandler: createHangupEventForSecondAgentAfterHandOver()");
			return createHangupEventForSecondAgentAfterHandOver(finesseCallEvent);
		}

		// scenario: caller hangs up call after conference end in case of consult call
		if (doesCallerHangupCallAfterConferenceEnd(finesseCallEvent, participants)) {
			logger.debug("CiscoFinesseConfHangupEvHandler: createHangupEventsForCallersHangupAfterConferenceEnd()");
			return createHangupEventsForCallersHangupAfterConferenceEnd(finesseCallEvent);
		}

		// scenario: agent hangups call after conference end in case of consult call
		if (doesAgentHangupCallAfterConferenceEnd(finesseCallEvent, participants)) {
			logger.debug("CiscoFinesseConfHangupEvHandler: createHangupEventsForAgentsHangupAfterConferenceEnd()");
			return createHangupEventsForAgentsHangupAfterConferenceEnd(finesseCallEvent);
		}

		// scenario: only one participant is left and it is dropped
		if (isOneParticipantAndIsDropped(participants)
				&& finesseCallEvent.getEvent().equals(Method.DELETE)) {
			logger.debug("CiscoFinesseConfHangupEvHandler: createConferenceHangupEventsForLastParticipantAfterConference");
			return createConferenceHangupEventsForLastParticipantAfterConference(finesseCallEvent);
		}

		// scenario: three participants, the dropped one is the dialed number and toAddress but not the DNIS
		if (doesParticipantHangupCallWhileInConference(finesseCallEvent, participants)) {
			logger.debug("CiscoFinesseConfHangupEvHandler: createConferenceACABHangupForAandB3P()");
			return createConferenceHangupEventsForDNISAndDNMismatch(finesseCallEvent);
		}

		// Catches any DELETE not claimed above, for example a two-party DELETE whose dropped
		// participant is the fromAddress or toAddress, or a DELETE with no dropped participant.
		if (finesseCallEvent.getEvent().equals(Method.DELETE)) {
			logger.debug("CiscoFinesseConfHangupEvHandler: createConferenceHangupEvents()");
			return createConferenceHangupEvents(finesseCallEvent);
		}

		// Every other method, and any PUT without a DROPPED participant, produces no events.
		return Collections.emptyList();
	}

	/**
	 * Ends the conference leg between the caller and the first agent, who is the dropped
	 * toAddress, and ends the consult leg between the two agents. It then opens a Connected leg
	 * between the caller and the second agent. An external caller yields up to four events and an
	 * internal caller up to six, in the order they are built below.
	 */
	public Collection<CallEvent<CiscoFinesseCall>> createConferenceHandoverEvents(final FinesseCallEvent finesseCallEvent) {
		final Collection<CallEvent<CiscoFinesseCall>> callEventsList = new ArrayList<>();
		// This one CiscoFinesseCall is shared by every CallEvent the method returns, and each
		// builder below follows the same pattern.
		final CiscoFinesseCall finesseCall = new CiscoFinesseCall(finesseCallEvent);

		final Collection<Participant> participants = finesseCallEvent.getParticipants();
		final Collection<CallVariable> callVariables = finesseCallEvent.getMediaProperties().getCallVariables();

		// Roles come from address and state: the caller is the fromAddress participant, the first
		// agent is the first DROPPED participant (the predicate made sure it is the toAddress),
		// and the second agent is the first participant that is neither the fromAddress nor
		// DROPPED. Each finder returns null when nothing matches.
		final Participant caller = findParticipantAsFromAddress(finesseCallEvent, participants);
		final Participant firstAgent = findParticipantInGivenState(participants, Participant.State.DROPPED);
		final Participant secondAgent = findParticipantAsOtherThanFromAddressAndNotInDroppedState(finesseCallEvent, participants);

		// first call event: conference inbound hangup
		Collection<String> participantsForFirstCall = setParticipants(caller, firstAgent);
		// setParticipants returns an empty list when either role is null, so the CallEvent is
		// still built and is then rejected by the completeness check below.
		CallEvent<CiscoFinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);

		// Inbound mapping: the first participant's address becomes the originating number and the
		// second's becomes the extension; a null participant leaves its field unset.
		setInboundCallParameters(firstCallEvent, caller, firstAgent, Hangup, Conference);
		// The event's call variables are copied into every CallEvent, including ones that the
		// check below then drops.
		setCallVariables(firstCallEvent, callVariables);

		// Because the setters skip a null participant, this test keeps out any event whose caller
		// or callee could not be found.
		if (firstCallEvent.getOriginatingPhoneNumber() != null
				&& firstCallEvent.getExtension() != null) {
			logger.debug("createConferenceHandoverEvents: conference inbound hangup event for {} and {} has been created.",
					caller.getMediaAddress(), firstAgent.getMediaAddress());
			callEventsList.add(firstCallEvent);
		} else {
			logger.debug("createConferenceHandoverEvents: conference inbound hangup event has not been created - at least one of participants is null.");
		}

		// second call event: conference outbound hangup
		if (caller.isInternal()) {
			Collection<String> participantsForSecondCall = setParticipants(firstAgent, caller);
			CallEvent<CiscoFinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForSecondCall);

			setOutboundCallParameters(secondCallEvent, firstAgent, caller, Hangup, Conference);
			setCallVariables(secondCallEvent, callVariables);

			if (secondCallEvent.getOriginatingPhoneNumber() != null
					&& secondCallEvent.getExtension() != null) {
				logger.debug("createConferenceHandoverEvents: second conference outbound hangup event for {} and {} has been created.",
						firstAgent.getMediaAddress(), caller.getMediaAddress());
				callEventsList.add(secondCallEvent);
			} else {
				logger.debug("createConferenceHandoverEvents: second conference outbound hangup event has not been created - at least one of participants is null.");
			}
		}

		// third call event: consult hangup outbound
		Collection<String> participantsForThirdCall = setParticipants(secondAgent, firstAgent);
		CallEvent<CiscoFinesseCall> thirdCallEvent = new CallEvent<>(finesseCall, participantsForThirdCall);

		setOutboundCallParameters(thirdCallEvent, secondAgent, firstAgent, Hangup, Consult);
		setCallVariables(thirdCallEvent, callVariables);

		if (thirdCallEvent.getOriginatingPhoneNumber() != null
				&& thirdCallEvent.getExtension() != null) {
			logger.debug("createConferenceHandoverEvents: first consult hangup outbound event for {} and {} has been created.",
					secondAgent.getMediaAddress(), firstAgent.getMediaAddress());
			callEventsList.add(thirdCallEvent);
		} else {
			logger.debug("createConferenceHandoverEvents: first consult hangup outbound event has not been created - at least one of participants is null.");
		}

		// fourth call event: consult hangup inbound
		Collection<String> participantsForFourthCall = setParticipants(firstAgent, secondAgent);
		CallEvent<CiscoFinesseCall> fourthCallEvent = new CallEvent<>(finesseCall, participantsForFourthCall);

		setInboundCallParameters(fourthCallEvent, firstAgent, secondAgent, Hangup, Consult);
		setCallVariables(fourthCallEvent, callVariables);

		if (fourthCallEvent.getOriginatingPhoneNumber() != null
				&& fourthCallEvent.getExtension() != null) {
			logger.debug("createConferenceHandoverEvents: second consult hangup inbound event for {} and {} has been created.",
					firstAgent.getMediaAddress(), secondAgent.getMediaAddress());
			callEventsList.add(fourthCallEvent);
		} else {
			logger.debug("createConferenceHandoverEvents: second consult hangup inbound event has not been created - at least one of participants is null.");
		}

		// fifth call event: new connected inbound
		Collection<String> participantsForFifthCall = setParticipants(caller, secondAgent);
		CallEvent<CiscoFinesseCall> fifthCallEvent = new CallEvent<>(finesseCall, participantsForFifthCall);

		setInboundCallParameters(fifthCallEvent, caller, secondAgent, Connected, Consult);
		setCallVariables(fifthCallEvent, callVariables);

		if (fifthCallEvent.getOriginatingPhoneNumber() != null
				&& fifthCallEvent.getExtension() != null) {
			logger.debug("createConferenceHandoverEvents: new connected inbound event for {} and {} has been created.",
					caller.getMediaAddress(), secondAgent.getMediaAddress());
			callEventsList.add(fifthCallEvent);
		} else {
			logger.debug("createConferenceHandoverEvents: new connected inbound event has not been created - at least one of participants is null.");
		}

		// sixth call event: new connected outbound
		if (caller.isInternal()) {
			Collection<String> participantsForSixthCall = setParticipants(secondAgent, caller);
			CallEvent<CiscoFinesseCall> sixthCallEvent = new CallEvent<>(finesseCall, participantsForSixthCall);

			setOutboundCallParameters(sixthCallEvent, secondAgent, caller, Connected, Consult);
			setCallVariables(sixthCallEvent, callVariables);

			if (sixthCallEvent.getOriginatingPhoneNumber() != null
					&& sixthCallEvent.getExtension() != null) {
				logger.debug("createConferenceHandoverEvents: new connected outbound event for {} and {} has been created.",
						secondAgent.getMediaAddress(), caller.getMediaAddress());
				callEventsList.add(sixthCallEvent);
			} else {
				logger.debug("createConferenceHandoverEvents: new connected outbound event has not been created - at least one of participants is null.");
			}
		}

		// Example: an external caller with all three roles found gives, in order, conference
		// hangup inbound, consult hangup outbound, consult hangup inbound and connected inbound.
		return callEventsList;
	}

	/**
	 * Tears down the whole conference after the caller, the dropped fromAddress, leaves. The first
	 * agent is the toAddress participant and the second agent is the participant holding neither
	 * address, in any state. It reports the conference hangup between the caller and the first
	 * agent, with an outbound mirror for an internal caller, and both directions of the consult
	 * leg between the agents: up to four events.
	 */
	public Collection<CallEvent<CiscoFinesseCall>> createConferenceHangupEventsAfterCallersHangup(final FinesseCallEvent finesseCallEvent) {
		final Collection<CallEvent<CiscoFinesseCall>> callEventsList = new ArrayList<>();
		final CiscoFinesseCall finesseCall = new CiscoFinesseCall(finesseCallEvent);

		final Collection<Participant> participants = finesseCallEvent.getParticipants();
		final Collection<CallVariable> callVariables = finesseCallEvent.getMediaProperties().getCallVariables();

		final Participant caller = findParticipantInGivenState(participants, Participant.State.DROPPED);
		final Participant firstAgent = findParticipantAsToAddress(finesseCallEvent, participants);
		final Participant secondAgent = findParticipantOtherThanFromAndToAddress(finesseCallEvent, participants);

		// hang up the conference completely
		if (firstAgent != null && secondAgent != null) {
			FinesseUtils.hangupCallRemotely(firstAgent.getMediaAddress(), finesseCallEvent, conferenceUsers, ciscoFinesseConfig);
			FinesseUtils.hangupCallRemotely(secondAgent.getMediaAddress(), finesseCallEvent, conferenceUsers, ciscoFinesseConfig);
		}

		// first call event: conference inbound hangup
		Collection<String> participantsForFirstCall = setParticipants(caller, firstAgent);
		CallEvent<CiscoFinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);

		setInboundCallParameters(firstCallEvent, caller, firstAgent, Hangup, Conference);
		setCallVariables(firstCallEvent, callVariables);

		if (firstCallEvent.getOriginatingPhoneNumber() != null
				&& firstCallEvent.getExtension() != null) {
			logger.debug("createConferenceHangupEventsAfterCallersHangup: conference inbound hangup event for {} and {} has been created.",
					caller.getMediaAddress(), firstAgent.getMediaAddress());
			callEventsList.add(firstCallEvent);
		} else {
			logger.debug("createConferenceHangupEventsAfterCallersHangup: conference inbound hangup event has not been created - at least one of participants is null.");
		}

		// second call event: conference outbound hangup
		if (caller.isInternal()) {
			Collection<String> participantsForSecondCall = setParticipants(firstAgent, caller);
			CallEvent<CiscoFinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForSecondCall);

			setOutboundCallParameters(secondCallEvent, firstAgent, caller, Hangup, Conference);
			setCallVariables(secondCallEvent, callVariables);

			if (secondCallEvent.getOriginatingPhoneNumber() != null
					&& secondCallEvent.getExtension() != null) {
				logger.debug("createConferenceHangupEventsAfterCallersHangup: conference outbound hangup event for {} and {} has been created.",
						firstAgent.getMediaAddress(), caller.getMediaAddress());
				callEventsList.add(secondCallEvent);
			} else {
				logger.debug("createConferenceHangupEventsAfterCallersHangup: conference outbound hangup event has not been created - at least one of participants is null.");
			}
		}

		// third call event: consult hangup outbound
		Collection<String> participantsForThirdCall = setParticipants(secondAgent, firstAgent);
		CallEvent<CiscoFinesseCall> thirdCallEvent = new CallEvent<>(finesseCall, participantsForThirdCall);

		setOutboundCallParameters(thirdCallEvent, secondAgent, firstAgent, Hangup, Consult);
		setCallVariables(thirdCallEvent, callVariables);

		if (thirdCallEvent.getOriginatingPhoneNumber() != null
				&& thirdCallEvent.getExtension() != null) {
			logger.debug("createConferenceHangupEventsAfterCallersHangup: first consult hangup outbound event for {} and {} has been created.",
					secondAgent.getMediaAddress(), firstAgent.getMediaAddress());
			callEventsList.add(thirdCallEvent);
		} else {
			logger.debug("createConferenceHangupEventsAfterCallersHangup: first consult hangup outbound event has not been created - at least one of participants is null.");
		}

		// fourth call event: consult hangup inbound
		Collection<String> participantsForFourthCall = setParticipants(firstAgent, secondAgent);
		CallEvent<CiscoFinesseCall> fourthCallEvent = new CallEvent<>(finesseCall, participantsForFourthCall);

		setInboundCallParameters(fourthCallEvent, firstAgent, secondAgent, Hangup, Consult);
		setCallVariables(fourthCallEvent, callVariables);

		if (fourthCallEvent.getOriginatingPhoneNumber() != null
				&& fourthCallEvent.getExtension() != null) {
			logger.debug("createConferenceHangupEventsAfterCallersHangup: second consult hangup inbound event for {} and {} has been created.",
					firstAgent.getMediaAddress(), secondAgent.getMediaAddress());
			callEventsList.add(fourthCallEvent);
		} else {
			logger.debug("createConferenceHangupEventsAfterCallersHangup: second consult hangup inbound event has not been created - at least one of participants is null.");
		}

		return callEventsList;
	}

	/**
	 * Handles the added agent dropping while the caller and first agent stay on. It reports both
	 * directions of the consult leg between the agents, then a conference hangup from the caller
	 * to the second agent. There is no isInternal() branch, so at most three events come back.
	 */
	public Collection<CallEvent<CiscoFinesseCall>> createConferenceHangupEventsAfterSecondAgentsHangup(final FinesseCallEvent finesseCallEvent) {
		final Collection<CallEvent<CiscoFinesseCall>> callEventsList = new ArrayList<>();
		final CiscoFinesseCall finesseCall = new CiscoFinesseCall(finesseCallEvent);

		final Collection<Participant> participants = finesseCallEvent.getParticipants();
		final Collection<CallVariable> callVariables = finesseCallEvent.getMediaProperties().getCallVariables();

		// The caller is the fromAddress participant, the first agent the toAddress participant,
		// and the second agent the first DROPPED participant, which the predicate required to hold
		// neither address.
		final Participant caller = findParticipantAsFromAddress(finesseCallEvent, participants);
		final Participant firstAgent = findParticipantAsToAddress(finesseCallEvent, participants);
		final Participant secondAgent = findParticipantInGivenState(participants, Participant.State.DROPPED);

		// first call event: consult inbound hangup
		Collection<String> participantsForFirstCall = setParticipants(firstAgent, secondAgent);
		CallEvent<CiscoFinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);

		setInboundCallParameters(firstCallEvent, firstAgent, secondAgent, Hangup, Consult);
		setCallVariables(firstCallEvent, callVariables);

		if (firstCallEvent.getOriginatingPhoneNumber() != null
				&& firstCallEvent.getExtension() != null) {
			logger.debug("createConferenceHangupEventsAfterSecondAgentsHangup: consult hangup inbound event for {} and {} has been created.",
					firstAgent.getMediaAddress(), secondAgent.getMediaAddress());
			callEventsList.add(firstCallEvent);
		} else {
			logger.debug("createConferenceHangupEventsAfterSecondAgentsHangup: consult hangup inbound event has not been created - at least one of participants is null.");
		}

		// second call event: consult hangup outbound
		Collection<String> participantsForSecondCall = setParticipants(secondAgent, firstAgent);
		CallEvent<CiscoFinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForSecondCall);

		setOutboundCallParameters(secondCallEvent, secondAgent, firstAgent, Hangup, Consult);
		setCallVariables(secondCallEvent, callVariables);

		if (secondCallEvent.getOriginatingPhoneNumber() != null
				&& secondCallEvent.getExtension() != null) {
			logger.debug("createConferenceHangupEventsAfterSecondAgentsHangup: consult hangup outbound event for {} and {} has been created.",
					secondAgent.getMediaAddress(), firstAgent.getMediaAddress());
			callEventsList.add(secondCallEvent);
		} else {
			logger.debug("createConferenceHangupEventsAfterSecondAgentsHangup: consult hangup outbound event has not been created - at least one of participants is null.");
		}

		// third call event: conference hangup inbound
		Collection<String> participantsForThirdCall = setParticipants(caller, secondAgent);
		CallEvent<CiscoFinesseCall> thirdCallEvent = new CallEvent<>(finesseCall, participantsForThirdCall);

		setInboundCallParameters(thirdCallEvent, caller, secondAgent, Hangup, Conference);
		setCallVariables(thirdCallEvent, callVariables);

		if (thirdCallEvent.getOriginatingPhoneNumber() != null
				&& thirdCallEvent.getExtension() != null) {
			logger.debug("createConferenceHangupEventsAfterSecondAgentsHangup: conference hangup inbound event for {} and {} has been created.",
					caller.getMediaAddress(), secondAgent.getMediaAddress());
			callEventsList.add(thirdCallEvent);
		} else {
			logger.debug("createConferenceHangupEventsAfterSecondAgentsHangup: conference hangup inbound event has not been created - at least one of participants is null.");
		}

		return callEventsList;
	}

	/**
	 * Two-party DELETE after a hand-over: the ACTIVE participant is taken as the caller and the
	 * DROPPED one as the second agent. It returns the consult hangup inbound from caller to agent
	 * and, for an internal caller, its outbound mirror, so at most two events.
	 */
	public Collection<CallEvent<CiscoFinesseCall>> createHangupEventForSecondAgentAfterHandOver(final FinesseCallEvent finesseCallEvent) {
		final Collection<CallEvent<CiscoFinesseCall>> callEventsList = new ArrayList<>();
		final CiscoFinesseCall finesseCall = new CiscoFinesseCall(finesseCallEvent);

		final Collection<Participant> participants = finesseCallEvent.getParticipants();
		final Collection<CallVariable> callVariables = finesseCallEvent.getMediaProperties().getCallVariables();

		// Roles come only from state; with two participants this relies on one being ACTIVE and
		// the other DROPPED, taking the first of each in list order.
		final Participant caller = findParticipantInGivenState(participants, Participant.State.ACTIVE);
		final Participant secondAgent = findParticipantInGivenState(participants, Participant.State.DROPPED);

		// first call event: consult inbound hangup
		Collection<String> participantsForFirstCall = setParticipants(caller, secondAgent);
		CallEvent<CiscoFinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);

		setInboundCallParameters(firstCallEvent, caller, secondAgent, Hangup, Consult);
		setCallVariables(firstCallEvent, callVariables);

		if (firstCallEvent.getOriginatingPhoneNumber() != null
				&& firstCallEvent.getExtension() != null) {
			logger.debug("createHangupEventForSecondAgentAfterHandOver: consult inbound hangup event for {} and {} has been created.",
					caller.getMediaAddress(), secondAgent.getMediaAddress());
			callEventsList.add(firstCallEvent);
		} else {
			logger.debug("createHangupEventForSecondAgentAfterHandOver: consult inbound hangup event has not been created - at least one of participants is null.");
		}

		// second call event: consult outbound hangup
		if (caller.isInternal()) {
			Collection<String> participantsForSecondCall = setParticipants(secondAgent, caller);
			CallEvent<CiscoFinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForSecondCall);

			setOutboundCallParameters(secondCallEvent, secondAgent, caller, Hangup, Consult);
			setCallVariables(secondCallEvent, callVariables);

			if (secondCallEvent.getOriginatingPhoneNumber() != null
					&& secondCallEvent.getExtension() != null) {
				logger.debug("createHangupEventForSecondAgentAfterHandOver: consult outbound hangup event for {} and {} has been created.",
						secondAgent.getMediaAddress(), caller.getMediaAddress());
				callEventsList.add(secondCallEvent);
			} else {
				logger.debug("createHangupEventForSecondAgentAfterHandOver: consult outbound hangup event has not been created - at least one of participants is null.");
			}
		}

		return callEventsList;
	}

	/**
	 * Two-party PUT in which the caller, the dropped fromAddress, leaves after the conference has
	 * ended. It reports the consult hangup with the ACTIVE participant as agent, plus the outbound
	 * mirror for an internal caller.
	 */
	public Collection<CallEvent<CiscoFinesseCall>> createHangupEventsForCallersHangupAfterConferenceEnd(final FinesseCallEvent finesseCallEvent) {
		final Collection<CallEvent<CiscoFinesseCall>> callEventsList = new ArrayList<>();
		final CiscoFinesseCall finesseCall = new CiscoFinesseCall(finesseCallEvent);

		final Collection<Participant> participants = finesseCallEvent.getParticipants();
		final Collection<CallVariable> callVariables = finesseCallEvent.getMediaProperties().getCallVariables();

		// With two participants, the DROPPED fromAddress and the ACTIVE agent are the only two
		// roles; a participant in any other state is never picked.
		final Participant caller = findParticipantInGivenState(participants, Participant.State.DROPPED);
		final Participant agent = findParticipantInGivenState(participants, Participant.State.ACTIVE);

		// first call event: consult inbound hangup
		Collection<String> participantsForFirstCall = setParticipants(caller, agent);
		CallEvent<CiscoFinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);

		setInboundCallParameters(firstCallEvent, caller, agent, Hangup, Consult);
		setCallVariables(firstCallEvent, callVariables);

		if (firstCallEvent.getOriginatingPhoneNumber() != null
				&& firstCallEvent.getExtension() != null) {
			logger.debug("createHangupEventsForCallersHangupAfterConferenceEnd: consult inbound hangup event for {} and {} has been created.",
					caller.getMediaAddress(), agent.getMediaAddress());
			callEventsList.add(firstCallEvent);
		} else {
			logger.debug("createHangupEventsForCallersHangupAfterConferenceEnd: consult inbound hangup event has not been created - at least one of participants is null.");
		}

		// second call event: consult outbound hangup
		if (caller.isInternal()) {
			Collection<String> participantsForSecondCall = setParticipants(agent, caller);
			CallEvent<CiscoFinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForSecondCall);

			setOutboundCallParameters(secondCallEvent, agent, caller, Hangup, Consult);
			setCallVariables(secondCallEvent, callVariables);

			if (secondCallEvent.getOriginatingPhoneNumber() != null
					&& secondCallEvent.getExtension() != null) {
				logger.debug("createHangupEventsForCallersHangupAfterConferenceEnd: consult outbound hangup event for {} and {} has been created.",
						agent.getMediaAddress(), caller.getMediaAddress());
				callEventsList.add(secondCallEvent);
			} else {
				logger.debug("createHangupEventsForCallersHangupAfterConferenceEnd: consult outbound hangup event has not been created - at least one of participants is null.");
			}
		}

		return callEventsList;
	}

	/**
	 * Builds the same two events as the caller-hangup variant, but with the roles swapped by
	 * state: the ACTIVE participant is the caller and the DROPPED participant, which is not the
	 * fromAddress, is the agent.
	 */
	public Collection<CallEvent<CiscoFinesseCall>> createHangupEventsForAgentsHangupAfterConferenceEnd(final FinesseCallEvent finesseCallEvent) {
		final Collection<CallEvent<CiscoFinesseCall>> callEventsList = new ArrayList<>();
		final CiscoFinesseCall finesseCall = new CiscoFinesseCall(finesseCallEvent);

		final Collection<Participant> participants = finesseCallEvent.getParticipants();
		final Collection<CallVariable> callVariables = finesseCallEvent.getMediaProperties().getCallVariables();

		final Participant caller = findParticipantInGivenState(participants, Participant.State.ACTIVE);
		final Participant agent = findParticipantInGivenState(participants, Participant.State.DROPPED);

		// first call event: consult inbound hangup
		Collection<String> participantsForFirstCall = setParticipants(caller, agent);
		CallEvent<CiscoFinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);

		setInboundCallParameters(firstCallEvent, caller, agent, Hangup, Consult);
		setCallVariables(firstCallEvent, callVariables);

		if (firstCallEvent.getOriginatingPhoneNumber() != null
				&& firstCallEvent.getExtension() != null) {
			logger.debug("createHangupEventsForAgentsHangupAfterConferenceEnd: consult inbound hangup event for {} and {} has been created.",
					caller.getMediaAddress(), agent.getMediaAddress());
			callEventsList.add(firstCallEvent);
		} else {
			logger.debug("createHangupEventsForAgentsHangupAfterConferenceEnd: consult inbound hangup event has not been created - at least one of participants is null.");
		}

		// second call event: consult outbound hangup
		if (caller.isInternal()) {
			Collection<String> participantsForSecondCall = setParticipants(agent, caller);
			CallEvent<CiscoFinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForSecondCall);

			setOutboundCallParameters(secondCallEvent, agent, caller, Hangup, Consult);
			setCallVariables(secondCallEvent, callVariables);

			if (secondCallEvent.getOriginatingPhoneNumber() != null
					&& secondCallEvent.getExtension() != null) {
				logger.debug("createHangupEventsForAgentsHangupAfterConferenceEnd: consult outbound hangup event for {} and {} has been created.",
						agent.getMediaAddress(), caller.getMediaAddress());
				callEventsList.add(secondCallEvent);
			} else {
				logger.debug("createHangupEventsForAgentsHangupAfterConferenceEnd: consult outbound hangup event has not been created - at least one of participants is null.");
			}
		}

		return callEventsList;
	}

	/**
	 * Handles the last remaining participant dropping on a DELETE. The other end no longer appears
	 * in the list, so a Participant is built from the event's fromAddress. It returns at most one
	 * event: a consult hangup inbound from that address to the dropped participant.
	 */
	public Collection<CallEvent<CiscoFinesseCall>> createConferenceHangupEventsForLastParticipantAfterConference(final FinesseCallEvent finesseCallEvent) {
		final Collection<CallEvent<CiscoFinesseCall>> callEventsList = new ArrayList<>();
		final CiscoFinesseCall finesseCall = new CiscoFinesseCall(finesseCallEvent);

		final Collection<Participant> participants = finesseCallEvent.getParticipants();
		final Collection<CallVariable> callVariables = finesseCallEvent.getMediaProperties().getCallVariables();

		// Only the media address is set on this new Participant and its isInternal() is never
		// read, so no outbound mirror is built; if the dropped participant is itself the
		// fromAddress, both ends of the event carry the same address.
		final Participant caller = new Participant();
		caller.setMediaAddress(finesseCallEvent.getFromAddress());
		final Participant agent = findParticipantInGivenState(participants, Participant.State.DROPPED);

		// first call event: consult inbound hangup
		Collection<String> participantsForFirstCall = setParticipants(caller, agent);
		CallEvent<CiscoFinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);

		setInboundCallParameters(firstCallEvent, caller, agent, Hangup, Consult);
		setCallVariables(firstCallEvent, callVariables);

		if (firstCallEvent.getOriginatingPhoneNumber() != null
				&& firstCallEvent.getExtension() != null) {
			logger.debug("createConferenceHangupEventsForLastParticipantAfterConference: consult inbound hangup event for {} and {} has been created.",
					caller.getMediaAddress(), agent.getMediaAddress());
			callEventsList.add(firstCallEvent);
		} else {
			logger.debug("createConferenceHangupEventsForLastParticipantAfterConference: consult inbound hangup event has not been created - at least one of participants is null.");
		}

		return callEventsList;
	}

	/**
	 * Three-party PUT in which the dropped toAddress is not the DNIS. It hangs up the active
	 * fromAddress party remotely and reports its conference legs to the other two parties, all
	 * tagged Conference with Hangup. The two outbound events have participant1 and then
	 * participant3 as originating number with participant2 as extension. The two inbound events
	 * have participant2 as originating number with participant1 and then participant3 as
	 * extension.
	 */
	public Collection<CallEvent<CiscoFinesseCall>> createConferenceHangupEventsForDNISAndDNMismatch(final FinesseCallEvent finesseCallEvent) {
		final Collection<CallEvent<CiscoFinesseCall>> callEventsList = new ArrayList<>();
		final CiscoFinesseCall finesseCall = new CiscoFinesseCall(finesseCallEvent);

		final Collection<Participant> participants = finesseCallEvent.getParticipants();
		final Collection<CallVariable> callVariables = finesseCallEvent.getMediaProperties().getCallVariables();

		// participant1 is the DROPPED toAddress, participant2 the ACTIVE fromAddress, and
		// participant3 the ACTIVE party holding neither address; each finder returns null when no
		// participant passes both its state test and its address test.
		final Participant participant1 = findParticipantAsToAddressInDroppedState(finesseCallEvent, participants);
		final Participant participant2 = findParticipantAsFromAddressInActiveState(finesseCallEvent, participants);
		final Participant participant3 = findActiveParticipantOtherThanFromAndToAddress(finesseCallEvent, participants);

		// hang up the active fromAddress participant remotely
		if (participant2 != null) {
			FinesseUtils.hangupCallRemotely(participant2.getMediaAddress(), finesseCallEvent, conferenceUsers, ciscoFinesseConfig);
		}

		// first call event
		Collection<String> participantsForFirstCall = setParticipants(participant1, participant2);
		CallEvent<CiscoFinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);

		setOutboundCallParameters(firstCallEvent, participant1, participant2, Hangup, Conference);
		setCallVariables(firstCallEvent, callVariables);

		if (firstCallEvent.getOriginatingPhoneNumber() != null
				&& firstCallEvent.getExtension() != null) {
			logger.debug("createConferenceHangupEventsForDNISAndDNMismatch: first conference outbound hangup event for {} and {} has been created.",
					participant1.getMediaAddress(), participant2.getMediaAddress());
			callEventsList.add(firstCallEvent);
		} else {
			logger.debug("createConferenceHangupEventsForDNISAndDNMismatch: first conference outbound hangup event has not been created - at least one of participants is null.");
		}

		// second call event
		Collection<String> participantsForSecondCall = setParticipants(participant3, participant2);
		CallEvent<CiscoFinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForSecondCall);

		setOutboundCallParameters(secondCallEvent, participant3, participant2, Hangup, Conference);
		setCallVariables(secondCallEvent, callVariables);

		if (secondCallEvent.getOriginatingPhoneNumber() != null
				&& secondCallEvent.getExtension() != null) {
			logger.debug("createConferenceHangupEventsForDNISAndDNMismatch: second conference outbound hangup event for {} and {} has been created.",
					participant3.getMediaAddress(), participant2.getMediaAddress());
			callEventsList.add(secondCallEvent);
		} else {
			logger.debug("createConferenceHangupEventsForDNISAndDNMismatch: second conference outbound hangup event has not been created - at least one of participants is null.");
		}

		// third call event
		Collection<String> participantsForThirdCall = setParticipants(participant2, participant1);
		CallEvent<CiscoFinesseCall> thirdCallEvent = new CallEvent<>(finesseCall, participantsForThirdCall);

		setInboundCallParameters(thirdCallEvent, participant2, participant1, Hangup, Conference);
		setCallVariables(thirdCallEvent, callVariables);

		if (thirdCallEvent.getOriginatingPhoneNumber() != null
				&& thirdCallEvent.getExtension() != null) {
			logger.debug("createConferenceHangupEventsForDNISAndDNMismatch: first conference inbound hangup event for {} and {} has been created.",
					participant2.getMediaAddress(), participant1.getMediaAddress());
			callEventsList.add(thirdCallEvent);
		} else {
			logger.debug("createConferenceHangupEventsForDNISAndDNMismatch: first conference inbound hangup event has not been created - at least one of participants is null.");
		}

		// fourth call event
		Collection<String> participantsForFourthCall = setParticipants(participant2, participant3);
		CallEvent<CiscoFinesseCall> fourthCallEvent = new CallEvent<>(finesseCall, participantsForFourthCall);

		setInboundCallParameters(fourthCallEvent, participant2, participant3, Hangup, Conference);
		setCallVariables(fourthCallEvent, callVariables);

		if (fourthCallEvent.getOriginatingPhoneNumber() != null
				&& fourthCallEvent.getExtension() != null) {
			logger.debug("createConferenceHangupEventsForDNISAndDNMismatch: second conference inbound hangup event for {} and {} has been created.",
					participant2.getMediaAddress(), participant3.getMediaAddress());
			callEventsList.add(fourthCallEvent);
		} else {
			logger.debug("createConferenceHangupEventsForDNISAndDNMismatch: second conference inbound hangup event has not been created - at least one of participants is null.");
		}

		return callEventsList;
	}

	/**
	 * Fallback for a DELETE that matches no scenario. It pairs an internal participant in DROPPED
	 * or WRAP_UP with an external party and reports the hangup between them without a call tag.
	 * With no such internal participant it returns an empty list; otherwise it returns one event,
	 * plus a second when the external party is not the fromAddress. Unlike the scenario builders,
	 * it adds its events without checking that the originating number and extension are set.
	 */
	private Collection<CallEvent<CiscoFinesseCall>> createConferenceHangupEvents(final FinesseCallEvent finesseCallEvent) {
		final Collection<CallEvent<CiscoFinesseCall>> callEventsList = new ArrayList<>();
		final CiscoFinesseCall finesseCall = new CiscoFinesseCall(finesseCallEvent);

		final Collection<Participant> participants = finesseCallEvent.getParticipants();
		final Collection<CallVariable> callVariables = finesseCallEvent.getMediaProperties().getCallVariables();

		// should prefer agent
		final Participant firstParticipant = findParticipantAsAgentInDroppedOrWrapUpState(participants);
		// The other side is the first participant that is not internal, in any state; it is null
		// when every participant is internal.
		Participant secondParticipant = findParticipantAsExternal(participants);

		logger.debug("createHangupEvents():finesseCallEvent.isVoicemail() = {}", finesseCallEvent.isVoicemail());

		// scenario: 1 party, a call disconnected between fromAddress and toAddress, or
		//            2 party, a call disconnected between agent  and currentAddress
		//                     with one party going into a dropped or wrap-up state while the other stays on the call
		if (firstParticipant != null) {
			// The other side is taken from the event's addresses when the list has no external
			// participant, and also on a voicemail call where the agent is the fromAddress, which
			// replaces any external participant found in the list.
			if (secondParticipant == null
					|| (finesseCallEvent.isVoicemail()
							&& isParticipantAsFromAddress(finesseCallEvent, firstParticipant))) {
				final Participant newParticipant = new Participant();

				// If the agent is the toAddress use the fromAddress as the external participant, otherwise the toAddress
				if (isParticipantAsToAddress(finesseCallEvent, firstParticipant)) {
					newParticipant.setMediaAddress(finesseCallEvent.getFromAddress());
				} else {
					newParticipant.setMediaAddress(finesseCallEvent.getToAddress());
				}
				secondParticipant = newParticipant;
			}

			// first call event
			Collection<String> participantsForFirstCall = setParticipants(firstParticipant, secondParticipant);
			// Example: agent 1001 DROPPED and customer 5551234 external, fromAddress 5551234,
			// toAddress 1001, two participants. The first event is inbound, with originating
			// number 5551234 and extension 1001.
			CallEvent<CiscoFinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);

			// A lone participant that is the fromAddress is reported as outbound, with the
			// fromAddress as originating number and the other side as extension; in every other
			// case the first event is inbound. The null tag leaves the call tag unset.
			if (participants.size() == 1
					&& isParticipantAsFromAddress(finesseCallEvent, firstParticipant)) {
				setOutboundCallParameters(firstCallEvent, finesseCallEvent.getFromAddress(), secondParticipant.getMediaAddress(), Hangup, null);
				logger.debug("createConferenceHangupEvents: hangup outbound event for {} and {} has been created.",
						secondParticipant.getMediaAddress(), firstParticipant.getMediaAddress());
			} else {
				// The first event takes the event's fromAddress as originating number, or the other
				// party picked above when the agent is itself the fromAddress, and the agent's
				// address as extension.
				setInboundCallParameters(firstCallEvent, isParticipantAsFromAddress(finesseCallEvent, firstParticipant)
						? secondParticipant.getMediaAddress() : finesseCallEvent.getFromAddress(), firstParticipant.getMediaAddress(), Hangup, null);
				logger.debug("createConferenceHangupEvents: hangup inbound event for {} and {} has been created.",
						secondParticipant.getMediaAddress(), firstParticipant.getMediaAddress());
			}

			setCallVariables(firstCallEvent, callVariables);
			// Added without a completeness check once an internal dropped or wrap-up participant
			// exists.
			callEventsList.add(firstCallEvent);

			// Skipped when the other side is the fromAddress, so the example above yields one
			// event; when the agent is the fromAddress, for instance agent 1001 calling out to
			// 5551234, a second event for the same pair is added.
			if (!isParticipantAsFromAddress(finesseCallEvent, secondParticipant)) {
				// second call event
				Collection<String> participantsForSecondCall = setParticipants(firstParticipant, secondParticipant);
				CallEvent<CiscoFinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForSecondCall);

				// The second event uses the Participant overloads, with the other side as
				// originating number and the agent as extension. It is outbound in the
				// lone-fromAddress case and inbound otherwise. In the lone-fromAddress case it
				// mirrors the first event: 1001 to 5551234 first, then 5551234 to 1001.
				if (participants.size() == 1
						&& isParticipantAsFromAddress(finesseCallEvent, firstParticipant)) {
					setOutboundCallParameters(secondCallEvent, secondParticipant, firstParticipant, Hangup, null);
					logger.debug("createConferenceHangupEvents: hangup outbound event for {} and {} has been created.",
							secondParticipant.getMediaAddress(), firstParticipant.getMediaAddress());
				} else {
					setInboundCallParameters(secondCallEvent, secondParticipant, firstParticipant, Hangup, null);
					logger.debug("createConferenceHangupEvents: hangup inbound event for {} and {} has been created.",
							secondParticipant.getMediaAddress(), firstParticipant.getMediaAddress());
				}

				setCallVariables(secondCallEvent, callVariables);
				callEventsList.add(secondCallEvent);
			}
		}

		return callEventsList;
	}

	/**
	 * Only the first DROPPED participant is examined, so a second dropped participant is never
	 * considered. The conditions are joined with && in this order, so the address comparisons run
	 * only once the participant is known to be non-null.
	 */
	private boolean doesFirstAgentHandOverConference(final FinesseCallEvent finesseCallEvent,
													 final Collection<Participant> participants) {
		final Participant participant = findParticipantInGivenState(participants, Participant.State.DROPPED);

		final boolean doesFirstAgentHandOverConference = participant != null
				&& isEventWithRestMethod(finesseCallEvent, Method.PUT)
				&& finesseCallEvent.getParticipants().size() == 3
				&& isParticipantAsDialedNumber(finesseCallEvent, participant)
				&& isParticipantAsDNIS(finesseCallEvent, participant)
				&& isParticipantAsToAddress(finesseCallEvent, participant);

		logger.debug("CiscoFinesseConfHangupEvHandler: doesFirstAgentHandOverConference() returning {}.", doesFirstAgentHandOverConference);
		return doesFirstAgentHandOverConference;
	}

	private boolean doesCallerHangupCallWhileInConference(final FinesseCallEvent finesseCallEvent,
														  final Collection<Participant> participants) {
		final Participant participant = findParticipantInGivenState(participants, Participant.State.DROPPED);

		final boolean doesCallerHangupCallWhileInConference = participant != null
				&& isEventWithRestMethod(finesseCallEvent, Method.PUT)
				&& finesseCallEvent.getParticipants().size() == 3
				&& isParticipantAsFromAddress(finesseCallEvent, participant);

		logger.debug("CiscoFinesseConfHangupEvHandler: doesCallerHangupCallWhileInConference() returning {}.", doesCallerHangupCallWhileInConference);
		return doesCallerHangupCallWhileInConference;
	}

	/**
	 * Address comparisons are case-insensitive, so an address that differs only in letter case
	 * still counts as the fromAddress or toAddress.
	 */
	private boolean doesSecondAgentHangupCallWhileInConference(final FinesseCallEvent finesseCallEvent,
															   final Collection<Participant> participants) {
		final Participant participant = findParticipantInGivenState(participants, Participant.State.DROPPED);

		final boolean doesSecondAgentHangupCallWhileInConference = participant != null
				&& isEventWithRestMethod(finesseCallEvent, Method.PUT)
				&& finesseCallEvent.getParticipants().size() == 3
				&& !isParticipantAsToAddress(finesseCallEvent, participant)
				&& !isParticipantAsFromAddress(finesseCallEvent, participant);

		logger.debug("CiscoFinesseConfHangupEvHandler: doesSecondAgentHangupCallWhileInConference() returning {}.", doesSecondAgentHangupCallWhileInConference);
		return doesSecondAgentHangupCallWhileInConference;
	}

	/**
	 * Requires a DELETE and exactly two participants in the event's own list, with the dropped
	 * participant holding neither address.
	 */
	private boolean doesSecondAgentHangupCallWithCustomerAfterConference(final FinesseCallEvent finesseCallEvent,
																		 final Collection<Participant> participants) {
		final Participant participant = findParticipantInGivenState(participants, Participant.State.DROPPED);

		final boolean doesSecondAgentHangupCallWithCustomerAfterConference = participant != null
				&& isEventWithRestMethod(finesseCallEvent, Method.DELETE)
				&& finesseCallEvent.getParticipants().size() == 2
				&& !isParticipantAsFromAddress(finesseCallEvent, participant)
				&& !isParticipantAsToAddress(finesseCallEvent, participant);

		logger.debug("CiscoFinesseConfHangupEvHandler: doesSecondAgentHangupCallWithCustomerAfterConference() returning {}.", doesSecondAgentHangupCallWithCustomerAfterConference);
		return doesSecondAgentHangupCallWithCustomerAfterConference;
	}

	private boolean doesCallerHangupCallAfterConferenceEnd(final FinesseCallEvent finesseCallEvent,
														   final Collection<Participant> participants) {
		final Participant participant = findParticipantInGivenState(participants, Participant.State.DROPPED);

		final boolean doesCallerHangupCallAfterConferenceEnd = participant != null
				&& isEventWithRestMethod(finesseCallEvent, Method.PUT)
				&& finesseCallEvent.getParticipants().size() == 2
				&& isParticipantAsFromAddress(finesseCallEvent, participant);

		logger.debug("CiscoFinesseConfHangupEvHandler: doesCallerHangupCallAfterConferenceEnd() returning {}.", doesCallerHangupCallAfterConferenceEnd);
		return doesCallerHangupCallAfterConferenceEnd;
	}

	/**
	 * The toAddress is not tested, so a dropped toAddress and a dropped third address both
	 * qualify.
	 */
	private boolean doesAgentHangupCallAfterConferenceEnd(final FinesseCallEvent finesseCallEvent,
														  final Collection<Participant> participants) {
		final Participant participant = findParticipantInGivenState(participants, Participant.State.DROPPED);

		final boolean doesAgentHangupCallAfterConferenceEnd = participant != null
				&& isEventWithRestMethod(finesseCallEvent, Method.PUT)
				&& finesseCallEvent.getParticipants().size() == 2
				&& !isParticipantAsFromAddress(finesseCallEvent, participant);

		logger.debug("CiscoFinesseConfHangupEvHandler: doesAgentHangupCallAfterConferenceEnd() returning {}.", doesAgentHangupCallAfterConferenceEnd);
		return doesAgentHangupCallAfterConferenceEnd;
	}

	/**
	 * Counts the participants argument, unlike most other predicates, which count the event's own
	 * list; a single DROPPED participant passes whatever its address.
	 */
	private boolean isOneParticipantAndIsDropped(final Collection<Participant> participants) {
		final Participant participant = findParticipantInGivenState(participants, Participant.State.DROPPED);

		final boolean isOneParticipantAndIsDropped = participant != null
				&& participants.size() == 1;

		logger.debug("CiscoFinesseConfHangupEvHandler: isOneParticipantAndIsDropped() returning {}", isOneParticipantAndIsDropped);
		return isOneParticipantAndIsDropped;
	}

	/**
	 * The state-cause test comes before the address tests, so getStateCause() is read only for a
	 * dropped participant in a three-party PUT; it must be non-null there, since equalsIgnoreCase
	 * is called on it.
	 */
	private boolean doesParticipantHangupCallWhileInConference(final FinesseCallEvent finesseCallEvent,
															   final Collection<Participant> participants) {
		final Participant participant = findParticipantInGivenState(participants, Participant.State.DROPPED);

		final boolean doesParticipantHangupCallWhileInConference = participant != null
				&& isEventWithRestMethod(finesseCallEvent, Method.PUT)
				&& finesseCallEvent.getParticipants().size() == 3
				&& doesParticipantHaveGivenStateCause(participant, "OTHER")
				&& !isParticipantAsDNIS(finesseCallEvent, participant)
				&& isParticipantAsDialedNumber(finesseCallEvent, participant)
				&& isParticipantAsToAddress(finesseCallEvent, participant);

		logger.debug("CiscoFinesseConfHangupEvHandler: doesParticipantHangupCallWhileInConference() returning {}.", doesParticipantHangupCallWhileInConference);
		return doesParticipantHangupCallWhileInConference;
	}

	/**
	 * equals is called on getEvent(), so the event's method must be non-null; each test is logged
	 * at debug level.
	 */
	private boolean isEventWithRestMethod(final FinesseCallEvent finesseCallEvent, final Method method) {
		final boolean isEventWithRestMethod = finesseCallEvent.getEvent().equals(method);

		logger.debug("CiscoFinesseConfHangupEvHandler: isEventWithRestMethod({}), returning {}.", method, isEventWithRestMethod);
		return isEventWithRestMethod;
	}

	/**
	 * Case-insensitive comparison on the participant's media address, which must be non-null; a
	 * null fromAddress on the event just gives false.
	 */
	private boolean isParticipantAsFromAddress(final FinesseCallEvent finesseCallEvent, final Participant participant) {
		return participant.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getFromAddress());
	}

	private boolean isParticipantAsToAddress(final FinesseCallEvent finesseCallEvent, final Participant participant) {
		return participant.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getToAddress());
	}

	/**
	 * Compares the state cause with the given text ignoring case, so other matches OTHER.
	 */
	private boolean doesParticipantHaveGivenStateCause(final Participant participant, final String stateCause) {
		return participant.getStateCause().equalsIgnoreCase(stateCause);
	}

	/**
	 * DNIS and dialed number come from the event's media properties, which must be present; a null
	 * DNIS gives false.
	 */
	private boolean isParticipantAsDNIS(final FinesseCallEvent finesseCallEvent, final Participant participant) {
		return participant.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getMediaProperties().getDNIS());
	}

	private boolean isParticipantAsDialedNumber(final FinesseCallEvent finesseCallEvent, final Participant participant) {
		return participant.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getMediaProperties().getDialedNumber());
	}

	/**
	 * All finders return the first match in the list's iteration order, or null when nothing
	 * matches, and callers have to handle null.
	 */
	private Participant findParticipantAsFromAddress(final FinesseCallEvent finesseCallEvent,
													 final Collection<Participant> participants) {
		return participants.stream()
				.filter(p -> p.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getFromAddress()))
				.findFirst().orElse(null);
	}

	/**
	 * Tests the state through its string form, so it matches only a state whose toString() equals
	 * ACTIVE, ignoring case.
	 */
	private Participant findParticipantAsFromAddressInActiveState(final FinesseCallEvent finesseCallEvent,
																  final Collection<Participant> participants) {
		return participants.stream()
				.filter(p -> p.getState().toString().equalsIgnoreCase("ACTIVE") &&
						p.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getFromAddress()))
				.findFirst().orElse(null);
	}

	private Participant findParticipantAsToAddress(final FinesseCallEvent finesseCallEvent,
												   final Collection<Participant> participants) {
		return participants.stream()
				.filter(p -> p.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getToAddress()))
				.findFirst().orElse(null);
	}

	private Participant findParticipantAsToAddressInDroppedState(final FinesseCallEvent finesseCallEvent,
																 final Collection<Participant> participants) {
		return participants.stream()
				.filter(p -> p.getState().toString().equalsIgnoreCase("DROPPED") &&
						p.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getToAddress()))
				.findFirst().orElse(null);
	}

	/**
	 * Ignores state, so a DROPPED participant holding neither address can be returned.
	 */
	private Participant findParticipantOtherThanFromAndToAddress(final FinesseCallEvent finesseCallEvent,
																 final Collection<Participant> participants) {
		return participants.stream()
				.filter(p -> !p.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getToAddress()) &&
						!p.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getFromAddress()))
				.findFirst().orElse(null);
	}

	/**
	 * Can return the toAddress participant as long as it is not DROPPED; in the hand-over scenario
	 * this skips the dropped toAddress and picks the remaining participant who is not the caller.
	 */
	private Participant findParticipantAsOtherThanFromAddressAndNotInDroppedState(final FinesseCallEvent finesseCallEvent,
																				  final Collection<Participant> participants) {
		return participants.stream()
				.filter(p -> !p.getState().toString().equalsIgnoreCase("DROPPED") &&
						!p.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getFromAddress()))
				.findFirst().orElse(null);
	}

	private Participant findActiveParticipantOtherThanFromAndToAddress(final FinesseCallEvent finesseCallEvent,
																	   final Collection<Participant> participants) {
		return participants.stream()
				.filter(p -> p.getState().toString().equalsIgnoreCase("ACTIVE") &&
						!p.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getFromAddress()) &&
						!p.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getToAddress()))
				.findFirst().orElse(null);
	}

	/**
	 * Compares the enum state directly with equals, so getState() must be non-null.
	 */
	private Participant findParticipantInGivenState(final Collection<Participant> participants,
													final Participant.State state) {
		return participants.stream().filter(p -> p.getState().equals(state)).findFirst().orElse(null);
	}

	/**
	 * Both conditions must hold: the participant is in DROPPED or WRAP_UP and reports
	 * isInternal().
	 */
	private Participant findParticipantAsAgentInDroppedOrWrapUpState(final Collection<Participant> participants) {
		return participants.stream()
				.filter(p -> (p.getState().equals(Participant.State.DROPPED) || p.getState().equals(Participant.State.WRAP_UP)) &&
						p.isInternal())
				.findFirst().orElse(null);
	}

	/**
	 * Ignores state: it returns the first participant that does not report isInternal(), even one
	 * that is still ACTIVE.
	 */
	private Participant findParticipantAsExternal(final Collection<Participant> participants) {
		return participants.stream().filter(p -> !p.isInternal()).findFirst().orElse(null);
	}

	/**
	 * Builds the two-address list attached to a CallEvent, in argument order; a null participant
	 * on either side gives an empty list rather than a partial one. Arrays.asList returns a
	 * fixed-size list and Collections.emptyList an immutable one, so nothing can be added to the
	 * result.
	 */
	private Collection<String> setParticipants(final Participant firstParticipant, final Participant secondParticipant) {
		if (firstParticipant != null && secondParticipant != null) {
			Collection<String> participantsForCall = Arrays.asList(firstParticipant.getMediaAddress(), secondParticipant.getMediaAddress());
			logger.debug("CiscoFinesseConfHangupEvHandler: setParticipants: participants have been set: {} and {}.",
					firstParticipant.getMediaAddress(),
					secondParticipant.getMediaAddress());

			return participantsForCall;
		}

		logger.debug("CiscoFinesseConfHangupEvHandler: setParticipants: at least one of participants is null.");
		return Collections.emptyList();
	}

	/**
	 * Sets each field only for a non-null argument but always sets the direction to Inbound. The
	 * caller's address becomes the originating number, and the called party's address becomes the
	 * extension, built through Ccm.Extension's builder.
	 */
	private void setInboundCallParameters(final CallEvent<CiscoFinesseCall> callEvent,
										  final Participant caller,
										  final Participant called,
										  final CallEvent.PSCallStatus callStatus,
										  final CallTag callTag) {

		if (caller != null) {
			callEvent.setOriginatingPhoneNumber(caller.getMediaAddress());
		}

		if (called != null) {
			callEvent.setExtension(Ccm.Extension.newBuilder().setNumber(called.getMediaAddress()).build());
		}

		if (callStatus != null) {
			callEvent.setStatus(callStatus);
		}

		if (callTag != null) {
			callEvent.setCallTag(callTag);
		}

		callEvent.setDirection(CallEvent.PSCallDirection.Inbound);
	}

	/**
	 * String overload, used when the originating number is taken from the event's addresses rather
	 * than from a participant; it follows the same null-skipping rules.
	 */
	private void setInboundCallParameters(final CallEvent<CiscoFinesseCall> callEvent,
										  final String originatingPhoneNumber,
										  final String extension,
										  final CallEvent.PSCallStatus callStatus,
										  final CallTag callTag) {
		if (originatingPhoneNumber != null) {
			callEvent.setOriginatingPhoneNumber(originatingPhoneNumber);
		}

		if (extension != null) {
			callEvent.setExtension(Ccm.Extension.newBuilder().setNumber(extension).build());
		}

		if (callStatus != null) {
			callEvent.setStatus(callStatus);
		}

		if (callTag != null) {
			callEvent.setCallTag(callTag);
		}

		callEvent.setDirection(CallEvent.PSCallDirection.Inbound);
	}

	/**
	 * Same field mapping as the inbound setter, with direction Outbound; the party passed first
	 * supplies the originating number.
	 */
	private void setOutboundCallParameters(final CallEvent<CiscoFinesseCall> callEvent,
										   final Participant caller,
										   final Participant called,
										   final CallEvent.PSCallStatus callStatus,
										   final CallTag callTag) {
		if (caller != null) {
			callEvent.setOriginatingPhoneNumber(caller.getMediaAddress());
		}

		if (called != null) {
			callEvent.setExtension(Ccm.Extension.newBuilder().setNumber(called.getMediaAddress()).build());
		}

		if (callStatus != null) {
			callEvent.setStatus(callStatus);
		}

		if (callTag != null) {
			callEvent.setCallTag(callTag);
		}

		callEvent.setDirection(CallEvent.PSCallDirection.Outbound);
	}

	/**
	 * String counterpart of the outbound setter, with the same null-skipping rules.
	 */
	private void setOutboundCallParameters(final CallEvent<CiscoFinesseCall> callEvent,
										   final String originatingPhoneNumber,
										   final String extension,
										   final CallEvent.PSCallStatus callStatus,
										   final CallTag callTag) {
		if (originatingPhoneNumber != null) {
			callEvent.setOriginatingPhoneNumber(originatingPhoneNumber);
		}

		if (extension != null) {
			callEvent.setExtension(Ccm.Extension.newBuilder().setNumber(extension).build());
		}

		if (callStatus != null) {
			callEvent.setStatus(callStatus);
		}

		if (callTag != null) {
			callEvent.setCallTag(callTag);
		}

		callEvent.setDirection(CallEvent.PSCallDirection.Outbound);
	}

	/**
	 * Adds every call variable as CUSTOM call data under its name, once for each event, so each
	 * returned event carries the same variables. The collection must be non-null; an empty one
	 * adds nothing.
	 */
	private void setCallVariables(final CallEvent<CiscoFinesseCall> callEvent,	final Collection<CallVariable> callVariables) {
		callVariables.forEach(e -> callEvent.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));
		logger.debug("CiscoFinesseConfHangupEvHandler: setCallVariables: call variables have been set.");
	}

}
