/*
 * Turns one Finesse call event into zero, one or two call events. An event with a null or empty
 * participant collection yields an empty list; otherwise the event's type flags are tested in a
 * fixed order and the first match is handed to one of five handlers built once in the constructor.
 * Events matching no flag fall back to local logic: when every participant has dropped, the hangup
 * is expanded into an inbound and an outbound event pair, and when exactly two participants
 * remain, a single inbound event is built. The constructor passes the caller's conferenceData and
 * consultHeldCounter maps on to the handler factories.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event;

import com.evbenex.tcc.manager.CallData;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.conference.FinesseConferenceEvHandlerBase;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.consult.FinesseConsultEvHandlerBase;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.offered.FinesseOfferedEvHandlerBase;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.outbound.FinesseOutboundEvHandlerBase;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.transfer.FinesseTransferEvHandlerBase;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.CallVariable;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.MediaProperties;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.Participant;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.CiscoFinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts FinesseCallEvent objects into CallEvent<CiscoFinesseCall> objects.
 */
public class CiscoFinesseEventConverter {

    private static final Logger logger = LoggerFactory.getLogger(CiscoFinesseEventConverter.class);

    /**
     * One handler per delegated event type; all are final and assigned only in the constructor, so
     * each converter always routes to the same handler instances.
     */
    private final FinesseOutboundEvHandlerBase finesseOutboundEvHandler;
    private final FinesseConsultEvHandlerBase finesseConsultEvHandler;
    private final FinesseTransferEvHandlerBase finesseTransferEvHandler;
    private final FinesseConferenceEvHandlerBase finesseConferenceEvHandler;
    private final FinesseOfferedEvHandlerBase finesseOfferedEvHandler;

    /**
     * The regex strings are passed on unchanged: both regexes go to the outbound handler, the
     * ports regex to the consult and offered handlers, and the route point regex plus primaryHost
     * to the conference handler; the transfer handler takes no arguments.
     */
    public CiscoFinesseEventConverter(String primaryHost, Map<String, List<String>> conferenceData, Map<String, Integer> consultHeldCounter, String queueCtiPortsRegex, String queueCtiRoutePointRegex) {
        this.finesseOutboundEvHandler = FinesseHandlerUtils.getFinesseOutboundEvHandler(queueCtiPortsRegex, queueCtiRoutePointRegex);
        this.finesseTransferEvHandler = FinesseHandlerUtils.getFinesseTransferEvHandler();
        this.finesseConsultEvHandler = FinesseHandlerUtils.getFinesseConsultEvHandler(consultHeldCounter, queueCtiPortsRegex);
        this.finesseConferenceEvHandler = FinesseHandlerUtils.getFinesseConferenceEvHandler(primaryHost, conferenceData, queueCtiRoutePointRegex);
        this.finesseOfferedEvHandler = FinesseHandlerUtils.getFinesseOfferedEvHandler(queueCtiPortsRegex);
    }

