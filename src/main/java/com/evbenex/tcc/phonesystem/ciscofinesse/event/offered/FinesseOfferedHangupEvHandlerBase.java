/*
 * Turns one Finesse call event and its participant list into hangup CallEvent objects for the call
 * manager. getCallEvents stores the event's call, call variables and participants in instance
 * fields. It then tests five cases in a fixed order and hands off to the builder of the first that
 * holds, with createHangupEvents as the fallback. Each builder finds the participants it needs
 * through the statically imported FinesseHandlerUtils finders and builds pairs of hangup events
 * that share one CiscoFinesseCall. It copies the call variables onto each event and appends them
 * to the shared list it returns. A builder that cannot find its participants logs an error and
 * returns that list empty.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.offered;

import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils.*;

import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallStatus;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.CallVariable;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseCallEvent.CallState;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.Participant;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.CiscoFinesseCall;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-call state lives in the protected fields, so one instance handles one event at a time. Each
 * getCallEvents call assigns a new list rather than clearing the old one, so a list returned
 * earlier is not changed by a later call.
 */
public abstract class FinesseOfferedHangupEvHandlerBase {

	private static final Logger logger = LoggerFactory.getLogger(FinesseOfferedHangupEvHandlerBase.class);

	/**
	 * Output of the current getCallEvents call. Every builder appends to this object and returns
	 * it, so on failure the caller receives an empty list, not null.
	 */
	protected Collection<PSEvent> callEventsList;
	/**
	 * Built once per getCallEvents from the incoming event and passed to every CallEvent created,
	 * so all events of one batch share the same call object.
	 */
	protected CiscoFinesseCall ciscoFinesseCall;
	/**
	 * The builders read the participants from here instead of taking them as an argument, so they
	 * only work after getCallEvents has set this field.
	 */
	protected Collection<Participant> participants;
	/**
	 * Taken from the event's media properties; setCallVariables copies these onto every event
	 * created.
	 */
	protected Collection<CallVariable> callVariables;

	/**
	 * Order of the checks matters because the first predicate that holds picks the builder. The
	 * first two predicates both need a dropped third agent and exactly two participants, so when
	 * both hold the external-target branch wins. Anything that matches no predicate goes to
	 * createHangupEvents.
	 */
	public Collection<? extends PSEvent> getCallEvents(final FinesseCallEvent finesseCallEvent, final Collection<Participant> participants) {
		// The fields are assigned before any predicate runs because the builders read participants
		// and callVariables from them rather than from parameters.
		callEventsList = new ArrayList<>();
		ciscoFinesseCall = new CiscoFinesseCall(finesseCallEvent);
		// getMediaProperties() is used without a null check, so the event must carry media
		// properties.
		callVariables = finesseCallEvent.getMediaProperties().getCallVariables();
		this.participants = participants;
		
		if (isHangupByThirdAgentFromBlindTransferByCallingAgent(finesseCallEvent, participants)) {
			logger.debug("FinesseOfferedHangupEvHandlerBase: createHangupEventsFromThirdAgentHangupAfterBlindTransferFromCallingAgent()");
			return createHangupEventsFromThirdAgentHangupAfterBlindTransferFromCallingAgent(finesseCallEvent);
		} else if (isAgentCalledDroppedForThreeAgentTransfer(finesseCallEvent, participants)) {
			logger.debug("FinesseOfferedHangupEvHandlerBase: createCalledAgentHangupEventsBlindTransferWithThreeAgents()");
			return createCalledAgentHangupEventsBlindTransferWithThreeAgents(finesseCallEvent);
		} else if (isAgentCallerDroppedForThreeAgentTransfer(finesseCallEvent, participants)) {
			logger.debug("FinesseOfferedHangupEvHandlerBase: createTransferAgentHangupEventsBlindTransferThreeAgents()");
			return createTransferAgentHangupEventsBlindTransferThreeAgents(finesseCallEvent);
		} else if (shouldHangupEventsForQueuedBlindTransferBeCreated(finesseCallEvent, participants)) {
			logger.debug("FinesseOfferedHangupEvHandlerBase: createHangupEventsForQueuedBlindTransfer()");
			return createHangupEventsForQueuedBlindTransfer(finesseCallEvent);
		} else if (shouldHangupEventsForNonQueuedBlindTransferBeCreated(finesseCallEvent, participants)) {
			logger.debug("FinesseOfferedHangupEvHandlerBase: createHangupEventsForNonQueuedBlindTransfer()");
			return createHangupEventsForNonQueuedBlindTransfer(finesseCallEvent);
		} else {
			logger.debug("FinesseOfferedHangupEvHandlerBase: createHangupEvents()");
			return createHangupEvents(finesseCallEvent);
		}
	}
	
