/*
 * Turns a conference-related call event from Finesse into phone-system events. getCallEvents sorts
 * the event into one of three cases. A three-party PUT with every participant ACTIVE and one with
 * state cause "OTHER" yields an endpoint change plus up to two connected call events. A two-party
 * PUT where the caller is HELD and the dialed party ACTIVE yields one held call event, and
 * anything else goes to CiscoFinesseConfHangupEvHandler with the same configuration and
 * conferenceUsers map. Roles are assigned by comparing media addresses case-insensitively with the
 * event's from, to, DNIS and dialed-number fields.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event;

import com.evbenex.tcc.manager.CallData;
import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.psevents.EndpointChangedEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseConfig;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.CallVariable;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.Participant;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.CiscoFinesseCall;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CiscoFinesseConfEvHandler {
    private static final Logger logger = LoggerFactory.getLogger(CiscoFinesseConfEvHandler.class);

    private CiscoFinesseConfig ciscoFinesseConfig;
    /**
     * This class never reads the map itself; it passes it on to every hangup handler it creates.
     */
    private final Map<String, Ccm.User> conferenceUsers;
    /**
     * Replaced with a new finder each time connected events are built.
     */
    private CiscoFinesseParentCallFinder parentCallFinder;

    public CiscoFinesseConfEvHandler(CiscoFinesseConfig ciscoFinesseConfig, Map<String, Ccm.User> conferenceUsers) {
        this.ciscoFinesseConfig = ciscoFinesseConfig;
        this.conferenceUsers = conferenceUsers;
    }

    /** Creates conference connected or conference held events; any other conference event is passed to the hangup handler. */
    public Collection<? extends PSEvent> getCallEvents(FinesseCallEvent finesseCallEvent, Collection<Participant> participants) {
        // Order matters: the conference check runs before the held check, and only an event that
        // fails both reaches the hangup handler, which is newly built on every call.
        if (shouldConferenceBeCreated(finesseCallEvent, participants)) {
            logger.debug(CiscoFinesseConfEvHandler.class.getSimpleName() + ": createConferenceConnectedEvents()");
            return createConferenceConnectedEvents(finesseCallEvent);
        }
        if (doesCallerHeldCallAfterConference(finesseCallEvent, participants)) {
            logger.debug(CiscoFinesseConfEvHandler.class.getSimpleName() + ": createConferenceHeldEvents()");
            return createConferenceHeldEvents(finesseCallEvent);
        }
        CiscoFinesseConfHangupEvHandler ciscoFinesseConfHangupEvHandler = new CiscoFinesseConfHangupEvHandler(ciscoFinesseConfig, conferenceUsers);
        return ciscoFinesseConfHangupEvHandler.getCallEvents(finesseCallEvent, participants);
    }

    /** This method creates an EndpointChangedEvent and up to two CallEvents from the Cisco Finesse call event.
     *  The events change endpoints in the existing call and create new calls. */
    public Collection<PSEvent> createConferenceConnectedEvents(FinesseCallEvent finesseCallEvent) {
        Collection<PSEvent> callEventsList = new ArrayList<>();
        CiscoFinesseCall finesseCall = new CiscoFinesseCall(finesseCallEvent);
        Collection<Participant> participants = finesseCallEvent.getParticipants();
        Collection<CallVariable> callVariables = finesseCallEvent.getMediaProperties().getCallVariables();

        // With from 1000, to and DNIS 2001, and participants 1000, 2001 and 2002, the caller is
        // 1000, the first agent 2001 and the second agent 2002. Any role is null when no address
        // matches it.
        Participant caller = findParticipantAsFromAddress(finesseCallEvent, participants);
        Participant firstAgent = findParticipantAsDNIS(finesseCallEvent, participants);
        Participant secondAgent = findParticipantOtherThanFromAndToAddress(finesseCallEvent, participants);

        /** Creating endpoint changed event for first agent and caller's call. */
        if (caller != null && firstAgent != null && secondAgent != null) {
            // Built only when all three roles were found; the constructor takes the second agent,
            // then the first agent, then the caller.
            EndpointChangedEvent endpointChangedEvent = new EndpointChangedEvent(secondAgent.getMediaAddress(), firstAgent.getMediaAddress(), caller.getMediaAddress());
            callEventsList.add(endpointChangedEvent);
            logger.debug("createConferenceConnectedEvents: endpoint changed event has been created - second agent: {}, first agent: {}, caller: {}.",
                    secondAgent.getMediaAddress(), firstAgent.getMediaAddress(), caller.getMediaAddress());
        } else {
            logger.debug("createConferenceConnectedEvents: endpoint changed event has not been created - at least one of participants is null.");
        }

        /** Creating a new call event between caller and second agent. */
        Collection<String> participantsForFirstCall = setParticipants(caller, secondAgent);
        CallEvent<CiscoFinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);
        setInboundCallParameters(firstCallEvent, caller, secondAgent, CallEvent.PSCallStatus.Connected, CallTag.Conference);
        setCallVariables(firstCallEvent, callVariables);

        /** Links the new call to its parent call when one is found. */
        parentCallFinder = new CiscoFinesseParentCallFinder();
        Collection<String> parentCallParticipants = parentCallFinder.getParentCallParticipants(finesseCallEvent);
        // Only an exact pair of participants links the parent call; null or any other size leaves
        // the first call event unlinked, and the second call event is never linked.
        if(parentCallParticipants != null && parentCallParticipants.size() == 2) {
            firstCallEvent.linkParentCall(parentCallParticipants);
        } else {
            logger.debug("createConferenceConnectedEvents: parent call for customers call hasn't been found.");
        }

        // The event is kept only when both originating number and extension are non-null;
        // setInboundCallParameters sets them only from non-null participants.
        if (firstCallEvent.getOriginatingPhoneNumber() != null && firstCallEvent.getExtension() != null){
            logger.debug("createConferenceConnectedEvents: conference inbound event (first caller call) for {} and {} has been created.",
                    caller.getMediaAddress(), secondAgent.getMediaAddress());
            callEventsList.add(firstCallEvent);
        } else {
            logger.debug("createConferenceConnectedEvents: conference inbound event (first caller call) has not been created - at least one of participants is null.");
        }

        /** Creating a new call event between caller and first agent. */
        Collection<String> participantsForSecondCall = setParticipants(caller, firstAgent);
        CallEvent<CiscoFinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForSecondCall);
        setInboundCallParameters(secondCallEvent, caller, firstAgent, CallEvent.PSCallStatus.Connected, CallTag.Conference);
        setCallVariables(secondCallEvent, callVariables);

        // The same filter applies to the call between caller and first agent.
        if (secondCallEvent.getOriginatingPhoneNumber() != null && secondCallEvent.getExtension() != null){
            logger.debug("createConferenceConnectedEvents: conference inbound event (second caller call) for {} and {} has been created.",
                    caller.getMediaAddress(), firstAgent.getMediaAddress());
            callEventsList.add(secondCallEvent);
        } else {
            logger.debug("createConferenceConnectedEvents: conference inbound event (first caller call) has not been created - at least one of participants is null.");
        }

        // The endpoint changed event, when created, is first, followed by zero to two call events.
        return callEventsList;
    }

    /** Creates a held call event between the held participant and the other participant. */
    private Collection<CallEvent<CiscoFinesseCall>> createConferenceHeldEvents(FinesseCallEvent finesseCallEvent) {
        Collection<CallEvent<CiscoFinesseCall>> callEventsList = new ArrayList<>();
        CiscoFinesseCall finesseCall = new CiscoFinesseCall(finesseCallEvent);
        Collection<Participant> participants = finesseCallEvent.getParticipants();
        Collection<CallVariable> callVariables = finesseCallEvent.getMediaProperties().getCallVariables();

        // The held participant is the first HELD one in iteration order, and the other is the
        // first participant in any other state. In the case accepted by
        // doesCallerHeldCallAfterConference these are the caller and the dialed party.
        Participant firstParticipant = findParticipantInGivenState(participants, Participant.State.HELD);
        Participant secondParticipant = findParticipantNotInGivenState(participants, Participant.State.HELD);

        if (firstParticipant != null) {
            // Only an internal held participant produces an event; an external one leaves the list
            // empty.
            if (firstParticipant.isInternal()) {
                Collection<String> participantsForCall = setParticipants(firstParticipant, secondParticipant);
                CallEvent<CiscoFinesseCall> callEvent = new CallEvent<>(finesseCall, participantsForCall);
                /** Outbound call when the held participant is the caller, inbound call otherwise. */
                if (isParticipantAsFromAddress(finesseCallEvent, firstParticipant)) {
                    // No call tag is passed, so the tag setter is skipped and the event carries
                    // only parties, Held status and direction.
                    setOutboundCallParameters(callEvent, firstParticipant, secondParticipant, CallEvent.PSCallStatus.Held, null);
                    logger.debug("createConferenceHeldEvents: held outbound event for {} and {} has been created.",
                            firstParticipant.getMediaAddress(), secondParticipant.getMediaAddress());
                } else {
                    // Here the roles swap: the non-held participant becomes the originating number
                    // and the held one the extension.
                    setInboundCallParameters(callEvent, secondParticipant, firstParticipant, CallEvent.PSCallStatus.Held, null);
                    logger.debug("createConferenceHeldEvents: held inbound event for {} and {} has been created.",
                            secondParticipant.getMediaAddress(), firstParticipant.getMediaAddress());
                }
                setCallVariables(callEvent, callVariables);
                callEventsList.add(callEvent);
            } else {
                logger.info("createConferenceHeldEvents: failed to create call event for call for held, because first participant is external.");
            }
        } else {
            logger.info("createConferenceHeldEvents: failed to create call event for call for held, because of insufficient participants");
        }

        // Holds zero or one event.
        return callEventsList;
    }

    /**
     * Example: a PUT event with participants 1000, 2001 and 2002, all ACTIVE and one with state
     * cause "OTHER", returns true, while a fourth participant or any non-ACTIVE one returns false.
     * The size and state-cause checks read the participants argument, while the ACTIVE check reads
     * the event's own participant list.
     */
    private boolean shouldConferenceBeCreated(FinesseCallEvent finesseCallEvent, Collection<Participant> participants) {
        boolean shouldConferenceBeCreated = participants.size() == 3 &&
                participants.stream()
                        .map(Participant::getStateCause)
                        .collect(Collectors.toList())
                        .contains("OTHER") &&
                isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.PUT) &&
                areAllParticipantsInActiveState(finesseCallEvent);
        logger.debug(CiscoFinesseConfEvHandler.class.getSimpleName() + ": shouldConferenceBeCreated() returning {}.",
                shouldConferenceBeCreated);

        return shouldConferenceBeCreated;
    }

    /**
     * Example: a PUT event with from 1000, to 2001, dialed number 2001, 1000 HELD and 2001 ACTIVE
     * returns true. If 2001 were also HELD, no ACTIVE participant exists and the result is false.
     */
    private boolean doesCallerHeldCallAfterConference(FinesseCallEvent finesseCallEvent, Collection<Participant> participants) {
        Participant firstParticipant = findParticipantInGivenState(participants, Participant.State.HELD);
        Participant secondParticipant = findParticipantInGivenState(participants, Participant.State.ACTIVE);

        boolean doesCallerHeldCallAfterConference = firstParticipant != null && secondParticipant != null &&
                isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.PUT) &&
                finesseCallEvent.getParticipants().size() == 2 &&
                isParticipantAsFromAddress(finesseCallEvent, firstParticipant) &&
                isParticipantAsToAddress(finesseCallEvent, secondParticipant) &&
                isParticipantAsDialedNumber(finesseCallEvent, secondParticipant);

        logger.debug(CiscoFinesseConfEvHandler.class.getSimpleName() + ": doesCallerHeldCallAfterConference() returning {}.",
                doesCallerHeldCallAfterConference);

        return doesCallerHeldCallAfterConference;
    }

    private boolean isEventWithRestMethod(FinesseCallEvent finesseCallEvent, FinesseEvent.Method method) {
        // This class only ever calls it with PUT, from both classification checks.
        boolean isEventWithRestMethod = finesseCallEvent.getEvent().equals(method);
        logger.debug(CiscoFinesseConfEvHandler.class.getSimpleName() + ": isEventWithRestMethod({}), returning {}.",
                method, isEventWithRestMethod);

        return isEventWithRestMethod;
    }

    private boolean areAllParticipantsInActiveState(FinesseCallEvent finesseCallEvent) {
        // Counts ACTIVE participants and compares that with the total, so an empty participant
        // list counts as all active (0 == 0).
        return finesseCallEvent.getParticipants()
                .stream()
                .filter(p -> p.getState().equals(Participant.State.ACTIVE))
                .count() == finesseCallEvent.getParticipants().size();
    }

    private boolean isParticipantAsFromAddress(FinesseCallEvent finesseCallEvent, Participant participant) {
        // The participant's media address must be non-null, while a null from address simply
        // yields false.
        return participant.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getFromAddress());
    }

    private boolean isParticipantAsToAddress(FinesseCallEvent finesseCallEvent, Participant participant) {
        return participant.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getToAddress());
    }

    /** Methods returns true when Participant is a phone number or extension which is dialed. */
    private boolean isParticipantAsDialedNumber(FinesseCallEvent finesseCallEvent, Participant participant) {
        return participant.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getMediaProperties().getDialedNumber());
    }

    /** This method returns Participant object with the same mediaAddres and fromAddress. */
    private Participant findParticipantAsFromAddress(FinesseCallEvent finesseCallEvent, Collection<Participant> participants) {
        return participants.stream()
                .filter(p -> p.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getFromAddress()))
                .findFirst()
                .orElse(null);
    }

    /** This method returns Participant object with the same mediaAddres and DNIS. */
    private Participant findParticipantAsDNIS(FinesseCallEvent finesseCallEvent, Collection<Participant> participants) {
        return participants.stream()
                .filter(p -> p.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getMediaProperties().getDNIS()))
                .findFirst()
                .orElse(null);
    }

    /** This method returns Participant object whose mediaAddress differs from both fromAddress and toAddress. */
    private Participant findParticipantOtherThanFromAndToAddress(FinesseCallEvent finesseCallEvent, Collection<Participant> participants) {
        // With three participants where one has the from address and one the to address, this
        // returns the remaining one; when several qualify, the first in iteration order wins.
        return participants.stream()
                .filter(p -> !p.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getToAddress()) &&
                        !p.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getFromAddress()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns the first match in iteration order, or null when none matches.
     */
    private Participant findParticipantInGivenState(Collection<Participant> participants, Participant.State state) {
        return participants.stream()
                .filter(p -> p.getState().equals(state))
                .findFirst()
                .orElse(null);
    }

    private Participant findParticipantNotInGivenState(Collection<Participant> participants, Participant.State state) {
        return participants.stream()
                .filter(p -> !p.getState().equals(state))
                .findFirst()
                .orElse(null);
    }

    /** Returns the media addresses of both participants, or an empty list if either is null. */
    private Collection<String> setParticipants(Participant firstParticipant, Participant secondParticipant) {
        // The list holds the first participant, then the second. The non-empty list comes from
        // Arrays.asList and is fixed-size, and the empty one is immutable, so callers cannot add
        // to either.
        if (firstParticipant != null && secondParticipant != null) {
            Collection<String> participantsForCall = Arrays.asList(
                    firstParticipant.getMediaAddress(), secondParticipant.getMediaAddress());
            logger.debug(CiscoFinesseConfEvHandler.class.getSimpleName() + ": setParticipants: participants have been set: {} and {}.",
                    firstParticipant.getMediaAddress(), secondParticipant.getMediaAddress());

            return participantsForCall;
        } else {
            logger.debug(CiscoFinesseConfEvHandler.class.getSimpleName() + ": setParticipants: at least one of participants is null.");
            return Collections.emptyList();
        }
    }

    /**
     * A null argument leaves the matching field untouched; only the direction is always set, here
     * to Inbound. The outbound variant below differs only in direction.
     */
    private void setInboundCallParameters(CallEvent<CiscoFinesseCall> callEvent, Participant caller, Participant called,
                                                 CallEvent.PSCallStatus callStatus, CallTag callTag) {
        if(caller != null) callEvent.setOriginatingPhoneNumber(caller.getMediaAddress());
        if(called != null) callEvent.setExtension(Ccm.Extension.newBuilder().setNumber(called.getMediaAddress()).build());
        if(callStatus != null) callEvent.setStatus(callStatus);
        if(callTag != null) callEvent.setCallTag(callTag);
        callEvent.setDirection(CallEvent.PSCallDirection.Inbound);
    }

    private void setOutboundCallParameters(CallEvent<CiscoFinesseCall> callEvent, Participant caller, Participant called,
                                                  CallEvent.PSCallStatus callStatus, CallTag callTag) {
        if(caller != null) callEvent.setOriginatingPhoneNumber(caller.getMediaAddress());
        if(called != null) callEvent.setExtension(Ccm.Extension.newBuilder().setNumber(called.getMediaAddress()).build());
        if(callStatus != null) callEvent.setStatus(callStatus);
        if(callTag != null) callEvent.setCallTag(callTag);
        callEvent.setDirection(CallEvent.PSCallDirection.Outbound);
    }

    /** Methods setCallVariables() is responsible for adding call variables from Cisco Finesse server to the current Call. */
    private void setCallVariables(CallEvent<CiscoFinesseCall> callEvent, Collection<CallVariable> callVariables) {
        // Every variable is added with source CUSTOM, in the order the event lists them; an empty
        // collection adds nothing.
        callVariables.forEach(e -> callEvent.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));
        logger.debug(CiscoFinesseConfEvHandler.class.getSimpleName() + ": setCallVariables: call variables have been set.");
    }
}
