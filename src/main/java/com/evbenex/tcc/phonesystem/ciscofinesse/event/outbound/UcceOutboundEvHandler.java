/*
 * Turns a Finesse call event on an outbound dialog into per-agent connected or held call events.
 * Each handler method picks two participants from the dialog state held by the base class. It then
 * builds one CallEvent for each internal participant, appends it to the shared callEventsList and
 * returns that list. If fewer than two participants qualify, the method logs an error and returns
 * a fresh empty list instead. For queued agent calls, the held-or-connected path also checks each
 * new event against the Finesse server over REST before adding it.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.outbound;

import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.ProxyData;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.RestClient;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseMediaProperties;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseCallEventUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.RestClientProvider;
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

/**
 * The participants, dialogId, finesseCall, callVariables and callEventsList fields used below are
 * inherited, so both methods read and change state that the base class owns.
 */
public class UcceOutboundEvHandler extends FinesseOutboundEvHandlerBase {

	private final static Logger logger = LoggerFactory.getLogger(UcceOutboundEvHandler.class);

	private final String currentHost;
	private final Ccm.User adminUser;
	private final ProxyData proxyData;
	/**
	 * Maps a participant's media address to its user; used for the state check in the
	 * held-or-connected path.
	 */
	private final Map<String, Ccm.User> extensionCache;
	/**
	 * Built once per handler; a REST client is requested from it only when a queued agent call
	 * needs checking.
	 */
	private final RestClientProvider restClientProvider;

	/**
	 * The two regex arguments go straight to the base class; the host, admin user and proxy data
	 * are kept only to open REST clients later.
	 */
	public UcceOutboundEvHandler(String queueCtiPortsRegex, String queueCtiRoutePointRegex, String currentHost,
			Ccm.User adminUser, ProxyData proxyData, Map<String, Ccm.User> extensionCache) {
		super(queueCtiPortsRegex, queueCtiRoutePointRegex);
		this.currentHost = currentHost;
		this.adminUser = adminUser;
		this.proxyData = proxyData;
		this.extensionCache = extensionCache;
		this.restClientProvider = new RestClientProvider();
	}

	@Override
	protected Collection<PSEvent> createOutboundConnectedEvWithCtiPort(FinesseCallEvent finesseCallEvent) {

		// ACD in
		if(FinesseHandlerUtils.isEventWithCallType(finesseCallEvent, FinesseMediaProperties.CallType.ACD_IN) && participants.size() > 2) {

			String dnis = finesseCallEvent.getMediaProperties().getDNIS();
			String fromAddress = finesseCallEvent.getFromAddress();

			// This mutates the shared participants list, not a copy. Example: participants A
			// (fromAddress), B (DNIS) and C leave only A and B, so the first two active entries
			// form the caller and dialled pair.
			participants.removeIf(
					next -> (!next.getMediaAddress().equals(dnis) && !next.getMediaAddress().equals(fromAddress)));
		}

		// Only ACTIVE participants count here, unlike the held-or-connected path, which also
		// accepts HELD.
		List<FinesseParticipant> activeParticipants = participants.stream().filter(
				p -> FinesseParticipantUtils.isParticipantInGivenStatus(p, FinesseParticipant.State.ACTIVE)).collect(
				Collectors.toCollection(ArrayList::new));

		// Picks by list position, so which party counts as first depends on the order the base
		// class stored them in.
		FinesseParticipant firstParticipant = activeParticipants.size() > 0 ? activeParticipants.get(0) : null;
		FinesseParticipant secondParticipant = activeParticipants.size() > 1 ? activeParticipants.get(1) : null;

		if(firstParticipant == null || secondParticipant == null) {
			logger.error(
					"Failed to create outbound connected event with CTI port for dialog: {}, because of insufficient participants.",
					dialogId);
			// Returns a new empty list, not callEventsList, so events already in the shared list
			// are not returned on this path.
			return Collections.emptyList();
		}

		// A separate event is built for each side that is internal; an external party gets none.
		if(FinesseParticipantUtils.isInternal(firstParticipant)) {

			Collection<String> participantsForFirstCall =
					FinesseParticipantUtils.createParticipantsList(firstParticipant, secondParticipant);

			// The participant list is ordered with this event's owner first and the other party
			// second.
			CallEvent<FinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);
			// Direction follows who placed the call: outbound if this participant matches the
			// event's from-address, otherwise inbound with the other party as caller.
			if(FinesseParticipantUtils.isParticipantAsFromAddress(finesseCallEvent, firstParticipant)) {
				FinesseHandlerUtils.setOutboundCallParameters(firstCallEvent, firstParticipant, secondParticipant,
						CallEvent.PSCallStatus.Connected);
				logger.debug("Connected outbound event for {} and {} has been created for dialog: {}.",
						firstParticipant.getMediaAddress(), secondParticipant.getMediaAddress(), dialogId);
			} else {
				FinesseHandlerUtils.setInboundCallParameters(firstCallEvent, secondParticipant,
						firstParticipant, CallEvent.PSCallStatus.Connected);
				logger.debug("Connected inbound event for {} and {} has been created for dialog: {}.",
						secondParticipant.getMediaAddress(), firstParticipant.getMediaAddress(), dialogId);
			}
			FinesseHandlerUtils.setCallVariables(firstCallEvent, callVariables);
			callEventsList.add(firstCallEvent);
		}