	/**
	 * Yields four events or none: an inbound and an outbound event between the dropped third agent
	 * and the active external target, then the same pair between that agent and the event's from
	 * address.
	 */
	private Collection<PSEvent> createHangupEventsFromThirdAgentHangupAfterBlindTransferFromCallingAgent(final FinesseCallEvent finesseCallEvent) {
		final Participant external = findActiveTargetExternalWithoutStateCause(finesseCallEvent, participants);
		final Participant agent = findThirdAgentWithoutStateCauseInGivenState(finesseCallEvent, participants, Participant.State.DROPPED);
		// The calling side is not looked up in the participant list. A bare Participant with only
		// the event's from address set represents it, so no state or internal flag is set on it.
		final Participant fromAddress = new Participant();
		fromAddress.setMediaAddress(finesseCallEvent.getFromAddress());
		// The predicate that chose this builder tested the same two finders for null. This branch
		// logs and returns the still-empty list only if they answer differently on this second
		// call.
		if (external == null || agent == null) {
			logger.error("createHangupEventsFromThirdAgentHangupAfterBlindTransferFromCallingAgent: failed to create call events, because of insufficient participants.");	
		} else {
			// hangup for inbound call from external
			Collection<String> participantsForFirstCall = createParticipantsList(external, agent);
			// Each event gets its own participant list, and createParticipantsList receives the
			// two parties in swapped order for the inbound and the outbound event of a pair.
			CallEvent<CiscoFinesseCall> firstCallEvent = new CallEvent<>(ciscoFinesseCall, participantsForFirstCall);		
			setInboundCallParameters(firstCallEvent, agent, external, PSCallStatus.Hangup, null);

			setCallVariables(firstCallEvent, callVariables);

			logger.debug("createHangupEventsFromThirdAgentHangupAfterBlindTransferFromCallingAgent: hangup inbound event for {} and {} has been created.", 
					agent.getMediaAddress(), external.getMediaAddress());
			callEventsList.add(firstCallEvent);

			// hangup for outbound call from external
			Collection<String> participantsForSecondCall = createParticipantsList(agent, external);
			CallEvent<CiscoFinesseCall> secondCallEvent = new CallEvent<>(ciscoFinesseCall, participantsForSecondCall);
			setOutboundCallParameters(secondCallEvent, external, agent, PSCallStatus.Hangup, null);

			setCallVariables(secondCallEvent, callVariables);

			logger.debug("createHangupEventsFromThirdAgentHangupAfterBlindTransferFromCallingAgent: hangup outbound event for {} and {} has been created.",
					external.getMediaAddress(), agent.getMediaAddress());
			callEventsList.add(secondCallEvent);
			
			// hangup for inbound call from caller
			Collection<String> participantsForThirdCall = createParticipantsList(fromAddress, agent);
			CallEvent<CiscoFinesseCall> thirdCallEvent = new CallEvent<>(ciscoFinesseCall, participantsForThirdCall);		
			setInboundCallParameters(thirdCallEvent, agent, fromAddress, PSCallStatus.Hangup, null);

			setCallVariables(thirdCallEvent, callVariables);

			logger.debug("createHangupEventsFromThirdAgentHangupAfterBlindTransferFromCallingAgent: hangup inbound event for {} and {} has been created.", 
					agent.getMediaAddress(), fromAddress.getMediaAddress());
			callEventsList.add(thirdCallEvent);

			// hangup for outbound call from caller
			Collection<String> participantsForFourthCall = createParticipantsList(agent, fromAddress);
			CallEvent<CiscoFinesseCall> fourthCallEvent = new CallEvent<>(ciscoFinesseCall, participantsForFourthCall);
			setOutboundCallParameters(fourthCallEvent, fromAddress, agent, PSCallStatus.Hangup, null);

			setCallVariables(fourthCallEvent, callVariables);

			logger.debug("createHangupEventsFromThirdAgentHangupAfterBlindTransferFromCallingAgent: hangup outbound event for {} and {} has been created.",
					fromAddress.getMediaAddress(), agent.getMediaAddress());
			callEventsList.add(fourthCallEvent);			
		}
		return callEventsList;
	}

