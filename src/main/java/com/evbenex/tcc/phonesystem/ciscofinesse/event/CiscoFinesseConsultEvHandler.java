/*
 * Turns one Finesse call notification, with its REST method and participant list, into platform
 * call events. getCallEvents is the single entry point. It branches on POST, PUT or DELETE and
 * then tries a fixed chain of predicates, each comparing participant states, addresses and call
 * type. The first predicate that matches picks a builder: ringing, queued or non-queued consult
 * connected, generic connected plus held, or hangup; some matches instead return an empty list.
 * Every builder draws on the same finders, setParticipants, the inbound/outbound parameter setters
 * and setCallVariables. Two pieces of state persist between calls: the callEvents field, reused by
 * the connected path, and the consultHeldCounter map, shared with the constructor's caller, which
 * limits consult held events per participant pair.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event;

import com.google.gson.Gson;
import com.evbenex.tcc.manager.CallData;
import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.psevents.EndpointChangedEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.CallVariable;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.MediaProperties;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.Participant;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.CiscoFinesseCall;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CiscoFinesseConsultEvHandler
{
	private static final Logger logger = LoggerFactory.getLogger(CiscoFinesseConsultEvHandler.class);

	/**
	 * Reassigned by every PUT that reaches the connected branch and returned as is, so the caller
	 * gets this field's collection itself. The other paths return new lists and leave the field
	 * untouched.
	 */
	Collection<CallEvent<CiscoFinesseCall>> callEvents = new ArrayList<>();
	/**
	 * Counts consult held events per participant-pair key from getConsultParticipants. The map
	 * belongs to the constructor's caller, so increments made here are seen by anyone holding the
	 * same map. This class only adds and increments entries; it never removes them.
	 */
	Map<String, Integer> consultHeldCounter;

	/**
	 * Keeps the given map by reference, without copying it; a null map makes the first consult
	 * held event throw at containsKey.
	 */
	public CiscoFinesseConsultEvHandler(Map<String, Integer> consultHeldCounter)
	{
		this.consultHeldCounter = consultHeldCounter;
	}

	/**
	 * The order of checks matters. For PUT, the consult connected builders are tried before the
	 * skip predicates, and the skip predicates before the wrap-up and generic connected path, so
	 * an event matching several shapes takes the first. The predicates use the participants
	 * argument, while the builders reread participants from finesseCallEvent. Methods other than
	 * POST, PUT and DELETE get the empty list at the end.
	 */
	public Collection<? extends PSEvent> getCallEvents(FinesseCallEvent finesseCallEvent, Collection<Participant> participants)
	{
		if (isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.POST)) {
			// A POST with at most one participant builds no ringing event: it fails the PUT and
			// DELETE checks and ends at the empty list.
			if (participants.size() > 1) {
				logger.debug("CiscoFinesseConsultEvHandler: createConsultCallRingingEvents()");
				return createConsultCallRingingEvents(finesseCallEvent);
			}
		}

		if (isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.PUT)) {
			// The queued check needs three participants, all ACTIVE, with call type CONSULT. The
			// non-queued check runs only when that fails and needs exactly two.
			if (shouldQueuedConsultCallBeCreated(finesseCallEvent, participants)) {
				logger.debug("CiscoFinesseConsultEvHandler: createQueuedConsultCallConnectedEvents()");
				return createQueuedConsultCallConnectedEvents(finesseCallEvent);
			} else if (shouldNonQueuedConsultCallBeCreated(finesseCallEvent, participants)) {
				logger.debug("CiscoFinesseConsultEvHandler: createNonQueuedConsultCallConnectedEvents()");
				return createNonQueuedConsultCallConnectedEvents(finesseCallEvent);
			}

			// Any of these four shapes means no events. Because || short-circuits, a later
			// predicate runs only when all earlier ones are false.
			if (isConsultAlertingEvWithOnePartAndShouldBeSkipped(finesseCallEvent, participants) ||
				isNonQueuedConsultAlertingEvWithTwoPartsAndShouldBeSkipped(finesseCallEvent, participants) ||
				isQueuedConsultAlertingEvWithTwoPartsAndShouldBeSkipped(finesseCallEvent, participants) ||
				isQueuedConsultActiveEvWithTwoPartsAndShouldBeSkipped(finesseCallEvent, participants)) {

				logger.debug("CiscoFinesseConsultEvHandler: this event should be skipped, returning empty list");
				return Collections.emptyList();

			} else if (isWrapupAfterACDCall(finesseCallEvent, participants)) {
				logger.debug("CiscoFinesseConsultEvHandler: createHangupEvents()");
				return createConsultHangupEvents(finesseCallEvent);
			} else {
				// Connected events are built first and any held events are appended to the same
				// collection, so held events always follow connected ones in the result.
				callEvents = createConnectedEvents(finesseCallEvent);
				if (shouldHeldEventsBeCreated(finesseCallEvent, participants)) {

					logger.debug("CiscoFinesseConsultEvHandler: createHeldEvents for participants: {}", new Gson().toJson(participants));

					// For consult events, the held event is emitted once per participant pair.
					// Every matching event bumps the pair's counter, and held events are added
					// only while the counter is below 2.
					if (finesseCallEvent.isConsult()) {
						// The key depends on iteration order, so the same two parties listed the
						// other way round give a different key and a separate count.
						String keyConsultHeld = getConsultParticipants(participants);

						logger.debug("CiscoFinesseConsultEvHandler: held event for keyConsult: {}", keyConsultHeld);
						String consultHeldCounterContent = new Gson().toJson(consultHeldCounter);
						logger.debug("CiscoFinesseConsultEvHandler: consultHeldCounterContent: {}",
								consultHeldCounterContent.equalsIgnoreCase("") ? "Empty" : consultHeldCounterContent);

						if (consultHeldCounter.containsKey(keyConsultHeld)) {

							Integer count = consultHeldCounter.get(keyConsultHeld);
							logger.debug("CiscoFinesseConsultEvHandler: consultHeldCounter contains {} and count is: {}", keyConsultHeld, count);
							count++;
							consultHeldCounter.put(keyConsultHeld, count);
							logger.debug("CiscoFinesseConsultEvHandler: after incrementation consultHeldCounter count is: {}",
									consultHeldCounter.get(keyConsultHeld));
						} else {
							logger.debug("CiscoFinesseConsultEvHandler: consultHeldCounter does not contain {} - " +
									"adding first entry with counter: 1", keyConsultHeld);
							consultHeldCounter.put(keyConsultHeld, 1);
						}

						// Example: key "1001_1002" absent, so it is stored as 1; 1 < 2, so held
						// events are added. The next matching event raises it to 2 and adds none,
						// and so does every later one.
						if (consultHeldCounter.get(keyConsultHeld) < 2) {
							logger.debug("CiscoFinesseConsultEvHandler: consultHeldCounter has counter less than 2 - creating held event.");
							callEvents.addAll(createConsultHeldEvents(finesseCallEvent));
						}

					} else {
						// Non-consult events are not counted, so every one that passes
						// shouldHeldEventsBeCreated gets held events.
						callEvents.addAll(createConsultHeldEvents(finesseCallEvent));
					}
				}
				return callEvents;


			}
		}

		// DELETE always goes to the hangup builder, whatever the participant count or call type.
		if (isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.DELETE)) {
			logger.debug("CiscoFinesseConsultEvHandler: createHangupEvents()");
			return createConsultHangupEvents(finesseCallEvent);
		}

		return Collections.emptyList();
	}

	/**
	 * Builds up to two Ringing events, with no call tag, from the first INITIATED party (caller)
	 * and the first ALERTING party (called). An internal called party gives an inbound event with
	 * originating = caller and extension = called. An internal caller gives an outbound event with
	 * originating = called and extension = caller.
	 */
	private Collection<CallEvent<CiscoFinesseCall>> createConsultCallRingingEvents(FinesseCallEvent finesseCallEvent)
	{
		Collection<CallEvent<CiscoFinesseCall>> CallEventsList = new ArrayList<>();
		// This one CiscoFinesseCall is shared by every event built here; the other builders follow
		// the same pattern.
		CiscoFinesseCall finesseCall = new CiscoFinesseCall(finesseCallEvent);

		Collection<Participant> participants = finesseCallEvent.getParticipants();
		Collection<CallVariable> callVariables = finesseCallEvent.getMediaProperties().getCallVariables();

		Participant caller = findParticipantInGivenState(participants, Participant.State.INITIATED);
		Participant called = findParticipantInGivenState(participants, Participant.State.ALERTING);

		if (called != null && called.isInternal()) {

			Collection<String> participantsForFirstCall = setParticipants(caller, called);

			CallEvent<CiscoFinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);
			setInboundCallParameters(firstCallEvent, caller, called, CallEvent.PSCallStatus.Ringing, null);
			setCallVariables(firstCallEvent, callVariables);

			// The parameter setter skips a null participant without writing its field. This check
			// drops any event whose originating number or extension is still null.
			if (firstCallEvent.getOriginatingPhoneNumber() != null && firstCallEvent.getExtension() != null) {
				logger.debug("createConsultCallRingingEvents: first inbound ringing event for {} and {} has been created.",
						caller.getMediaAddress(), called.getMediaAddress());
				CallEventsList.add(firstCallEvent);
			} else {
				logger.debug("createConsultCallRingingEvents: first inbound ringing event has not been created - at least one of participants is null.");
			}
		}

		// This branch is independent of the first: when both parties are internal, both events are
		// returned, inbound first.
		if (caller != null && caller.isInternal()) {
			Collection<String> participantsForSecondCall = setParticipants(called, caller);

			CallEvent<CiscoFinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForSecondCall);
			setOutboundCallParameters(secondCallEvent, called, caller, CallEvent.PSCallStatus.Ringing, null);
			setCallVariables(secondCallEvent, callVariables);

			if (secondCallEvent.getOriginatingPhoneNumber() != null && secondCallEvent.getExtension() != null) {
				logger.debug("createConsultCallRingingEvents: second outbound ringing event for {} and {} has been created.",
						called.getMediaAddress(), caller.getMediaAddress());
				CallEventsList.add(secondCallEvent);
			} else {
				logger.debug("createConsultCallRingingEvents: second outbound ringing event has not been created - at least one of participants is null.");
			}
		}

		return CallEventsList;
	}

	/**
	 * The result begins with an EndpointChangedEvent (first agent, queue, second agent), followed
	 * by up to two Connected events tagged Consult. The queue is a new Participant holding only
	 * the event's toAddress. Both agents must be found, because their media addresses are read for
	 * the endpoint event before any null check.
	 */
	public Collection<PSEvent> createQueuedConsultCallConnectedEvents(FinesseCallEvent finesseCallEvent)
	{
		Collection<PSEvent> CallEventsList = new ArrayList<>();
		CiscoFinesseCall finesseCall = new CiscoFinesseCall(finesseCallEvent);

		Collection<Participant> participants = finesseCallEvent.getParticipants();
		Collection<CallVariable> callVariables = finesseCallEvent.getMediaProperties().getCallVariables();

		Participant queue = new Participant();
		queue.setMediaAddress(finesseCallEvent.getToAddress());

		// The first agent is the participant matching fromAddress. The second is the first
		// internal participant with a different address, so an external participant is never
		// picked as second agent.
		Participant firstAgent = findParticipantAsFromAddress(finesseCallEvent, participants);
		Participant secondAgent = findParticipantAsAgentOtherThanFromAddress(finesseCallEvent, participants);

		EndpointChangedEvent endpointChangedEvent = new EndpointChangedEvent(firstAgent.getMediaAddress(),
				queue.getMediaAddress(), secondAgent.getMediaAddress());
		CallEventsList.add(endpointChangedEvent);

		logger.debug("createQueuedConsultCallConnectedEvents: endpoint changed event has been created - first agent: {}, queue: {}, second agent: {}.",
				firstAgent.getMediaAddress(), queue.getMediaAddress(), secondAgent.getMediaAddress());

		Collection<String> participantsForFirstCall = setParticipants(firstAgent, secondAgent);

		CallEvent<CiscoFinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);
		// The inbound event has originating = first agent and extension = second agent; the
		// outbound event below swaps the two.
		setInboundCallParameters(firstCallEvent, firstAgent, secondAgent, CallEvent.PSCallStatus.Connected, CallTag.Consult);
		setCallVariables(firstCallEvent, callVariables);

		if (firstCallEvent.getOriginatingPhoneNumber() != null && firstCallEvent.getExtension() != null) {
			logger.debug("createQueuedConsultCallConnectedEvents: consult inbound event for {} and {} has been created.",
					firstAgent.getMediaAddress(), secondAgent.getMediaAddress());
			CallEventsList.add(firstCallEvent);
		} else {
			logger.debug("createQueuedConsultCallConnectedEvents: consult inbound event has not been created - at least one of participants is null.");
		}

		Collection<String> participantsForSecondCall = setParticipants(secondAgent, firstAgent);

		CallEvent<CiscoFinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForSecondCall);
		setOutboundCallParameters(secondCallEvent, secondAgent, firstAgent, CallEvent.PSCallStatus.Connected, CallTag.Consult);
		setCallVariables(secondCallEvent, callVariables);

		if (secondCallEvent.getOriginatingPhoneNumber() != null && secondCallEvent.getExtension() != null) {
			logger.debug("createConsultCallConnectedEvents: consult outbound event for {} and {} has been created.",
					secondAgent.getMediaAddress(), firstAgent.getMediaAddress());
			CallEventsList.add(secondCallEvent);
		} else {
			logger.debug("createConsultCallConnectedEvents: consult outbound event has not been created - at least one of participants is null.");
		}

		return CallEventsList;
	}

	/**
	 * Builds the same pair of Consult-tagged Connected events as the queued builder, without the
	 * endpoint event. Here the second agent is the participant matching toAddress, not any other
	 * internal party, so a missing party only drops the affected event.
	 */
	public Collection<CallEvent<CiscoFinesseCall>> createNonQueuedConsultCallConnectedEvents(FinesseCallEvent finesseCallEvent)
	{
		Collection<CallEvent<CiscoFinesseCall>> CallEventsList = new ArrayList<>();
		CiscoFinesseCall finesseCall = new CiscoFinesseCall(finesseCallEvent);

		Collection<Participant> participants = finesseCallEvent.getParticipants();
		Collection<CallVariable> callVariables = finesseCallEvent.getMediaProperties().getCallVariables();
		Participant firstAgent = findParticipantAsFromAddress(finesseCallEvent, participants);
		Participant secondAgent = findParticipantAsToAddress(finesseCallEvent, participants);

		Collection<String> participantsForFirstCall = setParticipants(firstAgent, secondAgent);

		CallEvent<CiscoFinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);
		setInboundCallParameters(firstCallEvent, firstAgent, secondAgent, CallEvent.PSCallStatus.Connected, CallTag.Consult);
		setCallVariables(firstCallEvent, callVariables);

		if (firstCallEvent.getOriginatingPhoneNumber() != null && firstCallEvent.getExtension() != null) {
			logger.debug("createNonQueuedConsultCallConnectedEvents: consult inbound event for {} and {} has been created.",
					firstAgent.getMediaAddress(), secondAgent.getMediaAddress());
			CallEventsList.add(firstCallEvent);
		} else {
			logger.debug("createNonQueuedConsultCallConnectedEvents: consult inbound event has not been created - at least one of participants is null.");
		}

		Collection<String> participantsForSecondCall = setParticipants(secondAgent, firstAgent);

		CallEvent<CiscoFinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForSecondCall);
		setOutboundCallParameters(secondCallEvent, secondAgent, firstAgent, CallEvent.PSCallStatus.Connected, CallTag.Consult);
		setCallVariables(secondCallEvent, callVariables);

		if (secondCallEvent.getOriginatingPhoneNumber() != null && secondCallEvent.getExtension() != null) {
			logger.debug("createNonQueuedConsultCallConnectedEvents: consult outbound event for {} and {} has been created.",
					secondAgent.getMediaAddress(), firstAgent.getMediaAddress());
			CallEventsList.add(secondCallEvent);
		} else {
			logger.debug("createNonQueuedConsultCallConnectedEvents: consult outbound event has not been created - at least one of participants is null.");
		}

		return CallEventsList;
	}

	/**
	 * Pairs the first HELD participant with the first participant in any other state, and builds
	 * at most one event, only when the held party is internal. If the held party is the
	 * fromAddress, the event is outbound with originating = held and extension = other. Otherwise
	 * it is inbound with originating = other and extension = held.
	 */
	private Collection<CallEvent<CiscoFinesseCall>> createConsultHeldEvents(FinesseCallEvent finesseCallEvent)
	{
		Collection<CallEvent<CiscoFinesseCall>> CallEventsList = new ArrayList<>();
		CiscoFinesseCall finesseCall = new CiscoFinesseCall(finesseCallEvent);

		Collection<Participant> participants = finesseCallEvent.getParticipants();
		Collection<CallVariable> callVariables = finesseCallEvent.getMediaProperties().getCallVariables();
		Participant firstParticipant = findParticipantInGivenState(participants, Participant.State.HELD);
		Participant secondParticipant = findParticipantNotInGivenState(participants, Participant.State.HELD);

		if (firstParticipant != null) {
			if (firstParticipant.isInternal()) {

				Collection<String> participantsForCall = setParticipants(firstParticipant, secondParticipant);

				CallEvent<CiscoFinesseCall> callEvent = new CallEvent<>(finesseCall, participantsForCall);
				callEvent.setDirection(CallEvent.PSCallDirection.Outbound);
				callEvent.setStatus(CallEvent.PSCallStatus.Held);

				if (isParticipantAsFromAddress(finesseCallEvent, firstParticipant)) {
					setOutboundCallParameters(callEvent, firstParticipant, secondParticipant, CallEvent.PSCallStatus.Held, null);
					logger.debug("createConsultHeldEvents: hangup outbound event for {} and {} has been created.",
							firstParticipant.getMediaAddress(), secondParticipant.getMediaAddress());
				} else {
					setInboundCallParameters(callEvent, secondParticipant, firstParticipant, CallEvent.PSCallStatus.Held, null);
					logger.debug("createConsultHeldEvents: hangup inbound event for {} and {} has been created.",
							secondParticipant.getMediaAddress(), firstParticipant.getMediaAddress());
				}

				setCallVariables(callEvent, callVariables);
				CallEventsList.add(callEvent);

			} else {
				logger.info("createConsultHeldEvents: failed to create call event for call for held, because first participant is external.");
			}
		} else {
			logger.info("createConsultHeldEvents: failed to create call event for call for held, because of insufficient participants");
		}
		return CallEventsList;
	}

	/**
	 * Builds one or two Hangup events around the first internal participant that is DROPPED or
	 * WRAP_UP; if there is none, the result is empty. The counterpart is the first non-internal
	 * participant, or a new Participant built from the event's addresses.
	 */
	private Collection<CallEvent<CiscoFinesseCall>> createConsultHangupEvents(FinesseCallEvent finesseCallEvent)
	{
		Collection<CallEvent<CiscoFinesseCall>> CallEventsList = new ArrayList<>();
		CiscoFinesseCall finesseCall = new CiscoFinesseCall(finesseCallEvent);

		Collection<Participant> participants = finesseCallEvent.getParticipants();
		Collection<CallVariable> callVariables = finesseCallEvent.getMediaProperties().getCallVariables();

		Participant firstParticipant = findParticipantAsAgentInDroppedOrWrapUpState(participants);
		Participant secondParticipant = findParticipantAsExternal(participants);

		logger.debug("createConsultHangupEvents(): finesseCallEvent.isVoicemail() = {}", finesseCallEvent.isVoicemail());

		if (firstParticipant != null) {
			// A new counterpart replaces the found one when no external participant exists, or
			// when the event is voicemail and the agent is the fromAddress. It takes the address
			// on the agent's far side: fromAddress if the agent is the toAddress, otherwise
			// toAddress. Example: agent 2001 is fromAddress, toAddress is 3001, no external party,
			// so the counterpart is 3001.
			if (secondParticipant == null || (finesseCallEvent.isVoicemail() && isParticipantAsFromAddress(finesseCallEvent, firstParticipant))) {
				final Participant newParticipant = new Participant();
				if (isParticipantAsToAddress(finesseCallEvent, firstParticipant)) {
					newParticipant.setMediaAddress(finesseCallEvent.getFromAddress());
				} else {
					newParticipant.setMediaAddress(finesseCallEvent.getToAddress());
				}
				secondParticipant = newParticipant;
			}

			Collection<String> participantsForFirstCall = setParticipants(firstParticipant, secondParticipant);

			CallEvent<CiscoFinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);
			// Only a lone participant that is also the fromAddress gives an outbound hangup. In
			// both branches the originating number is the event's fromAddress, or secondParticipant
			// when the agent is itself the fromAddress.
			if (participants.size() == 1 && isParticipantAsFromAddress(finesseCallEvent, firstParticipant)) {
				// Continuing the example with 2001 as the only participant: the event is outbound
				// with originating 2001 and extension 3001.
				setOutboundCallParameters(firstCallEvent, finesseCallEvent.getFromAddress(), secondParticipant.getMediaAddress(), CallEvent.PSCallStatus.Hangup, null);
				logger.debug("createConsultHangupEvents: hangup outbound event for {} and {} has been created.",
						secondParticipant.getMediaAddress(), firstParticipant.getMediaAddress());
			} else {
				// The String overload lets the originating number come straight from the event's
				// fromAddress even when no participant carries that address.
				setInboundCallParameters(firstCallEvent, isParticipantAsFromAddress(finesseCallEvent, firstParticipant)
						? secondParticipant.getMediaAddress() : finesseCallEvent.getFromAddress(), firstParticipant.getMediaAddress(), CallEvent.PSCallStatus.Hangup, null);
				logger.debug("createConsultHangupEvents: hangup inbound event for {} and {} has been created.",
						secondParticipant.getMediaAddress(), firstParticipant.getMediaAddress());
			}

			setCallVariables(firstCallEvent, callVariables);
			CallEventsList.add(firstCallEvent);

			// A second hangup event is created only when the other participant is not the caller
			if (! isParticipantAsFromAddress(finesseCallEvent, secondParticipant)) {
				// Continuing the example: 3001 is not the fromAddress, so a second event, outbound
				// with originating 3001 and extension 2001, is added. If agent 2001 were the
				// toAddress, the counterpart would take the fromAddress and no second event would
				// be built.
				Collection<String> participantsForSecondCall = setParticipants(firstParticipant, secondParticipant);

				CallEvent<CiscoFinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForSecondCall);
				if (participants.size() == 1 && isParticipantAsFromAddress(finesseCallEvent, firstParticipant)) {
					setOutboundCallParameters(secondCallEvent, secondParticipant, firstParticipant, CallEvent.PSCallStatus.Hangup, null);
					logger.debug("createConsultHangupEvents: hangup outbound event for {} and {} has been created.",
							secondParticipant.getMediaAddress(), firstParticipant.getMediaAddress());
				} else {
					setInboundCallParameters(secondCallEvent, secondParticipant, firstParticipant, CallEvent.PSCallStatus.Hangup, null);
					logger.debug("createConsultHangupEvents: hangup inbound event for {} and {} has been created.",
							secondParticipant.getMediaAddress(), firstParticipant.getMediaAddress());
				}

				setCallVariables(secondCallEvent, callVariables);
				CallEventsList.add(secondCallEvent);
			}
		}

		return CallEventsList;
	}

	/**
	 * Pairs the first two ACTIVE participants and builds a Connected event, with no call tag, for
	 * each internal one, so the result holds 0, 1 or 2 events. An internal party that is the
	 * fromAddress originates an outbound event. Otherwise the event is inbound, with the other
	 * party as originating number and the internal party as extension.
	 */
	private Collection<CallEvent<CiscoFinesseCall>> createConnectedEvents(FinesseCallEvent finesseCallEvent)
	{
		Collection<CallEvent<CiscoFinesseCall>> CallEventsList = new ArrayList<>();
		CiscoFinesseCall finesseCall = new CiscoFinesseCall(finesseCallEvent);

		Collection<Participant> participants = finesseCallEvent.getParticipants();
		Collection<CallVariable> callVariables = finesseCallEvent.getMediaProperties().getCallVariables();

		// For ACD calls with more than two participants, keep only the DNIS and the caller (fromAddress) participants

		final MediaProperties.CallType callType = finesseCallEvent.getMediaProperties().getCallType();

		if ((callType == MediaProperties.CallType.ACD_IN || callType == MediaProperties.CallType.PREROUTE_ACD_IN) && participants.size() > 2) {
			final String DNIS = finesseCallEvent.getMediaProperties().getDNIS();
			final String fromAddress = finesseCallEvent.getFromAddress();

			// removeIf works on the collection returned by getParticipants, so that collection
			// must be modifiable. Example: DNIS 5000, caller 7000 and a third party 5100 leave
			// only 5000 and 7000.
			participants.removeIf(participant -> !participant.getMediaAddress().equals(DNIS) && !participant.getMediaAddress().equals(fromAddress));
		}


		// Order comes from the collection's iteration order. With three or more ACTIVE parties on
		// other call types, only the first two are used.
		List<Participant> listOfActiveParticipants = participants.stream()
				.filter(p -> p.getState().equals(Participant.State.ACTIVE))
				.collect(Collectors.toList());

		// With fewer than two ACTIVE parties, the result is empty and only an info line is logged.
		if (listOfActiveParticipants.size() > 1) {
			Participant firstParticipant = listOfActiveParticipants.get(0);
			Participant secondParticipant = listOfActiveParticipants.get(1);

			if (firstParticipant.isInternal()) {
				Collection<String> participantsForCall = setParticipants(firstParticipant, secondParticipant);

				CallEvent<CiscoFinesseCall> callEvent = new CallEvent<>(finesseCall, participantsForCall);

				if (isParticipantAsFromAddress(finesseCallEvent, firstParticipant)) {
					setOutboundCallParameters(callEvent, firstParticipant, secondParticipant, CallEvent.PSCallStatus.Connected, null);
					logger.debug("createConnectedEvents: connected outbound event for {} and {} has been created.",
							firstParticipant.getMediaAddress(), secondParticipant.getMediaAddress());
				} else {
					setInboundCallParameters(callEvent, secondParticipant, firstParticipant, CallEvent.PSCallStatus.Connected, null);
					logger.debug("createConnectedEvents: connected inbound event for {} and {} has been created.",
							secondParticipant.getMediaAddress(), firstParticipant.getMediaAddress());
				}

				setCallVariables(callEvent, callVariables);
				CallEventsList.add(callEvent);

			}

			if (secondParticipant.isInternal()) {
				Collection<String> participantsForCall = setParticipants(secondParticipant, firstParticipant);

				CallEvent<CiscoFinesseCall> callEvent = new CallEvent<>(finesseCall, participantsForCall);
				if (isParticipantAsFromAddress(finesseCallEvent, secondParticipant)) {
					setOutboundCallParameters(callEvent, secondParticipant, firstParticipant, CallEvent.PSCallStatus.Connected, null);
					logger.debug("createConnectedEvents: connected outbound event for {} and {} has been created.",
							secondParticipant.getMediaAddress(), firstParticipant.getMediaAddress());
				} else {
					setInboundCallParameters(callEvent, firstParticipant, secondParticipant, CallEvent.PSCallStatus.Connected, null);
					logger.debug("createConnectedEvents: connected inbound event for {} and {} has been created.",
							firstParticipant.getMediaAddress(), secondParticipant.getMediaAddress());
				}
				setCallVariables(callEvent, callVariables);
				CallEventsList.add(callEvent);
			}
		} else {
			logger.info("createConnectedEvents: failed to create connected call event, because of insufficient participants");
		}
		return CallEventsList;
	}

	/**
	 * Every method check in this class goes through here and writes a debug line. equals is called
	 * on the event's method, so the event must carry one.
	 */
	private boolean isEventWithRestMethod(FinesseCallEvent finesseCallEvent, FinesseEvent.Method method)
	{
		final boolean isEventWithRestMethod = finesseCallEvent.getEvent().equals(method);
		logger.debug("CiscoFinesseConsultEvHandler: isEventWithRestMethod({}), returning {}.", method, isEventWithRestMethod);
		return isEventWithRestMethod;
	}

	/**
	 * Example: a CONSULT PUT with three ACTIVE parties gives true. If one of them is HELD, the
	 * ACTIVE count is 2, not 3, and the result is false.
	 */
	private boolean shouldQueuedConsultCallBeCreated(FinesseCallEvent finesseCallEvent, Collection<Participant> participants)
	{
		final boolean shouldQueuedConsultCallBeCreated = (participants.size() == 3 &&
							isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.PUT) &&
							areAllParticipantsInActiveState(finesseCallEvent) &&
							checkIfEventHasGivenCallType(finesseCallEvent, MediaProperties.CallType.CONSULT));

		logger.debug("CiscoFinesseConsultEvHandler: shouldQueuedConsultCallBeCreated() returning {}.", shouldQueuedConsultCallBeCreated);

		return shouldQueuedConsultCallBeCreated;
	}

	/**
	 * Starts from the shared two-party precondition: both parties found, PUT, exactly two
	 * participants, first party internal. It then requires every party to be ACTIVE, the toAddress
	 * party to match the dialed number, and call type CONSULT or AGENT_INSIDE. The && order runs
	 * the null checks before isParticipantAsDialedNumber dereferences secondParticipant.
	 */
	private boolean shouldNonQueuedConsultCallBeCreated(FinesseCallEvent finesseCallEvent, Collection<Participant> participants)
	{
		Participant firstParticipant = findParticipantAsFromAddress(finesseCallEvent, participants);
		Participant secondParticipant = findParticipantAsToAddress(finesseCallEvent, participants);

		final boolean shouldNonQueuedConsultCallBeCreated =
						isConsultEvWithTwoPartsAndShouldBeSkipped(finesseCallEvent, firstParticipant, secondParticipant) &&
						areAllParticipantsInActiveState(finesseCallEvent) &&
						isParticipantAsDialedNumber(finesseCallEvent, secondParticipant) &&
						(checkIfEventHasGivenCallType(finesseCallEvent, MediaProperties.CallType.CONSULT) ||
						 checkIfEventHasGivenCallType(finesseCallEvent, MediaProperties.CallType.AGENT_INSIDE));

		logger.debug("CiscoFinesseConsultEvHandler: shouldNonQueuedConsultCallBeCreated() returning {}.", shouldNonQueuedConsultCallBeCreated);

		return shouldNonQueuedConsultCallBeCreated;
	}

	private boolean isConsultAlertingEvWithOnePartAndShouldBeSkipped(FinesseCallEvent finesseCallEvent, Collection<Participant> participants)
	{
		final Participant participant = findParticipantInGivenState(participants, Participant.State.INITIATED);

		// Matches a PUT whose only participant is INITIATED, is the fromAddress, and whose dialed
		// number equals toAddress. The null check comes first so the later calls never see a null
		// participant.
		final boolean isConsultAlertingEvWithOnePartAndShouldBeSkipped = (participant != null &&
							 isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.PUT) &&
							 finesseCallEvent.getParticipants().size() == 1 &&
							 isDialedNumberSameAsToAddress(finesseCallEvent) &&
							 isParticipantAsFromAddress(finesseCallEvent, participant) &&
							 doesParticipantHaveGivenStateCause(participant, ""));

		logger.debug("CiscoFinesseConsultEvHandler: isConsultAlertingEvWithOnePartAndShouldBeSkipped() returning {}.", isConsultAlertingEvWithOnePartAndShouldBeSkipped);

		return isConsultAlertingEvWithOnePartAndShouldBeSkipped;
	}

	/**
	 * This predicate and the next one share the same inputs and conditions and differ only in
	 * whether the ALERTING party is the toAddress, so at most one of them is true for an event.
	 */
	private boolean isNonQueuedConsultAlertingEvWithTwoPartsAndShouldBeSkipped(FinesseCallEvent finesseCallEvent, Collection<Participant> participants)
	{
		Participant firstParticipant = findParticipantInGivenState(participants, Participant.State.INITIATED);
		Participant secondParticipant = findParticipantInGivenState(participants, Participant.State.ALERTING);

		final boolean isNonQueuedConsultAlertingEvWithTwoPartsAndShouldBeSkipped =
						isConsultEvWithTwoPartsAndShouldBeSkipped(finesseCallEvent, firstParticipant, secondParticipant) &&
						isFirstParticipantCallerAndSecondParticipantCalled(finesseCallEvent, firstParticipant, secondParticipant) &&
						isParticipantAsToAddress(finesseCallEvent, secondParticipant);

		logger.debug("CiscoFinesseConsultEvHandler: isNonQueuedConsultAlertingEvWithTwoPartsAndShouldBeSkipped() returning {}.", isNonQueuedConsultAlertingEvWithTwoPartsAndShouldBeSkipped);

		return isNonQueuedConsultAlertingEvWithTwoPartsAndShouldBeSkipped;
	}

	private boolean isQueuedConsultAlertingEvWithTwoPartsAndShouldBeSkipped(FinesseCallEvent finesseCallEvent, Collection<Participant> participants)
	{
		Participant firstParticipant = findParticipantInGivenState(participants, Participant.State.INITIATED);
		Participant secondParticipant = findParticipantInGivenState(participants, Participant.State.ALERTING);

		final boolean isQueuedConsultAlertingEvWithTwoPartsAndShouldBeSkipped =
						isConsultEvWithTwoPartsAndShouldBeSkipped(finesseCallEvent, firstParticipant, secondParticipant) &&
						isFirstParticipantCallerAndSecondParticipantCalled(finesseCallEvent, firstParticipant, secondParticipant) &&
						!isParticipantAsToAddress(finesseCallEvent, secondParticipant);

		logger.debug("CiscoFinesseConsultEvHandler: isQueuedConsultAlertingEvWithTwoPartsAndShouldBeSkipped() returning {}.", isQueuedConsultAlertingEvWithTwoPartsAndShouldBeSkipped);

		return isQueuedConsultAlertingEvWithTwoPartsAndShouldBeSkipped;
	}

	/**
	 * The caller must be the ACTIVE fromAddress. The other party is the first participant matching
	 * neither fromAddress nor toAddress. The precondition's null checks run before the state and
	 * isInternal calls dereference calledFromQueue.
	 */
	private boolean isQueuedConsultActiveEvWithTwoPartsAndShouldBeSkipped(FinesseCallEvent finesseCallEvent, Collection<Participant> participants)
	{
		Participant caller = findParticipantAsFromAddressInActiveState(finesseCallEvent, participants);
		Participant calledFromQueue = findParticipantOtherThanFromAndToAddress(finesseCallEvent, participants);

		final boolean isQueuedConsultActiveEvWithTwoPartsAndShouldBeSkipped =
						isConsultEvWithTwoPartsAndShouldBeSkipped(finesseCallEvent, caller, calledFromQueue) &&
						isParticipantInGivenStatus(calledFromQueue, Participant.State.ACTIVE) &&
						!calledFromQueue.isInternal();

		logger.debug("CiscoFinesseConsultEvHandler: isQueuedConsultActiveEvWithTwoPartsAndShouldBeSkipped() returning {}.", isQueuedConsultActiveEvWithTwoPartsAndShouldBeSkipped);

		return isQueuedConsultActiveEvWithTwoPartsAndShouldBeSkipped;
	}

	/**
	 * Shared precondition for the skip predicates and for shouldNonQueuedConsultCallBeCreated. It
	 * counts the event's own participant list, not the collection the caller passed in.
	 */
	private boolean isConsultEvWithTwoPartsAndShouldBeSkipped(FinesseCallEvent finesseCallEvent, Participant firstParticipant, Participant secondParticipant)
	{
		final boolean isConsultEvWithTwoPartsAndShouldBeSkipped =
						(firstParticipant != null && secondParticipant != null &&
						 isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.PUT) &&
						 finesseCallEvent.getParticipants().size() == 2 &&
						 firstParticipant.isInternal());

		logger.debug("CiscoFinesseConsultEvHandler: isConsultEvWithTwoPartsAndShouldBeSkipped() returning {}.", isConsultEvWithTwoPartsAndShouldBeSkipped);

		return isConsultEvWithTwoPartsAndShouldBeSkipped;
	}

	/**
	 * The called party's address must equal both the DNIS and the dialed number; like every
	 * address check here, the comparison ignores case.
	 */
	private boolean isFirstParticipantCallerAndSecondParticipantCalled(FinesseCallEvent finesseCallEvent, Participant firstParticipant, Participant secondParticipant)
	{
		final boolean isFirstParticipantCallerAndSecondParticipantCalled =
						isParticipantAsFromAddress(finesseCallEvent, firstParticipant) &&
						isParticipantAsDNIS(finesseCallEvent, secondParticipant) &&
						isParticipantAsDialedNumber(finesseCallEvent, secondParticipant);

		logger.debug("CiscoFinesseConsultEvHandler: isFirstParticipantCallerAndSecondParticipantCalled() returning {}.", isFirstParticipantCallerAndSecondParticipantCalled);

		return isFirstParticipantCallerAndSecondParticipantCalled;
	}

	/**
	 * Example: ACD_IN PUT, agent 5000 is the DNIS and in WRAP_UP, caller 7000 is ACTIVE and the
	 * fromAddress, so the result is true. If 7000 also equalled the DNIS, the last condition would
	 * make it false.
	 */
	private boolean isWrapupAfterACDCall(FinesseCallEvent finesseCallEvent, Collection<Participant> participants)
	{
		Participant firstParticipant = findParticipantInGivenState(participants, Participant.State.WRAP_UP);
		Participant secondParticipant = findParticipantAsFromAddressInActiveState(finesseCallEvent, participants);

		final boolean isWrapupAfterACDCall =
						firstParticipant != null && secondParticipant != null &&
						isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.PUT) &&
						finesseCallEvent.getParticipants().size() == 2 &&
						checkIfEventWithCallTypeACD(finesseCallEvent) &&
						isParticipantAsDNIS(finesseCallEvent, firstParticipant) &&
						firstParticipant.isInternal() &&
						! isParticipantAsDNIS(finesseCallEvent, secondParticipant);

		logger.debug("CiscoFinesseConsultEvHandler: isWrapupAfterCall() returning {}.", isWrapupAfterACDCall);

		return isWrapupAfterACDCall;
	}

	private boolean checkIfEventWithCallTypeACD(FinesseCallEvent finesseCallEvent)
	{
		return checkIfEventHasGivenCallType(finesseCallEvent, MediaProperties.CallType.ACD_IN) ||
			   checkIfEventHasGivenCallType(finesseCallEvent, MediaProperties.CallType.PREROUTE_ACD_IN);
	}

	/**
	 * Requires an ACTIVE participant and a HELD participant at the same time, and a call type of
	 * OTHER_IN, ACD_IN, PREROUTE_ACD_IN or AGENT_INSIDE.
	 */
	private boolean shouldHeldEventsBeCreated(FinesseCallEvent finesseCallEvent, Collection<Participant> participants)
	{
		Participant firstParticipant = findParticipantInGivenState(participants, Participant.State.ACTIVE);
		Participant secondParticipant = findParticipantInGivenState(participants, Participant.State.HELD);

		final boolean shouldHeldEventsBeCreated =
						firstParticipant != null && secondParticipant != null &&
						isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.PUT) &&
						(checkIfEventHasGivenCallType(finesseCallEvent, MediaProperties.CallType.OTHER_IN) ||
						 checkIfEventHasGivenCallType(finesseCallEvent, MediaProperties.CallType.ACD_IN) ||
						 checkIfEventHasGivenCallType(finesseCallEvent, MediaProperties.CallType.PREROUTE_ACD_IN) ||
						 checkIfEventHasGivenCallType(finesseCallEvent, MediaProperties.CallType.AGENT_INSIDE));

		logger.debug("CiscoFinesseConsultEvHandler: shouldHeldEventsBeCreated() returning {}.", shouldHeldEventsBeCreated);

		return shouldHeldEventsBeCreated;
	}

	/**
	 * equals is called on the event's call type, so an event without a call type throws here
	 * instead of returning false.
	 */
	private boolean checkIfEventHasGivenCallType(FinesseCallEvent finesseCallEvent, MediaProperties.CallType callType)
	{
		return finesseCallEvent.getMediaProperties().getCallType().equals(callType);
	}

	/**
	 * Counts ACTIVE participants and compares that with the total, so an empty list gives 0 == 0
	 * and returns true.
	 */
	private boolean areAllParticipantsInActiveState(FinesseCallEvent finesseCallEvent)
	{
		return finesseCallEvent.getParticipants().stream()
				.filter(p -> p.getState().equals(Participant.State.ACTIVE))
				.count() == finesseCallEvent.getParticipants().size();
	}

	private boolean isParticipantInGivenStatus(Participant participant, Participant.State status)
	{
		return participant.getState().equals(status);
	}

	private boolean doesParticipantHaveGivenStateCause(Participant participant, String stateCause)
	{
		return participant.getStateCause().equalsIgnoreCase(stateCause);
	}

	private boolean isDialedNumberSameAsToAddress(FinesseCallEvent finesseCallEvent)
	{
		return finesseCallEvent.getMediaProperties().getDialedNumber().equalsIgnoreCase(finesseCallEvent.getToAddress());
	}

	/**
	 * The address helpers here ignore case and dereference the participant, so callers must rule
	 * out null first.
	 */
	private boolean isParticipantAsFromAddress(FinesseCallEvent finesseCallEvent, Participant participant)
	{
		return participant.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getFromAddress());
	}

	private boolean isParticipantAsToAddress(FinesseCallEvent finesseCallEvent, Participant participant)
	{
		return participant.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getToAddress());
	}

	private boolean isParticipantAsDNIS(FinesseCallEvent finesseCallEvent, Participant participant)
	{
		return participant.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getMediaProperties().getDNIS());
	}

	private boolean isParticipantAsDialedNumber(FinesseCallEvent finesseCallEvent, Participant participant)
	{
		return participant.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getMediaProperties().getDialedNumber());
	}

	/**
	 * Returns the first match in iteration order, or null when nothing matches; the other finders
	 * below use the same first-match-or-null contract.
	 */
	private Participant findParticipantInGivenState(Collection<Participant> participants, Participant.State state)
	{
		return participants.stream()
				.filter(p -> p.getState().equals(state))
				.findFirst()
				.orElse(null);
	}

	private Participant findParticipantNotInGivenState(Collection<Participant> participants, Participant.State state)
	{
		return participants.stream()
				.filter(p -> ! p.getState().equals(state))
				.findFirst()
				.orElse(null);
	}

	private Participant findParticipantAsFromAddress(FinesseCallEvent finesseCallEvent, Collection<Participant> participants)
	{
		return participants.stream()
				.filter(p -> p.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getFromAddress()))
				.findFirst()
				.orElse(null);
	}

	/**
	 * Tests state through its string form, compared with ACTIVE ignoring case, instead of the enum
	 * comparison the other finders use.
	 */
	private Participant findParticipantAsFromAddressInActiveState(FinesseCallEvent finesseCallEvent, Collection<Participant> participants)
	{
		return participants.stream()
				.filter(p -> p.getState().toString().equalsIgnoreCase("ACTIVE") &&
						p.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getFromAddress()))
				.findFirst()
				.orElse(null);
	}

	private Participant findParticipantAsToAddress(FinesseCallEvent finesseCallEvent, Collection<Participant> participants)
	{
		return participants.stream()
				.filter(p -> p.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getToAddress()))
				.findFirst()
				.orElse(null);
	}

	/**
	 * Example: fromAddress 2001, toAddress 3001, participants 2001 and 8000 gives 8000; if only
	 * 2001 and 3001 are present, it gives null.
	 */
	private Participant findParticipantOtherThanFromAndToAddress(FinesseCallEvent finesseCallEvent, Collection<Participant> participants)
	{
		return participants.stream()
				.filter(p -> ! p.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getToAddress()) &&
							 ! p.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getFromAddress()))
				.findFirst()
				.orElse(null);
	}

	/**
	 * Only internal parties qualify, so an external party that dropped is never chosen as the
	 * agent for hangup events.
	 */
	private Participant findParticipantAsAgentInDroppedOrWrapUpState(Collection<Participant> participants)
	{
		return participants.stream()
				.filter(p -> (p.getState().equals(Participant.State.DROPPED) || p.getState().equals(Participant.State.WRAP_UP)) &&
						p.isInternal())
				.findFirst()
				.orElse(null);
	}

	private Participant findParticipantAsAgentOtherThanFromAddress(FinesseCallEvent finesseCallEvent, Collection<Participant> participants)
	{
		return participants.stream()
				.filter(p -> ! p.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getFromAddress()) &&
						p.isInternal())
				.findFirst()
				.orElse(null);
	}

	private Participant findParticipantAsExternal(Collection<Participant> participants)
	{
		return participants.stream()
				.filter(p -> ! p.isInternal())
				.findFirst()
				.orElse(null);
	}

	/**
	 * Joins the first two participants' media addresses with an underscore, in iteration order.
	 * Every event with fewer than two participants gets the same fallback key, and so shares one
	 * counter entry.
	 */
	private String getConsultParticipants(Collection<Participant> participants)
	{
		List<Participant> listOfParticipants = new ArrayList<>(participants);

		if (!listOfParticipants.isEmpty()) {
			final String firstParticipant = listOfParticipants.get(0).getMediaAddress();

			if (listOfParticipants.size() > 1) {
				final String secondParticipant = listOfParticipants.get(1).getMediaAddress();
				return firstParticipant + "_" + secondParticipant;
			}
		}
		return "";
	}

	/**
	 * Returns the two addresses in argument order as a fixed-size list, or an empty list if either
	 * is null. An event built with that empty list is still constructed and later kept or dropped
	 * by the originating-number and extension check.
	 */
	private Collection<String> setParticipants(Participant firstParticipant, Participant secondParticipant)
	{
		if(firstParticipant != null && secondParticipant != null) {
			Collection<String> participantsForCall = Arrays.asList(firstParticipant.getMediaAddress(),
					secondParticipant.getMediaAddress());
			logger.debug("setParticipants: participants have been set: {} and {}.",
					firstParticipant.getMediaAddress(), secondParticipant.getMediaAddress());
			return participantsForCall;
		} else {
			logger.debug("setParticipants: at least one of participants is null.");
			return Collections.emptyList();
		}
	}

	/**
	 * Each non-null argument overwrites the matching field and each null argument leaves it
	 * unchanged, but direction is always set to Inbound.
	 */
	private void setInboundCallParameters(CallEvent<CiscoFinesseCall> callEvent, Participant caller, Participant called,
						  CallEvent.PSCallStatus callStatus, CallTag callTag)
	{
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
	 * The String overload follows the same rules and is used when an address comes from the event
	 * itself instead of from a Participant.
	 */
	private void setInboundCallParameters(CallEvent<CiscoFinesseCall> callEvent, String originatingPhoneNumber, String extension,
										 CallEvent.PSCallStatus callStatus, CallTag callTag)
	{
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
	 * Mirror of the inbound setter: the same null handling, with direction always set to Outbound.
	 */
	private void setOutboundCallParameters(CallEvent<CiscoFinesseCall> callEvent, Participant caller, Participant called,
										  CallEvent.PSCallStatus callStatus, CallTag callTag)
	{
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

	private void setOutboundCallParameters(CallEvent<CiscoFinesseCall> callEvent, String originatingPhoneNumber, String extension,
										 CallEvent.PSCallStatus callStatus, CallTag callTag)
	{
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
	 * Copies every call variable onto the event as CUSTOM call data, in collection order; each
	 * event built from one Finesse event receives the same variables.
	 */
	private void setCallVariables(CallEvent<CiscoFinesseCall> callEvent, Collection<CallVariable> callVariables)
	{
		callVariables.forEach(e -> callEvent.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));
		logger.debug("setCallVariables: call variables have been set.");
	}
}