		if(FinesseParticipantUtils.isInternal(secondParticipant)) {
			Collection<String> participantsForCall =
					FinesseParticipantUtils.createParticipantsList(secondParticipant, firstParticipant);
			CallEvent<FinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForCall);
			if(FinesseParticipantUtils.isParticipantAsFromAddress(finesseCallEvent, secondParticipant)) {
				FinesseHandlerUtils.setOutboundCallParameters(secondCallEvent, secondParticipant,
						firstParticipant, CallEvent.PSCallStatus.Connected, null);
				logger.debug("Connected outbound event for {} and {} has been created for dialog: {}.",
						secondParticipant.getMediaAddress(), firstParticipant.getMediaAddress(), dialogId);
			} else {
				FinesseHandlerUtils.setInboundCallParameters(secondCallEvent, firstParticipant,
						secondParticipant, CallEvent.PSCallStatus.Connected, null);
				logger.debug("Connected inbound event for {} and {} has been created for dialog: {}.",
						firstParticipant.getMediaAddress(), secondParticipant.getMediaAddress(), dialogId);
			}
			FinesseHandlerUtils.setCallVariables(secondCallEvent, callVariables);
			// Only the event for the second participant is marked to force a new call, so it is
			// not merged into the first participant's call.
			secondCallEvent.setForceNewCallCreation();
			callEventsList.add(secondCallEvent);
		}
		// The shared list is returned, including any events that were already in it before this
		// call.
		return callEventsList;
	}

	@Override
	protected Collection<PSEvent> createOutboundHeldOrConnectedEvents(FinesseCallEvent finesseCallEvent) {

		List<FinesseParticipant.State> acceptedParticipantStatuses =
				Arrays.asList(FinesseParticipant.State.ACTIVE, FinesseParticipant.State.HELD);
		// Participants in ACTIVE or HELD state qualify; the second lookup passes index 1 to take
		// the next matching one.
		FinesseParticipant firstParticipant =
				FinesseParticipantUtils.findParticipantInOneOfStatuses(participants, acceptedParticipantStatuses);
		FinesseParticipant secondParticipant =
				FinesseParticipantUtils.findParticipantInOneOfStatuses(participants, acceptedParticipantStatuses, 1);

		if(firstParticipant == null || secondParticipant == null) {
			logger.error(
					"Failed to create outbound held or connected events for dialog: {}, because of insufficient participants.",
					dialogId);
			return Collections.emptyList();
		}

		if(FinesseParticipantUtils.isInternal(firstParticipant)) {
			CallEvent<FinesseCall> firstCallEvent =
					createCallEventForInternalParticipant(finesseCallEvent, firstParticipant, secondParticipant);
			// The server-side state check runs only for queued agent calls, and only when this
			// participant is not the from-address of finesseCall.
			if(FinesseCallEventUtils.isQueuedAgentsCall(finesseCallEvent)) {
				if(!FinesseParticipantUtils.isParticipantAsFromAddress(finesseCall, firstParticipant)) {
					try {
						RestClient restClient =
								restClientProvider.getRestClient(currentHost, adminUser, proxyData);
						String oppositeParticipantAddress = firstParticipant.getMediaAddress();
						// Looked up by the participant's own media address; a missing entry gives
						// a null user, which is passed on unchanged.
						Ccm.User oppositeAgent = extensionCache.get(oppositeParticipantAddress);
						logger.info(
								"Checking if created call event for dialog: {} is in correct state for opposite participant with address: {}.",
								dialogId, oppositeParticipantAddress);
						// The check may use the REST client and the full participants list to
						// bring the event in line with the server's view.
						FinesseHandlerUtils.ensureIfCallEventIsInCorrectState(restClient, firstCallEvent,
								oppositeAgent, participants);
					} catch(Exception e) {
						// Any failure in the check is logged and swallowed, so the event is still
						// added below with whatever state it had.
						logger.error(
								"Error occurred while trying to check if created call event for dialog: {} is in correct state.",
								dialogId, e);
					}
				}
			}
			logger.debug("{} {} event for {} and {} has been created for dialog: {}.", firstCallEvent.getStatus(),
					firstCallEvent.getDirection(), secondParticipant.getMediaAddress(),
					firstParticipant.getMediaAddress(), dialogId);
			callEventsList.add(firstCallEvent);
		}

		// Mirrors the first participant's branch with the roles swapped; unlike the CTI-port path,
		// no new call creation is forced here.
		if(FinesseParticipantUtils.isInternal(secondParticipant)) {
			CallEvent<FinesseCall> secondCallEvent =
					createCallEventForInternalParticipant(finesseCallEvent, secondParticipant, firstParticipant);
			if(FinesseCallEventUtils.isQueuedAgentsCall(finesseCallEvent)) {
				if(!FinesseParticipantUtils.isParticipantAsFromAddress(finesseCall, secondParticipant)) {
					try {
						RestClient restClient =
								restClientProvider.getRestClient(currentHost, adminUser, proxyData);
						String oppositeParticipantAddress = secondParticipant.getMediaAddress();
						Ccm.User oppositeAgent = extensionCache.get(oppositeParticipantAddress);
						logger.info(
								"Checking if created call event for dialog: {} is in correct state for opposite participant with address: {}.",
								dialogId, oppositeParticipantAddress);
						FinesseHandlerUtils.ensureIfCallEventIsInCorrectState(restClient, secondCallEvent,
								oppositeAgent, participants);
					} catch(Exception e) {
						logger.error(
								"Error occurred while trying to check if created call event for dialog: {} is in correct state.",
								dialogId, e);
					}
				}
			}
			logger.debug("{} {} event for {} and {} has been created for dialog: {}.", secondCallEvent.getStatus(),
					secondCallEvent.getDirection(), firstParticipant.getMediaAddress(),
					secondParticipant.getMediaAddress(), dialogId);
			callEventsList.add(secondCallEvent);
		}
		// As in the other method, events from earlier calls that remain in the shared list are
		// returned as well.
		return callEventsList;
	}
}