	/**
	 * Builds two events, both through setInboundCallParameters. The second swaps which of the
	 * active source agent and the dropped third agent comes first, in both the participant list
	 * and the parameters.
	 */
	private Collection<PSEvent> createCalledAgentHangupEventsBlindTransferWithThreeAgents(final FinesseCallEvent finesseCallEvent) {
		final Participant firstParticipant = findActiveSourceAgentWithoutStateCause(finesseCallEvent, participants);
		final Participant secondParticipant = findThirdAgentWithoutStateCauseInGivenState(finesseCallEvent, participants, Participant.State.DROPPED);
		if (firstParticipant == null || secondParticipant == null) {
			logger.error("createCalledAgentHangupEventsBlindTransferWithThreeAgents: failed to create call events, because of insufficient participants.");	
		} else {
			Collection<String> participantsForFirstCall = createParticipantsList(firstParticipant, secondParticipant);
			CallEvent<CiscoFinesseCall> firstCallEvent = new CallEvent<>(ciscoFinesseCall, participantsForFirstCall);		
			setInboundCallParameters(firstCallEvent, secondParticipant, firstParticipant, PSCallStatus.Hangup, null);

			setCallVariables(firstCallEvent, callVariables);

			logger.debug("createCalledAgentHangupEventsBlindTransferWithThreeAgents: hangup inbound event for {} and {} has been created.", 
					secondParticipant.getMediaAddress(), firstParticipant.getMediaAddress());
			callEventsList.add(firstCallEvent);

			Collection<String> participantsForSecondCall = createParticipantsList(secondParticipant, firstParticipant);
			CallEvent<CiscoFinesseCall> secondCallEvent = new CallEvent<>(ciscoFinesseCall, participantsForSecondCall);
			// Inbound again, not outbound. Unlike the external cases in the first builder, both
			// legs of this case are recorded as inbound hangups with the roles reversed.
			setInboundCallParameters(secondCallEvent, firstParticipant, secondParticipant, PSCallStatus.Hangup, null);

			setCallVariables(secondCallEvent, callVariables);

			logger.debug("createCalledAgentHangupEventsBlindTransferWithThreeAgents: hangup inbound event for {} and {} has been created.",
					firstParticipant.getMediaAddress(), secondParticipant.getMediaAddress());
			callEventsList.add(secondCallEvent);
		}
		return callEventsList;
	}

	/**
	 * Mirror of the previous builder with the states swapped: the third agent must be ACTIVE and
	 * the source agent dropped. The two inbound events are built in the same swapped order.
	 */
	private Collection<PSEvent> createTransferAgentHangupEventsBlindTransferThreeAgents(final FinesseCallEvent finesseCallEvent) {
		final Participant firstParticipant = findThirdAgentWithoutStateCauseInGivenState(finesseCallEvent, participants, Participant.State.ACTIVE);
		final Participant secondParticipant = findDroppedSourceAgentWithoutStateCause(finesseCallEvent, participants);
		if (firstParticipant == null || secondParticipant == null) {
			logger.error("createTransferAgentHangupEventsBlindTransferThreeAgents: failed to create call events, because of insufficient participants.");	
		} else {
			Collection<String> participantsForFirstCall = createParticipantsList(firstParticipant, secondParticipant);
			CallEvent<CiscoFinesseCall> firstCallEvent = new CallEvent<>(ciscoFinesseCall, participantsForFirstCall);		
			setInboundCallParameters(firstCallEvent, secondParticipant, firstParticipant, PSCallStatus.Hangup, null);

			setCallVariables(firstCallEvent, callVariables);

			logger.debug("createTransferAgentHangupEventsBlindTransferThreeAgents: hangup inbound event for {} and {} has been created.", 
					secondParticipant.getMediaAddress(), firstParticipant.getMediaAddress());
			callEventsList.add(firstCallEvent);

			Collection<String> participantsForSecondCall = createParticipantsList(secondParticipant, firstParticipant);
			CallEvent<CiscoFinesseCall> secondCallEvent = new CallEvent<>(ciscoFinesseCall, participantsForSecondCall);
			setInboundCallParameters(secondCallEvent, firstParticipant, secondParticipant, PSCallStatus.Hangup, null);

			setCallVariables(secondCallEvent, callVariables);

			logger.debug("createTransferAgentHangupEventsBlindTransferThreeAgents: hangup inbound event for {} and {} has been created.",
					firstParticipant.getMediaAddress(), secondParticipant.getMediaAddress());
			callEventsList.add(secondCallEvent);
		}
		return callEventsList;
	}
	