    /**
     * Method prepares collection of call events based on incoming finesse call event.
     *
     * @param finesseCallEvent object to be converted
     * @return Collection of created CallEvents.
     */
    public Collection<? extends PSEvent> createCallEvents(FinesseCallEvent finesseCallEvent) {
        Collection<Participant> participants = finesseCallEvent.getParticipants();
        // This guard runs before any type check, so no handler and none of the fallback paths ever
        // sees a null or empty participant collection.
        if (!shouldEventBeProcessed(participants)) {
            logger.info("CiscoFinesseEventConverter: call event does not have enough participants. Ignoring call event.");
            return Collections.emptyList();
        }

        // The order of these checks decides routing: the first true flag wins, so an event flagged
        // both outbound and consult goes only to the outbound handler.
        if (finesseCallEvent.isOutbound()) {
            return finesseOutboundEvHandler.getCallEvents(finesseCallEvent, participants);
        } else if (finesseCallEvent.isInbound() || finesseCallEvent.isConsult()) {
            return finesseConsultEvHandler.getCallEvents(finesseCallEvent, participants);
        } else if (finesseCallEvent.isTransfer()) {
            return finesseTransferEvHandler.getCallEvents(finesseCallEvent, participants);
        } else if (finesseCallEvent.isConference()) {
            return finesseConferenceEvHandler.getCallEvents(finesseCallEvent, participants);
        } else if (finesseCallEvent.isOffered()) {
            return finesseOfferedEvHandler.getCallEvents(finesseCallEvent, participants);
        } else {
            // Reached only when none of the five type flags matched.
            if (FinesseHandlerUtils.haveAllParticipantsDropped(finesseCallEvent)) {
                // A conference call whose participants have all dropped produces no events here.
                if (finesseCallEvent.getMediaProperties().getCallType().equals(MediaProperties.CallType.CONFERENCE)) {
                    return Collections.emptyList();
                } else {
                    // All participants dropped on a non-conference call: the DNIS variant is
                    // chosen only for the specific DELETE case tested below, otherwise the to and
                    // from addresses form the pair.
                    if (isDeleteConsultWithDNISisNotDialedNumber(finesseCallEvent, participants)) {
                        logger.debug("CiscoFinesseEventConverter: createConsultDNISHangupEvents()");
                        return createConsultDNISHangupEvents(finesseCallEvent);
                    } else {
                        logger.debug("CiscoFinesseEventConverter: createConsultHangupEvents()");
                        return createConsultHangupEvents(finesseCallEvent);
                    }
                }
            } else if(finesseCallEvent.getParticipants().size() == 2) {
                logger.debug("CiscoFinesseEventConverter: createInboundCallEvents()");
                return createInboundCallEvents(finesseCallEvent, participants);
            } else {
                logger.info("CiscoFinesseEventConverter: no corresponding Tenfold event found. Ignoring call event.");
                return Collections.emptyList();
            }
        }

    }

