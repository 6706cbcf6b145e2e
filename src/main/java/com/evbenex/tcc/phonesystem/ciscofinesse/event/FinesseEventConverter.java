/*
 * Turns one Finesse call event into telephone call events. Outbound, inbound, consult, transfer
 * and conference events go to dedicated handlers; for the rest, this class builds hangup or
 * single-status events itself from the event's FromAddress, ToAddress and DNIS. The constructor
 * gets the converter utilities and asks them to build the four handlers from the converter data.
 * Each createCallEvents call first overwrites the shared per-event fields (result list, call
 * wrapper, dialog id, participants, call variables). The private builders then read those fields
 * and append to that same list, so the fields only ever reflect the most recent event.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event;

import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseEventConverterData;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.conference.FinesseConferenceEvHandlerBase;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.consult.FinesseConsultEvHandlerBase;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.outbound.FinesseOutboundEvHandlerBase;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.transfer.FinesseTransferEvHandlerBase;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallVariable;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseCallEventUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseConverterUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.xml.parsers.ParserConfigurationException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.xml.sax.SAXException;

@Slf4j
public abstract class FinesseEventConverter<T> {
	/**
	 * Obtained from FinesseHandlerUtils and used only in the constructor to create the four event
	 * handlers.
	 */
	protected final FinesseConverterUtils converterUtils;
	protected final FinesseOutboundEvHandlerBase finesseOutboundEvHandler;
	protected final FinesseConsultEvHandlerBase finesseConsultEvHandler;
	protected final FinesseTransferEvHandlerBase finesseTransferEvHandler;
	protected final FinesseConferenceEvHandlerBase finesseConferenceEvHandler;
	/**
	 * The fields from here down are per-event state: createCallEvents replaces them on every call,
	 * and the private builders read them, returning this same list after adding to it.
	 */
	protected Collection<PSEvent> callEventsList;
	protected FinesseCall finesseCall;
	protected String dialogId;
	protected Collection<FinesseParticipant> participants;
	protected Collection<FinesseCallVariable> callVariables;

	/**
	 * FinesseEventConverter() constructor - creates instance of Finesse event handlers data objects.
	 */
	public FinesseEventConverter(final FinesseEventConverterData<T> converterData) {
		converterUtils = FinesseHandlerUtils.getFinesseConverterUtils();
		finesseOutboundEvHandler = converterUtils.getFinesseOutboundEvHandler(converterData);
		finesseConsultEvHandler = converterUtils.getFinesseConsultEvHandler(converterData);
		// The transfer handler is the only one built without any of the converter data.
		finesseTransferEvHandler = converterUtils.getFinesseTransferEvHandler();
		// The conference handler is given selected components of the converter data rather than
		// the whole object.
		finesseConferenceEvHandler = converterUtils.getFinesseConferenceEvHandler(converterData.currentHost(),
				converterData.adminUser(), converterData.conferenceData(), converterData.queueCtiRoutePointRegex(),
				converterData.proxyData());
	}

	/**
	 * Converts a Finesse call event into telephone call events.
	 *
	 * @param finesseCallEvent Finesse call event.
	 * @return Collection containing telephone call events.
	 */
	public Collection<? extends PSEvent> createCallEvents(final FinesseCallEvent finesseCallEvent) throws ParserConfigurationException, IOException, SAXException {
		// A new list for each call keeps events built for a previous dialog out of this result.
		callEventsList = new ArrayList<PSEvent>();
		finesseCall = new FinesseCall(finesseCallEvent);
		dialogId = finesseCallEvent.getId();
		participants = finesseCallEvent.getParticipants();
		// Call variables are captured here because every builder below copies them onto each event
		// it creates.
		callVariables = finesseCallEvent.getMediaProperties().getCallVariables();

		// A null or empty participant collection returns an empty result before any handler is
		// consulted.
		if (CollectionUtils.isEmpty(participants)) {
			log.info("Call event does not have enough participants - ignoring call event for dialog: {}.", dialogId);
			return Collections.emptyList();
		}

		// The checks run in this order and the first match decides, so an event classified as
		// outbound never reaches the later checks; inbound and consult events share the consult
		// handler.
		if (FinesseCallEventUtils.isOutbound(finesseCallEvent)) {
			return finesseOutboundEvHandler.getCallEvents(finesseCallEvent, participants);
		}
		else if (FinesseCallEventUtils.isInbound(finesseCallEvent) || FinesseCallEventUtils.isConsult(finesseCallEvent)) {
			return finesseConsultEvHandler.getCallEvents(finesseCallEvent, participants);
		}
		else if (FinesseCallEventUtils.isTransfer(finesseCallEvent)) {
			return finesseTransferEvHandler.getCallEvents(finesseCallEvent, participants);
		}
		else if (FinesseCallEventUtils.isConference(finesseCallEvent)) {
			return finesseConferenceEvHandler.getCallEvents(finesseCallEvent, participants);
		}
		else if (FinesseParticipantUtils.haveAllParticipantsDropped(finesseCallEvent)) {
			// For example, two dropped participants matching FromAddress and DNIS, a DELETE method
			// and a DNIS that differs from the dialed number use the DNIS pair; otherwise
			// ToAddress is paired with FromAddress.
			if (shouldCreateHangupEventsBetweenFromAddressAndDNIS(finesseCallEvent, participants)) {
				log.debug("Creating hangup events between FromAddress and DNIS for dialog: {}.", dialogId);
				return createHangupEventsBetweenFromAddressAndDNIS(finesseCallEvent);
			}
			log.debug("Creating hangup events between From- and ToAddress for dialog: {}.", dialogId);
			return createHangupEventsBetweenFromAndToAddress(finesseCallEvent);
		}
		else if (finesseCallEvent.getParticipants().size() == 2) {
			log.debug("Creating missing event between From- and ToAddress for dialog: {}.", dialogId);
			return createMissingEventBetweenFromAndToAddress(finesseCallEvent);
		}
		else {
			// Anything else, such as three or more participants without all of them dropped,
			// produces no events.
			log.info("Events have not been created as no supported conditions have been met for dialog: {}.", dialogId);
			return Collections.emptyList();
		}
	}

	/**
	 * Builds two Hangup events over the same participant list: an inbound one from FromAddress to
	 * DNIS and an outbound one in the reverse direction.
	 */
	private Collection<PSEvent> createHangupEventsBetweenFromAddressAndDNIS(final FinesseCallEvent finesseCallEvent) {
		// Participants are built from the event's address strings, not taken from its participant
		// collection, so only their media addresses are set through the builder here.
		final FinesseParticipant fromAddressParticipant = new FinesseParticipant.ParticipantBuilder(finesseCallEvent.getFromAddress()).build();
		final FinesseParticipant dnisParticipant =
				new FinesseParticipant.ParticipantBuilder(finesseCallEvent.getMediaProperties().getDNIS()).build();
		final Collection<String> participantsForCalls =
				FinesseParticipantUtils.createParticipantsList(fromAddressParticipant, dnisParticipant);

		// Both events share the same finesseCall instance and the same participantsForCalls
		// collection.
		final CallEvent<FinesseCall> firstCallEvent = new CallEvent<FinesseCall>(finesseCall, participantsForCalls);
		FinesseHandlerUtils.setInboundCallParameters(firstCallEvent, fromAddressParticipant, dnisParticipant, CallEvent.PSCallStatus.Hangup);
		FinesseHandlerUtils.setCallVariables(firstCallEvent, callVariables);
		log.debug("Hangup inbound event for {} and {} has been created for dialog: {}.", fromAddressParticipant.getMediaAddress(),
				dnisParticipant.getMediaAddress(), dialogId);
		callEventsList.add(firstCallEvent);

		final CallEvent<FinesseCall> secondCallEvent = new CallEvent<FinesseCall>(finesseCall, participantsForCalls);
		// The roles are swapped here: DNIS is the source and FromAddress the target of the
		// outbound event.
		FinesseHandlerUtils.setOutboundCallParameters(secondCallEvent, dnisParticipant, fromAddressParticipant, CallEvent.PSCallStatus.Hangup);
		FinesseHandlerUtils.setCallVariables(secondCallEvent, callVariables);
		log.debug("Hangup outbound event for {} and {} has been created for dialog: {}.", dnisParticipant.getMediaAddress(),
				fromAddressParticipant.getMediaAddress(), dialogId);
		callEventsList.add(secondCallEvent);

		return callEventsList;
	}

	/**
	 * Same two-event Hangup pattern as the DNIS variant, but with ToAddress as the second party.
	 */
	private Collection<PSEvent> createHangupEventsBetweenFromAndToAddress(final FinesseCallEvent finesseCallEvent) {
		final FinesseParticipant fromAddressParticipant = new FinesseParticipant.ParticipantBuilder(finesseCallEvent.getFromAddress()).build();
		final FinesseParticipant toAddressParticipant =
				new FinesseParticipant.ParticipantBuilder(finesseCallEvent.getToAddress()).build();
		final Collection<String> participantsForCalls =
				FinesseParticipantUtils.createParticipantsList(fromAddressParticipant, toAddressParticipant);

		final CallEvent<FinesseCall> firstCallEvent = new CallEvent<FinesseCall>(finesseCall, participantsForCalls);
		FinesseHandlerUtils.setInboundCallParameters(firstCallEvent, fromAddressParticipant, toAddressParticipant, CallEvent.PSCallStatus.Hangup);
		FinesseHandlerUtils.setCallVariables(firstCallEvent, callVariables);
		log.debug("Hangup inbound event for {} and {} has been created for dialog: {}.", fromAddressParticipant.getMediaAddress(),
				toAddressParticipant.getMediaAddress(), dialogId);
		callEventsList.add(firstCallEvent);

		final CallEvent<FinesseCall> secondCallEvent = new CallEvent<FinesseCall>(finesseCall, participantsForCalls);
		FinesseHandlerUtils.setOutboundCallParameters(secondCallEvent, toAddressParticipant, fromAddressParticipant, CallEvent.PSCallStatus.Hangup);
		FinesseHandlerUtils.setCallVariables(secondCallEvent, callVariables);
		log.debug("Hangup outbound event for {} and {} has been created for dialog: {}.", toAddressParticipant.getMediaAddress(),
				fromAddressParticipant.getMediaAddress(), dialogId);
		callEventsList.add(secondCallEvent);

		return callEventsList;
	}

	/**
	 * Emits only an inbound event with no outbound counterpart, and its status comes from the
	 * event instead of being fixed at Hangup.
	 */
	private Collection<PSEvent> createMissingEventBetweenFromAndToAddress(final FinesseCallEvent finesseCallEvent) {
		final FinesseParticipant fromAddressParticipant = new FinesseParticipant.ParticipantBuilder(finesseCallEvent.getFromAddress()).build();
		final FinesseParticipant toAddressParticipant =
				new FinesseParticipant.ParticipantBuilder(finesseCallEvent.getToAddress()).build();
		final Collection<String> participantsForCalls =
				FinesseParticipantUtils.createParticipantsList(fromAddressParticipant, toAddressParticipant);

		final CallEvent<FinesseCall> callEvent = new CallEvent<FinesseCall>(finesseCall, participantsForCalls);
		FinesseHandlerUtils.setInboundCallParameters(callEvent, fromAddressParticipant, toAddressParticipant,
				FinesseHandlerUtils.parseCallStatus(finesseCallEvent));
		FinesseHandlerUtils.setCallVariables(callEvent, callVariables);
		log.debug("{} inbound event for {} and {} has been created for dialog: {}.", callEvent.getStatus(),
				fromAddressParticipant.getMediaAddress(), toAddressParticipant.getMediaAddress(), dialogId);
		callEventsList.add(callEvent);

		return callEventsList;

	}

	/**
	 * Decides whether the dropped call should be reported against DNIS rather than ToAddress;
	 * every condition must hold for a true result.
	 */
	private boolean shouldCreateHangupEventsBetweenFromAddressAndDNIS(final FinesseCallEvent finesseCallEvent,
			final Collection<FinesseParticipant> participants) {
		// Each lookup matches one of the event's participants to an address; either may return
		// null, which makes the result false.
		final FinesseParticipant firstDroppedParticipant = FinesseParticipantUtils.findParticipantAsFromAddress(finesseCallEvent,
				participants);
		final FinesseParticipant secondDroppedParticipant = FinesseParticipantUtils.findParticipantAsDNIS(finesseCallEvent,
				participants);
		final String dnisNumber = finesseCallEvent.getMediaProperties().getDNIS();
		// The dialed number is compared with DNIS below; when they are equal, the ToAddress
		// pairing is used instead.
		final String dialedNumber = finesseCallEvent.getMediaProperties().getDialedNumber();

		// The null checks come first so that the status checks never receive null. For example,
		// DNIS "A" with dialed number "B", both participants DROPPED, size 2 and method DELETE
		// gives true; changing the dialed number to "A" gives false.
		final boolean shouldCreateHangupEventsBetweenFromAddressAndDNIS = firstDroppedParticipant != null
				&& secondDroppedParticipant != null
				&& FinesseParticipantUtils.isParticipantInGivenStatus(firstDroppedParticipant, FinesseParticipant.State.DROPPED)
				&& FinesseParticipantUtils.isParticipantInGivenStatus(secondDroppedParticipant, FinesseParticipant.State.DROPPED)
				&& participants.size() == 2
				&& FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.DELETE)
				&& !dnisNumber.equals(dialedNumber);

		// Logs the outcome for every evaluation, whichever branch it selects.
		log.debug("Checking if hangup events between FromAddress and DNIS should be created for dialog: {} - {}.",
				dialogId, shouldCreateHangupEventsBetweenFromAddressAndDNIS);

		return shouldCreateHangupEventsBetweenFromAddressAndDNIS;
	}
}