	/**
	 * Unlike the three-agent builders, both events here are tagged CallTag.BlindTransfer. The
	 * third participant that the predicate required plays no part in the events.
	 */
	private Collection<PSEvent> createHangupEventsForQueuedBlindTransfer(final FinesseCallEvent finesseCallEvent) {
		final Participant caller = findParticipantAsFromAddressInActiveState(finesseCallEvent, participants);
		final Participant firstAgent = findAgentInGivenState(participants, Participant.State.DROPPED);
		if (caller == null || firstAgent == null) {
			logger.error("createHangupEventsForQueuedBlindTransfer: failed to create call events, because of insufficient participants.");	
		} else {
			// hangup for inbound call from caller
			Collection<String> participantsForFirstCall = createParticipantsList(caller, firstAgent);
			CallEvent<CiscoFinesseCall> firstCallEvent = new CallEvent<>(ciscoFinesseCall, participantsForFirstCall);		
			setInboundCallParameters(firstCallEvent, caller, firstAgent, PSCallStatus.Hangup, CallTag.BlindTransfer);

			setCallVariables(firstCallEvent, callVariables);

			logger.debug("createHangupEventsForQueuedBlindTransfer: hangup inbound event for {} and {} has been created.", 
					caller.getMediaAddress(), firstAgent.getMediaAddress());
			callEventsList.add(firstCallEvent);		

			// The outbound leg is added only for an internal caller, so an external caller yields
			// one event and an internal caller yields two.
			if (caller.isInternal()) {
				// hangup for outbound call from caller
				Collection<String> participantsForSecondCall = createParticipantsList(firstAgent, caller);
				CallEvent<CiscoFinesseCall> secondCallEvent = new CallEvent<>(ciscoFinesseCall, participantsForSecondCall);
				setOutboundCallParameters(secondCallEvent, firstAgent, caller, PSCallStatus.Hangup, CallTag.BlindTransfer);

				setCallVariables(secondCallEvent, callVariables);

				logger.debug("createHangupEventsForQueuedBlindTransfer: hangup outbound event for {} and {} has been created.",
						firstAgent.getMediaAddress(), caller.getMediaAddress());
				callEventsList.add(secondCallEvent);			
			}			
		}
		return callEventsList;
	}

	/**
	 * Same construction as the queued case. The only difference is that the caller is found by
	 * from address without requiring the ACTIVE state, because the matching predicate demands
	 * INITIATED instead.
	 */
	private Collection<PSEvent> createHangupEventsForNonQueuedBlindTransfer(final FinesseCallEvent finesseCallEvent) {
		final Participant caller = findParticipantAsFromAddress(finesseCallEvent, participants);
		final Participant firstAgent = findAgentInGivenState(participants, Participant.State.DROPPED);
		if (caller == null || firstAgent == null) {
			logger.error("createHangupEventsForNonQueuedBlindTransfer: failed to create call events, because of insufficient participants.");	
		} else {
			// hangup for inbound call from caller
			Collection<String> participantsForFirstCall = createParticipantsList(caller, firstAgent);
			CallEvent<CiscoFinesseCall> firstCallEvent = new CallEvent<>(ciscoFinesseCall, participantsForFirstCall);		
			setInboundCallParameters(firstCallEvent, caller, firstAgent, PSCallStatus.Hangup, CallTag.BlindTransfer);

			setCallVariables(firstCallEvent, callVariables);

			logger.debug("createHangupEventsForNonQueuedBlindTransfer: hangup inbound event for {} and {} has been created.", 
					caller.getMediaAddress(), firstAgent.getMediaAddress());
			callEventsList.add(firstCallEvent);		

			// Same rule as the queued builder: the reverse outbound event exists only when the
			// caller is internal.
			if (caller.isInternal()) {
				// hangup for outbound call from caller
				Collection<String> participantsForSecondCall = createParticipantsList(firstAgent, caller);
				CallEvent<CiscoFinesseCall> secondCallEvent = new CallEvent<>(ciscoFinesseCall, participantsForSecondCall);
				setOutboundCallParameters(secondCallEvent, firstAgent, caller, PSCallStatus.Hangup, CallTag.BlindTransfer);

				setCallVariables(secondCallEvent, callVariables);

				logger.debug("createHangupEventsForNonQueuedBlindTransfer: hangup outbound event for {} and {} has been created.",
						firstAgent.getMediaAddress(), caller.getMediaAddress());
				callEventsList.add(secondCallEvent);			
			}			
		}
		return callEventsList;
	}