    /**
     * True only when all five conditions hold: the event uses the DELETE method, there are exactly
     * two participants, the DNIS differs from the dialed number, some dropped participant matches
     * the from address and some dropped participant matches the DNIS. For example, from 1001, DNIS
     * 5000, dialed number 5001, with both 1001 and 5000 dropped, returns true; if the dialed
     * number were also 5000 it returns false.
     */
    private boolean isDeleteConsultWithDNISisNotDialedNumber(FinesseCallEvent finesseCallEvent, Collection<Participant> participants) {
        if (FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.DELETE)
                && finesseCallEvent.getParticipants().size() == 2
                && !finesseCallEvent.getMediaProperties().getDNIS().equals(finesseCallEvent.getMediaProperties().getDialedNumber())
                && participants.stream().filter(p -> FinesseHandlerUtils.isParticipantInGivenStatus(p, Participant.State.DROPPED) && FinesseHandlerUtils.isParticipantAsFromAddress(finesseCallEvent, p)).findFirst().isPresent()
                && participants.stream().filter(p -> FinesseHandlerUtils.isParticipantInGivenStatus(p, Participant.State.DROPPED) && FinesseHandlerUtils.isParticipantAsDNIS(finesseCallEvent, p)).findFirst().isPresent()) {
            logger.debug("isDELETE_ConsultRP_2Participants() returning true.");
            return true;
        } else {
            logger.debug("isDELETE_ConsultRP_2Participants() returning false.");
            return false;
        }
    }


    /**
     * Method containing logic to handle of parsing finesse call events which could become new tenfold inbound call event
     *
     * @param finesseCallEvent finesseCallEvent
     * @param participants     participants
     * @return callEventList containing created event for inbound call
     */
    private Collection<CallEvent<CiscoFinesseCall>> createInboundCallEvents(FinesseCallEvent finesseCallEvent, Collection<Participant> participants) {
        // Produces a list holding exactly one event; its participant list is the media address of
        // each participant in the collection's iteration order.
        Collection<CallEvent<CiscoFinesseCall>> callEventList = new ArrayList<>();
        CiscoFinesseCall ciscoFinesseCall = new CiscoFinesseCall(finesseCallEvent);
        CallEvent<CiscoFinesseCall> callEvent = new CallEvent<>(ciscoFinesseCall, participants
                .stream()
                .map(Participant::getMediaAddress)
                .collect(Collectors.toList()));

        // The from address is the originating number while the to address becomes the event's
        // extension, so the event is seen from the receiving side.
        callEvent.setOriginatingPhoneNumber(finesseCallEvent.getFromAddress());
        callEvent.setDirection(CallEvent.PSCallDirection.Inbound);
        callEvent.setExtension(Ccm.Extension.newBuilder().setNumber(finesseCallEvent.getToAddress()).build());
        callEvent.setStatus(FinesseHandlerUtils.parseCallStatus(finesseCallEvent));

        Collection<CallVariable> callVariables = finesseCallEvent.getMediaProperties().getCallVariables();

        // Every call variable is copied as CUSTOM call data; with no variables nothing is added.
        callVariables.forEach(e -> callEvent.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));
        Collection<CallData> callData = callEvent.getCallDataList();
        // Only logs; a null list does not stop the event from being returned.
        if (callData == null) {
            logger.debug("callAttachedData:is empty");
        }
        callEventList.add(callEvent);
        return callEventList;
    }

    /**
     * Builds two events over the same CiscoFinesseCall instance: first an inbound one whose
     * participant list starts with the to address, then an outbound one starting with the from
     * address. Both carry the from address as originating number and the same parsed status.
     */
    private Collection<CallEvent<CiscoFinesseCall>> createConsultHangupEvents(FinesseCallEvent finesseCallEvent) {
        Collection<CallEvent<CiscoFinesseCall>> callEventList = new ArrayList<>();
        CiscoFinesseCall ciscoFinesseCall = new CiscoFinesseCall(finesseCallEvent);

        // to --> from
        Collection<String> incomingParticipants = new ArrayList<>();
        incomingParticipants.add(finesseCallEvent.getToAddress());
        incomingParticipants.add(finesseCallEvent.getFromAddress());

        CallEvent<CiscoFinesseCall> callEvent = new CallEvent<>(ciscoFinesseCall, incomingParticipants);

        callEvent.setOriginatingPhoneNumber(finesseCallEvent.getFromAddress());
        callEvent.setDirection(CallEvent.PSCallDirection.Inbound);
        callEvent.setExtension(Ccm.Extension.newBuilder().setNumber(finesseCallEvent.getToAddress()).build());
        callEvent.setStatus(FinesseHandlerUtils.parseCallStatus(finesseCallEvent));


        // The same variable collection is applied to both events below, so each carries identical
        // custom call data.
        Collection<CallVariable> callVariables = finesseCallEvent.getMediaProperties().getCallVariables();

        callVariables.forEach(e -> callEvent.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));
        Collection<CallData> callData = callEvent.getCallDataList();
        if (callData == null) {
            logger.debug("callAttachedData:is empty");
        }
        callEventList.add(callEvent);

        logger.debug("Created Consult Events for Inbound.");

        // from --> to
        Collection<String> participants = new ArrayList<>();
        participants.add(finesseCallEvent.getFromAddress());
        participants.add(finesseCallEvent.getToAddress());
        // Second event mirrors the first with reversed participant order and outbound direction.
        CallEvent<CiscoFinesseCall> callEvent2 = new CallEvent<>(ciscoFinesseCall, participants);

        callEvent2.setOriginatingPhoneNumber(finesseCallEvent.getFromAddress());
        callEvent2.setStatus(FinesseHandlerUtils.parseCallStatus(finesseCallEvent));
        callEvent2.setDirection(CallEvent.PSCallDirection.Outbound);
        // The extension here is the from address, whereas the first event uses the to address, so
        // each side of the call gets its own event.
        callEvent2.setExtension(Ccm.Extension.newBuilder().setNumber(finesseCallEvent.getFromAddress()).build());

        callVariables.forEach(e -> callEvent2.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));
        callData = callEvent2.getCallDataList();
        if (callData == null) {
            logger.debug("callAttachedData:is empty");
        }
        callEventList.add(callEvent2);
        logger.debug("Created Consult Events for Outbound. ");

        return callEventList;
    }

    /**
     * Same two-event shape as createConsultHangupEvents, but the DNIS takes the place of the to
     * address. For DNIS 5000 and from 1001, the inbound event lists 5000 then 1001 with extension
     * 5000, and the outbound event lists 1001 then 5000 with extension 1001.
     */
    private Collection<CallEvent<CiscoFinesseCall>> createConsultDNISHangupEvents(FinesseCallEvent finesseCallEvent) {
        Collection<CallEvent<CiscoFinesseCall>> callEventList = new ArrayList<>();
        CiscoFinesseCall ciscoFinesseCall = new CiscoFinesseCall(finesseCallEvent);

        // DNIS --> from
        Collection<String> incomingParticipants = new ArrayList<>();
        incomingParticipants.add(finesseCallEvent.getMediaProperties().getDNIS());
        incomingParticipants.add(finesseCallEvent.getFromAddress());

        CallEvent<CiscoFinesseCall> callEvent = new CallEvent<>(ciscoFinesseCall, incomingParticipants);

        callEvent.setOriginatingPhoneNumber(finesseCallEvent.getFromAddress());
        callEvent.setDirection(CallEvent.PSCallDirection.Inbound);
        callEvent.setExtension(Ccm.Extension.newBuilder().setNumber(finesseCallEvent.getMediaProperties().getDNIS()).build());
        callEvent.setStatus(FinesseHandlerUtils.parseCallStatus(finesseCallEvent));


        // Copied onto both events, as in createConsultHangupEvents.
        Collection<CallVariable> callVariables = finesseCallEvent.getMediaProperties().getCallVariables();

        callVariables.forEach(e -> callEvent.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));
        Collection<CallData> callData = callEvent.getCallDataList();
        if (callData == null) {
            logger.debug("callAttachedData:is empty");
        }
        callEventList.add(callEvent);

        logger.debug("Created Consult DNIS Hangup Events for Inbound.");

        // from --> DNIS
        Collection<String> participants = new ArrayList<>();
        participants.add(finesseCallEvent.getFromAddress());
        participants.add(finesseCallEvent.getMediaProperties().getDNIS());
        CallEvent<CiscoFinesseCall> callEvent2 = new CallEvent<>(ciscoFinesseCall, participants);

        // The outbound event's originating number is the DNIS here, while the inbound event above
        // uses the from address.
        callEvent2.setOriginatingPhoneNumber(finesseCallEvent.getMediaProperties().getDNIS());
        callEvent2.setStatus(FinesseHandlerUtils.parseCallStatus(finesseCallEvent));
        callEvent2.setDirection(CallEvent.PSCallDirection.Outbound);
        callEvent2.setExtension(Ccm.Extension.newBuilder().setNumber(finesseCallEvent.getFromAddress()).build());

        callVariables.forEach(e -> callEvent2.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));
        callData = callEvent2.getCallDataList();
        if (callData == null) {
            logger.debug("callAttachedData:is empty");
        }
        callEventList.add(callEvent2);
        logger.debug("Created Consult DNIS Hangup Events for Outbound. ");

        return callEventList;
    }

    /**
     * Method checking whether given event should be processed and transformed into tenfold format
     *
     * @param participants participants objects
     * @return boolean value
     */
    private boolean shouldEventBeProcessed(Collection<Participant> participants) {
        // Returns false for both a null and an empty collection, which is what makes the early
        // return in createCallEvents cover null participants.
        return CollectionUtils.isNotEmpty(participants);
    }

}