	/**
	 * Fallback for any hangup the blind-transfer predicates do not match. It needs an agent that
	 * is dropped or in wrap-up. The other side is an external participant; failing that, the
	 * ACTIVE participant of a two-party list; failing that, a participant built from the event's
	 * addresses.
	 */
	private Collection<PSEvent> createHangupEvents(final FinesseCallEvent finesseCallEvent) {
		final Participant firstParticipant = findParticipantAsAgentInDroppedOrWrapUpState(participants);
		Participant secondParticipant = findExternalParticipant(participants);
		
		// The ACTIVE fallback is tried only with exactly two participants. With one, or with three
		// or more, a missing external participant stays null and is built from the event's
		// addresses below.
		if (secondParticipant == null && participants.size() == 2) {
			secondParticipant = findParticipantInGivenState(participants, Participant.State.ACTIVE);
		}
		
		logger.debug("createHangupEvents: finesseCallEvent.isVoicemail() returns {}.", finesseCallEvent.isVoicemail());
		if (firstParticipant != null) {
			// A built far end is also used for a voicemail event in which the agent is the from
			// address, replacing any participant found above. Its address is whichever of from and
			// to the agent is not. For example, with from A, to B and the agent at B, it gets A.
			// An agent matching neither address gets B.
			if (secondParticipant == null || (finesseCallEvent.isVoicemail() && isParticipantAsFromAddress(finesseCallEvent, firstParticipant)) ) {
				Participant tempParticipant = new Participant();
				if (isParticipantAsToAddress(finesseCallEvent, firstParticipant)) {
					tempParticipant.setMediaAddress(finesseCallEvent.getFromAddress());
				} else {
					tempParticipant.setMediaAddress(finesseCallEvent.getToAddress());
				}
				secondParticipant = tempParticipant;
			}
			
			// hangup for inbound or outbound call from external
			Collection<String> participantsForCall = createParticipantsList(firstParticipant, secondParticipant);
			CallEvent<CiscoFinesseCall> firstCallEvent = new CallEvent<>(ciscoFinesseCall, participantsForCall);		
			// Baseline parameters without a counterpart participant. After this the originating
			// number is set to the event's from address, and the direction is decided just below.
			setOutboundCallParameters(firstCallEvent, null, firstParticipant, PSCallStatus.Hangup, null);
			firstCallEvent.setOriginatingPhoneNumber(finesseCallEvent.getFromAddress());

			setCallVariables(firstCallEvent, callVariables);

			// If the agent is the from address, the outbound parameters are applied again with the
			// counterpart filled in. Otherwise the event keeps the baseline values and only its
			// direction is switched to Inbound.
			if (isParticipantAsFromAddress(finesseCallEvent, firstParticipant)) {
				setOutboundCallParameters(firstCallEvent, firstParticipant, secondParticipant, PSCallStatus.Hangup, null);
			} else {
				firstCallEvent.setDirection(CallEvent.PSCallDirection.Inbound);
			}

			logger.debug("createHangupEvents: hangup {} event for {} and {} has been created.", firstCallEvent.getDirection(), 
					firstCallEvent.getOriginatingPhoneNumber(), firstCallEvent.getExtension());

			callEventsList.add(firstCallEvent);
			
			// Builds the reverse event. When the counterpart is not the from address it is listed
			// first; when it is, the agent stays first.
			if (!isParticipantAsFromAddress(finesseCallEvent, secondParticipant)) {
				participantsForCall = createParticipantsList(secondParticipant, firstParticipant);
				CallEvent<CiscoFinesseCall> secondCallEvent = new CallEvent<>(ciscoFinesseCall, participantsForCall);
				// Outbound only for a one-participant list in which the agent is the from address.
				// Example: the list holds only agent X, from X to Y. The counterpart is built with
				// address Y, the first event takes the from-address outbound path, and this event
				// also uses setOutboundCallParameters with Y passed first.
				if (participants.size() == 1 && isParticipantAsFromAddress(finesseCallEvent, firstParticipant)) {
					setOutboundCallParameters(secondCallEvent, secondParticipant, firstParticipant, PSCallStatus.Hangup, null);
				} else {
					setInboundCallParameters(secondCallEvent, secondParticipant, firstParticipant, PSCallStatus.Hangup, null);				
				}

				setCallVariables(secondCallEvent, callVariables);

				logger.debug("createHangupEvents: hangup {} event for {} and {} has been created.", secondCallEvent.getDirection(), 
						secondParticipant.getMediaAddress(), firstParticipant.getMediaAddress());

				callEventsList.add(secondCallEvent);
			} else {
				participantsForCall = createParticipantsList(firstParticipant, secondParticipant);
				CallEvent<CiscoFinesseCall> secondCallEvent = new CallEvent<>(ciscoFinesseCall, participantsForCall);
				// Mirror of the branch above for a counterpart that is the from address: outbound
				// only when the list holds a single participant, otherwise inbound with the agent
				// passed first.
				if (participants.size() == 1 && isParticipantAsFromAddress(finesseCallEvent, secondParticipant)) {
					setOutboundCallParameters(secondCallEvent, firstParticipant, secondParticipant, PSCallStatus.Hangup, null);
				} else {
					setInboundCallParameters(secondCallEvent, firstParticipant, secondParticipant, PSCallStatus.Hangup, null);				
				}

				setCallVariables(secondCallEvent, callVariables);

				logger.debug("createHangupEvents: hangup {} event for {} and {} has been created.", secondCallEvent.getDirection(), 
						firstParticipant.getMediaAddress(), secondParticipant.getMediaAddress());

				callEventsList.add(secondCallEvent);
			}
		} else {
			// Reached when no participant is found as an agent in dropped or wrap-up state; no
			// events are added.
			logger.error("createHangupEvents: failed to create hangup call events, because of insufficient participants.");	
		}		
		return callEventsList;
	}


	/*
	 * This checks whether this was a hangup by 3rd agent from a blind transfer by the calling agent:
	 * an active target external participant and a dropped third agent, with exactly two participants.
	 */
	private boolean isHangupByThirdAgentFromBlindTransferByCallingAgent(FinesseCallEvent finesseCallEvent, final Collection<Participant> participants) {		
		// Checked before every other case, so a dropped third agent alongside an active external
		// target is always handled by the four-event builder.
		final Participant firstParticipant = findActiveTargetExternalWithoutStateCause(finesseCallEvent, participants); 
		final Participant secondParticipant = findThirdAgentWithoutStateCauseInGivenState(finesseCallEvent, participants, Participant.State.DROPPED);
		// Both finders run before the size test, so they are called even for lists of other sizes.
		// A count of exactly two rules out any further participant still on the call.
		boolean isHangupByThirdAgentFromBlindTransferByCallingAgent = (firstParticipant != null && secondParticipant != null && 
				participants.size() == 2);

		logger.debug("FinesseOfferedHangupEvHandlerBase: isHangupByThirdAgentFromBlindTransferByCallingAgent() returning {}.", isHangupByThirdAgentFromBlindTransferByCallingAgent);
		
		return isHangupByThirdAgentFromBlindTransferByCallingAgent;
	}

	/*
	 * This checks whether in a blind transfer by 1st agent to 2nd agent, upon receipt of the call at 2nd
	 * agent end, the 1st agent hangs up the call first.
	 */
	private boolean isAgentCalledDroppedForThreeAgentTransfer(FinesseCallEvent finesseCallEvent, final Collection<Participant> participants) {
		// Shares the dropped-third-agent finder and the size check with the previous predicate. It
		// can therefore only return true when findActiveTargetExternalWithoutStateCause found
		// nothing.
		final Participant firstParticipant = findActiveSourceAgentWithoutStateCause(finesseCallEvent, participants); 
		final Participant secondParticipant = findThirdAgentWithoutStateCauseInGivenState(finesseCallEvent, participants, Participant.State.DROPPED);
		boolean isAgentCalledDroppedForThreeAgentTransfer = (firstParticipant != null && secondParticipant != null && 
				participants.size() == 2);

		logger.debug("FinesseOfferedHangupEvHandlerBase: isAgentCalledDroppedForThreeAgentTransfer() returning {}.", isAgentCalledDroppedForThreeAgentTransfer);
		
		return isAgentCalledDroppedForThreeAgentTransfer;
	}
	
	/*
	 * This checks whether in a blind transfer by 1st agent to 2nd agent, upon receipt of the call at 2nd
	 * agent end, the 2nd agent hangs up the call first while the 1st agent is still on call.
	 */
	private boolean isAgentCallerDroppedForThreeAgentTransfer(FinesseCallEvent finesseCallEvent, final Collection<Participant> participants) {
		// Tests the opposite states to the previous predicate: the third agent must be ACTIVE and
		// the source agent dropped, again with exactly two participants.
		final Participant firstParticipant = findThirdAgentWithoutStateCauseInGivenState(finesseCallEvent, participants, Participant.State.ACTIVE); 
		final Participant secondParticipant = findDroppedSourceAgentWithoutStateCause(finesseCallEvent, participants);
		boolean isAgentCallerDroppedForThreeAgentTransfer = (firstParticipant != null && secondParticipant != null && 
				participants.size() == 2);
		
		logger.debug("FinesseOfferedHangupEvHandlerBase: isAgentCallerDroppedForThreeAgentTransfer() returning {}.", isAgentCallerDroppedForThreeAgentTransfer);
		
		return isAgentCallerDroppedForThreeAgentTransfer;
	}

	/*
	 * This checks whether this is a queued blind transfer: an active caller, a dropped agent and a third
	 * participant that is neither the dialed number, the DNIS nor the to address.
	 */
	private boolean shouldHangupEventsForQueuedBlindTransferBeCreated(FinesseCallEvent finesseCallEvent, final Collection<Participant> participants) {
		final Participant caller = findParticipantAsFromAddressInActiveState(finesseCallEvent, participants);
		final Participant firstAgent = findAgentInGivenState(participants, Participant.State.DROPPED);
		// Because exactly three participants are required, this is the one expected besides the
		// caller and the dropped agent. Each of the three negated checks rejects the case if this
		// participant matches that number.
		final Participant secondAgent = findParticipantOtherThanFromAndToAddress(finesseCallEvent, participants);
		boolean shouldHangupEventsForQueuedBlindTransferBeCreated = (caller != null && firstAgent != null && 
				secondAgent != null && participants.size() == 3 && 
				!isParticipantAsDialedNumber(finesseCallEvent, secondAgent) &&
				!isParticipantAsDNIS(finesseCallEvent, secondAgent) &&
				!isParticipantAsToAddress(finesseCallEvent, secondAgent));

		logger.debug("FinesseOfferedHangupEvHandlerBase: shouldHangupEventsForQueuedBlindTransferBeCreated() returning {}.", shouldHangupEventsForQueuedBlindTransferBeCreated);
		
		return shouldHangupEventsForQueuedBlindTransferBeCreated;
	}
	
	/*
	 * This checks whether this is a non queued blind transfer: an alerting call with an initiated caller,
	 * a dropped agent and an alerting second agent.
	 */
	private boolean shouldHangupEventsForNonQueuedBlindTransferBeCreated(FinesseCallEvent finesseCallEvent, final Collection<Participant> participants) {
		final Participant caller = findParticipantAsFromAddress(finesseCallEvent, participants);
		final Participant firstAgent = findAgentInGivenState(participants, Participant.State.DROPPED);
		final Participant secondAgent = findParticipantAsOtherThanFromAddressAndNotInDroppedState(finesseCallEvent, participants);
		// The caller must be INITIATED, not ACTIVE as in the queued check. This keeps the two
		// blind-transfer cases apart even though both require three participants and a dropped
		// agent. The event itself must also be in the ALERTING call state.
		boolean shouldHangupEventsForNonQueuedBlindTransferBeCreated = (caller != null && firstAgent != null && 
				secondAgent != null && isEventWithCallState(finesseCallEvent, CallState.ALERTING) && 
				isParticipantInGivenStatus(caller, Participant.State.INITIATED) && 
				isParticipantInGivenStatus(secondAgent, Participant.State.ALERTING) &&
				participants.size() == 3);

		logger.debug("FinesseOfferedHangupEvHandlerBase: shouldHangupEventsForNonQueuedBlindTransferBeCreated() returning {}.", shouldHangupEventsForNonQueuedBlindTransferBeCreated);
		
		return shouldHangupEventsForNonQueuedBlindTransferBeCreated;
	}
}
