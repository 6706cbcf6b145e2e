package com.evbenex.tcc.phonesystem.ciscofinesse.utils;

import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.CiscoFinesseAdapter;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utils class used for Finesse participants processing purposes.
 */
public class FinesseParticipantUtils {

    private static final Logger logger = LoggerFactory.getLogger(FinesseParticipantUtils.class);

    /**
     * This value is compared exactly and case-sensitively against the participant's media address
     * type in isInternal.
     */
    private static final String INTERNAL_MEDIA_ADDRESS_TYPE = "AGENT_DEVICE";

    /**
     * Receives participants retrieved from Finesse event, builds participants collection out of it by
     * creating new {@link FinesseParticipant} objects and ensures that participants with a media
     * address equal to phone extension will always be first.
     *
     * @param participants      participants (retrieved from Finesse event)
     * @param phoneExtension    agent's phone extension
     * @return collection containing built {@link FinesseParticipant} objects
     */
    public static Collection<FinesseParticipant> build(Collection<Map<String, Object>> participants, String phoneExtension) {
        if (CollectionUtils.isEmpty(participants)) {
            logger.error("Cannot build Participant collection as there is no data retrieved from Finesse event.");
            return new ArrayList<>();
        }

        // Two lists keep each group in input order. For extension "1001" and input addresses
        // [2002, 1001, 3003], the result is [1001, 2002, 3003]. Every participant matching the
        // extension goes first, not just one.
        Collection<FinesseParticipant> mainList = new ArrayList<>();
        Collection<FinesseParticipant> waitingList = new ArrayList<>();

        for (Map<String, Object> participant : participants) {
            // Null entries are skipped without logging, unlike an empty input collection.
            if (participant == null)
                continue;

            // Absent keys become empty strings, so later checks such as equalsIgnoreCase and
            // doesParticipantHaveGivenStateCause(p, "") can work on them. A key present with a
            // null value still yields null. A non-String value fails the cast with a
            // ClassCastException that is not caught here.
            String mediaAddress = (String) participant.getOrDefault("mediaAddress", "");
            String mediaAddressType = (String) participant.getOrDefault("mediaAddressType", "");
            String stateString = (String) participant.getOrDefault("state", "");
            FinesseParticipant.State state = FinesseParticipant.State.UNKNOWN;
            try {
                // Any name outside the enum throws, including the empty string produced for a
                // missing "state" key, and the state stays UNKNOWN. parseParticipantStatus maps
                // UNKNOWN to Connected.
                state = FinesseParticipant.State.valueOf(stateString);
            } catch (Exception e) {
                logger.error("Failed to parse state: {} for participant with media address: {}.", stateString, mediaAddress);
            }
            String stateCause = (String) participant.getOrDefault("stateCause", "");
            String stateChangeTime = (String) participant.getOrDefault("stateChangeTime", "");
            String startTime = (String) participant.getOrDefault("startTime", "");

            FinesseParticipant newParticipant = new FinesseParticipant.ParticipantBuilder(mediaAddress)
                    .mediaAddressType(mediaAddressType)
                    .state(state)
                    .stateCause(stateCause)
                    .stateChangeTime(stateChangeTime)
                    .startTime(startTime)
                    .build();

            // The comparison ignores case. A null phoneExtension never matches, so every
            // participant then goes to the waiting list and the input order is kept.
            if (mediaAddress.equalsIgnoreCase(phoneExtension))
                mainList.add(newParticipant);
            else
                waitingList.add(newParticipant);
        }

        // participants other than the phone extension are placed at the end of collection
        mainList.addAll(waitingList);

        // The returned ArrayList is mutable, and so is the empty one returned for empty input.
        return mainList;
    }

    /**
     * Checks whether provided participant media address is contained within agent extensions cache.
     *
     * @param participant {@link FinesseParticipant} which media address will be checked
     * @return true if media address is contained within agent extensions cache, false otherwise
     */
    public static boolean isInAgentExtensionsCache(FinesseParticipant participant) {
        // agentExtensions is a static member of CiscoFinesseAdapter, so the answer depends on its
        // contents at the moment of the call. A miss here does not by itself make the participant
        // external; isInternal also checks the media address type.
        boolean isInAgentExtensionsCache = CiscoFinesseAdapter.agentExtensions.contains(participant.getMediaAddress());

        if (isInAgentExtensionsCache)
            logger.debug("Extension: {} has been found in agent extensions cache - participant is an agent.", participant.getMediaAddress());
        else
            logger.debug("Extension: {} has NOT been found in agent extensions cache - this participant is probably not an agent.", participant.getMediaAddress());

        return isInAgentExtensionsCache;
    }

    /**
     * Method checks whether provided participant is an agent.
     * Participant will be considered as agent if it has been found in agent extensions cache, or its {@link FinesseParticipant#mediaAddressType} is equal to {@link FinesseParticipantUtils#INTERNAL_MEDIA_ADDRESS_TYPE}.
     * <p>
     * As we cannot be certain about agent extensions cache status, either the cache is outdated or not updated yet,
     * the participant's media address type in Finesse data is checked when the cache lookup fails.
     *
     * @param participant {@link FinesseParticipant} for which previous condition will be checked-against
     * @return true if agent extensions cache contains given participant media address OR participant has field mediaAddressType AGENT_DEVICE. false otherwise
     */
    public static boolean isInternal(FinesseParticipant participant) {
        boolean isInternal = isInAgentExtensionsCache(participant);

        if (!isInternal) {
            // This is an exact, case-sensitive match on AGENT_DEVICE. The Finesse type is
            // consulted only when the cache lookup misses, so an address in the cache counts as
            // internal whatever its type. An empty type left by build never matches.
            isInternal = participant.getMediaAddressType().equals(INTERNAL_MEDIA_ADDRESS_TYPE);

            if (isInternal)
                logger.debug("Extension: {} has not been found in agent extensions cache, but Finesse data shows that the participant is an agent.", participant.getMediaAddress());
        }

        return isInternal;
    }

    /**
     * Fetches the cached participant which media address is a conference controller.
     *
     * @param cachedParticipants        cached participants
     * @param conferenceControllerAddress conference controller media address
     * @return cached participant containing a media address equal to provided conference controller address
     */
    public static FinesseParticipant fetchCachedConferenceController(Collection<FinesseParticipant> cachedParticipants, String conferenceControllerAddress) {
        // The match is case-sensitive. It returns null when no cached participant has that
        // address, including for an empty collection.
        return cachedParticipants.stream()
                .filter(p -> p.getMediaAddress().equals(conferenceControllerAddress))
                .findFirst()
                .orElse(null);
    }

    /**
     * Creates a list of participants for given call.
     * The list has exactly two elements - the parties between which a call is being established,
     * or is empty if either party is missing.
     *
     * @param firstParticipant  first party of the call
     * @param secondParticipant second party of the call
     * @return list containing the call parties
     */
    public static Collection<String> createParticipantsList(FinesseParticipant firstParticipant, FinesseParticipant secondParticipant) {
        if (firstParticipant == null || secondParticipant == null) {
            logger.debug("At least one of participants is null, cannot proceed with creating participant list.");
            // Neither result can grow or shrink. Collections.emptyList cannot be changed and
            // Arrays.asList is fixed-size, so callers cannot add or remove addresses.
            return Collections.emptyList();
        }

        // The order is first, then second. The same address may appear twice if both participants
        // share it.
        Collection<String> participantsForCall = Arrays.asList(firstParticipant.getMediaAddress(), secondParticipant.getMediaAddress());
        logger.debug("Participants have been set: {} and {}.", firstParticipant.getMediaAddress(), secondParticipant.getMediaAddress());

        return participantsForCall;
    }

    /**
     * Checks whether all participants contained within event have their state set to {@link FinesseParticipant.State#ACTIVE}.
     *
     * @param finesseCallEvent check if all participants are active
     * @return true if all participants are active, false otherwise
     */
    public static boolean areAllParticipantsInActiveState(FinesseCallEvent finesseCallEvent) {
        // allMatch is true for an empty participants collection, so an event with no participants
        // counts as all active.
        return finesseCallEvent.getParticipants()
                .stream()
                .allMatch(p -> p.getState().equals(FinesseParticipant.State.ACTIVE));
    }

    /**
     * Checks whether all participants contained within event have their state set to {@link FinesseParticipant.State#ACTIVE} or {@link FinesseParticipant.State#HELD}.
     *
     * @param finesseCallEvent check if all participants are active
     * @return true if all participants are active or held, false otherwise
     */
    public static boolean areAllParticipantsInActiveOrHeldState(FinesseCallEvent finesseCallEvent) {
        // This is also true for an empty collection.
        return finesseCallEvent.getParticipants()
                .stream()
                .allMatch(p -> (p.getState().equals(FinesseParticipant.State.ACTIVE) || p.getState().equals(FinesseParticipant.State.HELD)));
    }

    /**
     * Checks whether participant has a given status.
     *
     * @param participant       participant
     * @param participantStatus status that will be checked-against
     * @return true if participant has given status, false otherwise
     */
    public static boolean isParticipantInGivenStatus(FinesseParticipant participant, FinesseParticipant.State participantStatus) {
        return participant.getState().equals(participantStatus);
    }

    /**
     * Checks whether participant has one of given statuses.
     *
     * @param participant participant
     * @param states      statuses that will be checked-against
     * @return true if participant has one of given statuses, false otherwise
     */
    public static boolean isParticipantInOneOfStatuses(FinesseParticipant participant, List<FinesseParticipant.State> states) {
        // An empty states list returns false.
        return states.stream().anyMatch(s -> participant.getState().equals(s));
    }

    /**
     * Checks whether participant media address is equal to 'fromAddress' extracted out of the {@link FinesseCallEvent}.
     *
     * @param finesseCallEvent checked-against event
     * @param participant      participant to be checked
     * @return true if participant media address is equal to 'fromAddress' extracted out of the event, false otherwise
     */
    public static boolean isParticipantAsFromAddress(FinesseCallEvent finesseCallEvent, FinesseParticipant participant) {
        // Case is ignored, and a null fromAddress gives false.
        return participant.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getFromAddress());
    }

    /**
     * Checks whether participant media address is equal to 'toAddress' extracted out of the {@link FinesseCallEvent}.
     *
     * @param finesseCallEvent checked-against event
     * @param participant      participant to be checked
     * @return true if participant media address is equal to 'toAddress' extracted out of the event, false otherwise
     */
    public static boolean isParticipantAsToAddress(FinesseCallEvent finesseCallEvent, FinesseParticipant participant) {
        // Case is ignored, and a null toAddress gives false.
        return participant.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getToAddress());
    }

    /**
     * Checks whether participant media address is equal to 'fromAddress' extracted out of the {@link FinesseCall}.
     *
     * @param finesseCall     checked-against call
     * @param participant     participant to be checked
     * @return true if participant media address is equal to 'fromAddress' extracted out of the call, false otherwise
     */
    public static boolean isParticipantAsFromAddress(FinesseCall finesseCall, FinesseParticipant participant) {
        return participant.getMediaAddress().equalsIgnoreCase(finesseCall.getFromAddress());
    }

    /**
     * Checks whether participant media address is equal to 'DNIS' extracted out of the {@link FinesseCallEvent}.
     *
     * @param finesseCallEvent checked-against event
     * @param participant      participant to be checked
     * @return true if participant media address is equal to 'DNIS' extracted out of the event, false otherwise
     */
    public static boolean isParticipantAsDNIS(FinesseCallEvent finesseCallEvent, FinesseParticipant participant) {
        // A null DNIS gives false.
        return participant.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getMediaProperties().getDNIS());
    }

    /**
     * Checks whether participant media address is equal to 'dialedNumber' extracted out of the {@link FinesseCallEvent}.
     *
     * @param finesseCallEvent checked-against event
     * @param participant      participant to be checked
     * @return true if participant media address is equal to 'dialedNumber' extracted out of the event, false otherwise
     */
    public static boolean isParticipantAsDialedNumber(FinesseCallEvent finesseCallEvent, FinesseParticipant participant) {
        return participant.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getMediaProperties().getDialedNumber());
    }

    /**
     * Checks whether 'dialedNumber' extracted out of the {@link FinesseCallEvent} is same as 'toAddress'
     *
     * @param finesseCallEvent checked-against event
     * @return true if 'toAddress' is equal to 'dialedNumber', false otherwise
     */
    public static boolean isDialedNumberSameAsToAddress(FinesseCallEvent finesseCallEvent) {
        // The dialed number is the receiver here, so it must be non-null. A null toAddress just
        // gives false.
        return finesseCallEvent.getMediaProperties().getDialedNumber().equalsIgnoreCase(finesseCallEvent.getToAddress());
    }

    /**
     * Checks whether participant has a given state cause
     *
     * @param participant participant to be checked
     * @param stateCause  state cause that will be checked-against
     * @return true if participant has given state cause, false otherwise
     */
    public static boolean doesParticipantHaveGivenStateCause(FinesseParticipant participant, String stateCause) {
        // build stores "" for a missing state cause, so checking against "" finds participants
        // without one.
        return participant.getStateCause().equalsIgnoreCase(stateCause);
    }

    /**
     * Checks whether any of the participants is dropped
     *
     * @param finesseCallEvent data retrieved from Finesse
     * @return true if at least one participant is dropped, false otherwise
     */
    public static boolean isAnyParticipantDropped(FinesseCallEvent finesseCallEvent) {
        Collection<FinesseParticipant> participants = finesseCallEvent.getParticipants();
        // anyMatch is false when there are no participants.
        boolean isAnyParticipantDropped = participants.stream().map(FinesseParticipant::getState).anyMatch(s -> s.equals(FinesseParticipant.State.DROPPED));
        logger.debug("Checking if any of participants is dropped: {}", isAnyParticipantDropped);
        return isAnyParticipantDropped;
    }

    /**
     * Checks whether the call and all participants have their state set to dropped.
     *
     * @param finesseCallEvent data retrieved from Finesse
     * @return true if all participants are dropped, false otherwise
     */
    public static boolean haveAllParticipantsDropped(FinesseCallEvent finesseCallEvent) {
        // The call itself must be DROPPED. Any other call state returns false without looking at
        // participants. A DROPPED call with no participants gives true.
        if (finesseCallEvent.getState().equals(FinesseCallEvent.CallState.DROPPED)) {
            Collection<FinesseParticipant> participants = finesseCallEvent.getParticipants();
            boolean allCallsDropped = true;

            // &= evaluates every participant rather than stopping at the first one not dropped.
            // The result is the same as allMatch.
            for (FinesseParticipant participant : participants)
                allCallsDropped &= isParticipantInGivenStatus(participant, FinesseParticipant.State.DROPPED);

            return allCallsDropped;
        }

        return false;
    }

    /**
     * Checks whether all participants are internals.
     *
     * @param finesseCall call retrieved from response
     * @return true if all participants are internals, otherwise false.
     */
    public static boolean areAllParticipantsInternal(FinesseCall finesseCall) {
        // A call with no participants counts as all internal. Each participant may cause a cache
        // lookup and a debug log through isInternal.
        boolean areAllParticipantsInternal = finesseCall.getParticipants()
                .stream()
                .allMatch(FinesseParticipantUtils::isInternal);

        logger.debug("Checking if all participants are internals: {}.", areAllParticipantsInternal);
        return areAllParticipantsInternal;
    }

    /**
     * Checks if all the participants within participant collection are in the given state.
     *
     * @param finesseCallEvent event retrieved from response
     * @param state            to be checked-against
     * @return true if all participants are in given state, false otherwise
     */
    public static boolean areAllParticipantsInGivenState(FinesseCallEvent finesseCallEvent, FinesseParticipant.State state) {
        // This is also true when there are no participants.
        return finesseCallEvent.getParticipants().stream().allMatch(p -> p.getState().equals(state));
    }

    /**
     * Finds all the participants within participant collection that are in the given state.
     *
     * @param participants      cached participants
     * @param participantsState to be checked-against
     * @return list of participants in a given state
     */
    public static List<FinesseParticipant> findParticipantsInGivenState(Collection<FinesseParticipant> participants, FinesseParticipant.State participantsState) {
        return participants.stream().filter(p -> p.getState().equals(participantsState)).collect(Collectors.toList());
    }

    /**
     * Finds a participant in given state within provided participants.
     *
     * @param participants cached participants
     * @param state        to be checked-against
     * @return participant if it has been found, otherwise null.
     */
    public static FinesseParticipant findParticipantInGivenState(Collection<FinesseParticipant> participants, FinesseParticipant.State state) {
        return findParticipantsInGivenState(participants, state).stream().findFirst().orElse(null);
    }

    /**
     * Finds a participant in given state within provided participants.
     *
     * @param participants cached participants
     * @param state        to be checked-against
     * @param skipAmount   items to skip before getting first item
     * @return participant if it has been found, otherwise null.
     */
    public static FinesseParticipant findParticipantInGivenState(Collection<FinesseParticipant> participants, FinesseParticipant.State state, int skipAmount) {
        // skipAmount counts only participants that pass the filter. With ACTIVE participants A
        // then B, skipAmount 1 returns B and 2 returns null. A negative skipAmount makes
        // Stream.skip throw IllegalArgumentException.
        return participants.stream()
                .filter(p -> p.getState().equals(state))
                .skip(skipAmount)
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds a participant with one of provided statuses within provided list of participants.
     *
     * @param participants cached participants
     * @param states       list of desired states
     * @return participant if it has been found, otherwise null.
     */
    public static FinesseParticipant findParticipantInOneOfStatuses(Collection<FinesseParticipant> participants, List<FinesseParticipant.State> states) {
        // An empty states list matches nobody and returns null.
        return participants.stream()
                .filter(p -> states.stream().anyMatch(s -> s.equals(p.getState())))
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds a participant with one of provided statuses within provided list of participants.
     *
     * @param participants cached participants
     * @param states       list of desired states
     * @param skipAmount   items to skip before getting first item
     * @return participant if it has been found, otherwise null.
     */
    public static FinesseParticipant findParticipantInOneOfStatuses(Collection<FinesseParticipant> participants, List<FinesseParticipant.State> states, int skipAmount) {
        // The same skip rule applies: only participants in one of the states are counted before
        // skipping.
        return participants.stream()
                .filter(p -> states.stream().anyMatch(s -> s.equals(p.getState())))
                .skip(skipAmount)
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds a participant which is a 'fromAddress' of the call.
     *
     * @param finesseCallEvent event containing the {@link FinesseParticipant} 'fromAddress'
     * @param participants     participants in which search will be performed
     * @return 'fromAddress' of the call if it has been found, otherwise null
     */
    public static FinesseParticipant findParticipantAsFromAddress(FinesseCallEvent finesseCallEvent, Collection<FinesseParticipant> participants) {
        return participants.stream()
                .filter(p -> p.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getFromAddress()))
                .findFirst().orElse(null);
    }

    /**
     * Finds a participant which is a 'fromAddress' of the call.
     *
     * @param finesseCall call containing the {@link FinesseParticipant} 'fromAddress'
     * @return 'fromAddress' of the call if it has been found, otherwise null
     */
    public static FinesseParticipant findParticipantAsFromAddress(FinesseCall finesseCall) {
        // FinesseCall lookups compare addresses case-sensitively with equals, while the
        // FinesseCallEvent overloads use equalsIgnoreCase. An address that differs only in case is
        // found by one and not the other.
        return finesseCall.getParticipants()
                .stream()
                .filter(p -> p.getMediaAddress().equals(finesseCall.getFromAddress()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds a participant which is a 'fromAddress' of the call in ACTIVE state.
     *
     * @param finesseCallEvent event containing the {@link FinesseParticipant} 'fromAddress'
     * @param participants     participants in which search will be performed
     * @return 'fromAddress' of the call which is in ACTIVE state if it has been found, otherwise null
     */
    public static FinesseParticipant findParticipantAsFromAddressInActiveState(FinesseCallEvent finesseCallEvent, Collection<FinesseParticipant> participants) {
        return participants.stream()
                .filter(p -> p.getState().equals(FinesseParticipant.State.ACTIVE) && p.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getFromAddress()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds a participant which is a 'toAddress' of the call.
     *
     * @param finesseCallEvent event containing the {@link FinesseParticipant} 'toAddress'
     * @param participants     participants in which search will be performed
     * @return 'toAddress' of the call if it has been found, otherwise null
     */
    public static FinesseParticipant findParticipantAsToAddress(FinesseCallEvent finesseCallEvent, Collection<FinesseParticipant> participants) {
        return participants.stream()
                .filter(p -> p.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getToAddress()))
                .findFirst().orElse(null);
    }

    /**
     * Finds a participant which is a 'toAddress' of the call.
     *
     * @param finesseCall call containing the {@link FinesseParticipant} 'toAddress'
     * @return 'toAddress' of the call if it has been found, otherwise null
     */
    public static FinesseParticipant findParticipantAsToAddress(FinesseCall finesseCall) {
        return finesseCall.getParticipants()
                .stream()
                .filter(p -> p.getMediaAddress().equals(finesseCall.getToAddress()))
                .findFirst().orElse(null);
    }

    /**
     * Finds a participant which serves as a Dialed Number Identification Service (DNIS).
     *
     * @param finesseCallEvent event containing the {@link FinesseParticipant} DNIS
     * @param participants     participants in which search will be performed
     * @return DNIS if it has been found, otherwise null
     */
    public static FinesseParticipant findParticipantAsDNIS(FinesseCallEvent finesseCallEvent, Collection<FinesseParticipant> participants) {
        return participants.stream()
                .filter(p -> p.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getMediaProperties().getDNIS()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds the first participant in list that isn't the DNIS number.
     *
     * @param finesseCallEvent Finesse event
     * @param participants     participants in which search will be performed
     * @return participant if it has been found, otherwise null.
     */
    public static FinesseParticipant findParticipantOtherThanDNIS(FinesseCallEvent finesseCallEvent, Collection<FinesseParticipant> participants) {
        // equalsIgnoreCase returns false for a null DNIS. With no DNIS every participant qualifies
        // and the first one is returned.
        return participants.stream()
                .filter(p -> !p.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getMediaProperties().getDNIS()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds participant that is not present in toAddress & fromAddress
     * received in event.
     *
     * @param finesseCallEvent Finesse event to perform search on
     * @param participants     participants
     * @return participant that is not present in toAddress & fromAddress
     */
    public static FinesseParticipant findParticipantOtherThanFromAndToAddress(FinesseCallEvent finesseCallEvent, Collection<FinesseParticipant> participants) {
        // For the same reason, a null toAddress or fromAddress excludes nobody on that side.
        return participants.stream()
                .filter(p -> !p.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getToAddress()) && !p.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getFromAddress()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds participant that is not present in fromAddress & toAddress parsed out of the call
     *
     * @param finesseCall Finesse call to perform search on
     * @return participant that is not present in fromAddress & toAddress
     */
    public static FinesseParticipant findParticipantOtherThanFromAndToAddress(FinesseCall finesseCall) {
        return finesseCall.getParticipants()
                .stream()
                .filter(p -> !p.getMediaAddress().equals(finesseCall.getToAddress()) && !p.getMediaAddress().equals(finesseCall.getFromAddress()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds a participant with a status equal to dropped or wrap-up.
     *
     * @param participants participants collection to be searched-within
     * @return participant if it has been found, otherwise null.
     */
    public static FinesseParticipant findParticipantInDroppedOrWrapUpState(Collection<FinesseParticipant> participants) {
        return participants.stream()
                .filter(p -> p.getState().equals(FinesseParticipant.State.DROPPED) || p.getState().equals(FinesseParticipant.State.WRAP_UP))
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds a participant with a status other than dropped or wrap-up.
     *
     * @param participants participants collection to be searched-within
     * @return participant if it has been found, otherwise null.
     */
    public static FinesseParticipant findParticipantNotInDroppedOrWrapUpState(Collection<FinesseParticipant> participants) {
        return participants.stream()
                .filter(p -> !p.getState().equals(FinesseParticipant.State.DROPPED) && !p.getState().equals(FinesseParticipant.State.WRAP_UP))
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds a participant with a status other than dropped or wrap-up.
     *
     * @param participants participants collection to be searched-within
     * @param skipAmount   amount of items to skip in search
     * @return participant if it has been found, otherwise null.
     */
    public static FinesseParticipant findParticipantNotInDroppedOrWrapUpState(Collection<FinesseParticipant> participants, int skipAmount) {
        // Only participants outside DROPPED and WRAP_UP are counted toward skipAmount.
        return participants.stream()
                .filter(p -> !p.getState().equals(FinesseParticipant.State.DROPPED) && !p.getState().equals(FinesseParticipant.State.WRAP_UP))
                .skip(skipAmount)
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds an Agent participant with a status equal to dropped or wrap-up.
     *
     * @param participants participants collection to be searched-within
     * @return participant if it has been found, otherwise null.
     */
    public static FinesseParticipant findParticipantAsAgentInDroppedOrWrapUpState(Collection<FinesseParticipant> participants) {
        // State is checked before isInternal, so the cache lookup and its debug logging happen
        // only for DROPPED or WRAP_UP participants.
        return participants.stream()
                .filter(p -> (p.getState().equals(FinesseParticipant.State.DROPPED) || p.getState().equals(FinesseParticipant.State.WRAP_UP)) && isInternal(p))
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds an agent with a given state within provided participants list.
     *
     * @param participants list in which search will be performed
     * @param participantState         state that that will be checked-against
     * @return participant if it has been found, otherwise null.
     */
    public static FinesseParticipant findAgentInGivenState(Collection<FinesseParticipant> participants, FinesseParticipant.State participantState) {
        return participants.stream()
                .filter(p -> isParticipantInGivenStatus(p, participantState) && isInternal(p))
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds an agent with a given state within provided participants list.
     *
     * @param participants list in which search will be performed
     * @param participantState         state that that will be checked-against
     * @param skipAmount   items to skip before getting first item
     * @return participant if it has been found, otherwise null.
     */
    public static FinesseParticipant findAgentInGivenState(Collection<FinesseParticipant> participants, FinesseParticipant.State participantState, int skipAmount) {
        // Only participants that are internal and in the given state are counted toward
        // skipAmount.
        return participants.stream()
                .filter(p -> isParticipantInGivenStatus(p, participantState) && isInternal(p))
                .skip(skipAmount)
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds participant which matches the CTI ports regex.
     *
     * @param participants        list in which search will be performed
     * @param queueCtiPortsRegex  regex to be checked-against
     * @return participant if it has been found, otherwise null.
     */
    public static FinesseParticipant findQueueParticipant(Collection<FinesseParticipant> participants, String queueCtiPortsRegex) {
        // Pattern.matches compiles the regex on every call and needs the whole address to match.
        // For example, "5\\d{3}" matches "5001" but not "15001". An invalid regex throws
        // PatternSyntaxException on the first participant tested.
        return participants.stream()
                .filter(p -> Pattern.matches(queueCtiPortsRegex, p.getMediaAddress()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds participant in which media address matches translated dialed number regex.
     * @param participants                  list in which search will be performed
     * @param translatedDialedNumberRegex   regex to be checked-against
     * @return participant if it has been found, otherwise null.
     */
    public static FinesseParticipant findParticipantAsTranslatedDialedNumber(Collection<FinesseParticipant> participants, String translatedDialedNumberRegex) {
        // This is a whole-address match, as in findQueueParticipant.
        return participants.stream()
                .filter(p -> Pattern.matches(translatedDialedNumberRegex, p.getMediaAddress()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds participant which is not matching given translated dialed number regex.
     * @param participants                  list in which search will be performed
     * @param translatedDialedNumberRegex   regex to be checked-against
     * @return participant if it has been found, otherwise null.
     */
    public static FinesseParticipant findParticipantOtherThanTranslatedDialedNumber(Collection<FinesseParticipant> participants, String translatedDialedNumberRegex) {
        // This returns the first participant whose whole address does not match. A regex that
        // matches only part of an address, such as "500" against "5001", does not exclude it.
        return participants.stream()
                .filter(p -> !Pattern.matches(translatedDialedNumberRegex, p.getMediaAddress()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds agent participant other than 'fromAddress'.
     *
     * @param finesseCallEvent Finesse event to be analyzed
     * @param participants     participants to be searched
     * @return {@link FinesseParticipant} if it has been found, otherwise null.
     */
    public static FinesseParticipant findParticipantAsAgentOtherThanFromAddress(FinesseCallEvent finesseCallEvent, Collection<FinesseParticipant> participants) {
        return participants.stream()
                .filter(p -> !p.getMediaAddress().equalsIgnoreCase(finesseCallEvent.getFromAddress()) && isInternal(p))
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds external participant.
     *
     * @param participants participants that may contain an external agent
     * @return {@link FinesseParticipant} if it has been found, otherwise null.
     */
    public static FinesseParticipant findExternalParticipant(Collection<FinesseParticipant> participants) {
        return participants.stream()
                .filter(p -> !isInternal(p))
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds a participant outside the agent extensions cache, means a participant that is not an agent.
     *
     * @param participants participants that may contain non-agent
     * @return {@link FinesseParticipant} if it has been found, otherwise null.
     */
    public static FinesseParticipant findParticipantOutsideTheAgentExtensionsCache(Collection<FinesseParticipant> participants) {
        // Only the cache is consulted here, unlike findExternalParticipant. A participant with
        // media address type AGENT_DEVICE that is missing from the cache is still returned.
        return participants.stream()
                .filter(p -> !isInAgentExtensionsCache(p))
                .findFirst()
                .orElse(null);
    }


    /**
     * Finds external participant, while omitting queue controlled CTI Ports.
     *
     * @param participants       participants that may contain an external agent
     * @param queueCtiPortsRegex regular expression to be omitted
     * @return {@link FinesseParticipant} if it has been found, otherwise null.
     */
    public static FinesseParticipant findExternalParticipant(Collection<FinesseParticipant> participants,
                                                             String queueCtiPortsRegex) {
        // Both conditions must hold: the participant is not internal, and it is not a queue CTI
        // port by whole-address match.
        return participants.stream()
                .filter(p -> !isInternal(p) && !Pattern.matches(queueCtiPortsRegex, p.getMediaAddress()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds third agent, which is not equal to from or to address, present in participants with a given state and with a no state cause.
     *
     * @param finesseCallEvent Finesse event to be analyzed
     * @param participants     participants to be searched
     * @param state            state that will be checked-against
     * @return {@link FinesseParticipant} if it has been found, otherwise null.
     */
    public static FinesseParticipant findThirdAgentWithoutStateCauseInGivenState(FinesseCallEvent finesseCallEvent,
                                                                                 Collection<FinesseParticipant> participants, FinesseParticipant.State state) {
        // Cheap state and state-cause checks run before isInternal, which does a cache lookup and
        // logs, and && stops at the first false. An empty state cause is what build stores when
        // Finesse sends none.
        return participants.stream()
                .filter(p ->
                        isParticipantInGivenStatus(p, state)
                                && doesParticipantHaveGivenStateCause(p, "")
                                && isInternal(p)
                                && !isParticipantAsDialedNumber(finesseCallEvent, p)
                                && !isParticipantAsDNIS(finesseCallEvent, p)
                                && !isParticipantAsFromAddress(finesseCallEvent, p)
                                && !isParticipantAsToAddress(finesseCallEvent, p))
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds target's external participant in ACTIVE state that is not internal, with a no state cause and matches dialed number, DNIS and 'toAddress' stated in the event.
     *
     * @param finesseCallEvent Finesse event to be analyzed
     * @param participants     participants to be searched
     * @return {@link FinesseParticipant} if it has been found, otherwise null.
     */
    public static FinesseParticipant findActiveTargetExternalWithoutStateCause(FinesseCallEvent finesseCallEvent,
                                                                               Collection<FinesseParticipant> participants) {
        // All three equalities must hold at once: the participant's address must equal the dialed
        // number, the DNIS and the toAddress, each ignoring case. So the event's three values must
        // agree with each other for any match.
        return participants.stream()
                .filter(p ->
                        isParticipantInGivenStatus(p, FinesseParticipant.State.ACTIVE)
                                && doesParticipantHaveGivenStateCause(p, "")
                                && !isInternal(p)
                                && isParticipantAsDialedNumber(finesseCallEvent, p)
                                && isParticipantAsDNIS(finesseCallEvent, p)
                                && isParticipantAsToAddress(finesseCallEvent, p))
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds 'fromAddress' agent in the participants list with a given state and no state cause.
     *
     * @param finesseCallEvent Finesse event to be analyzed
     * @param participants     participants to be searched
     * @param state            state that exact participant should be in
     * @return {@link FinesseParticipant} if it has been found, otherwise null.
     */
    public static FinesseParticipant findFromAddressAgentWithoutStateCauseInGivenState(FinesseCallEvent finesseCallEvent,
                                                                                       Collection<FinesseParticipant> participants,
                                                                                       FinesseParticipant.State state) {
        return participants.stream()
                .filter(p ->
                        isParticipantInGivenStatus(p, state)
                                && doesParticipantHaveGivenStateCause(p, "")
                                && isInternal(p)
                                && isParticipantAsFromAddress(finesseCallEvent, p))
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds participant which is not a CTI Port and is not in a given state.
     *
     * @param participants       list in which search will be performed
     * @param queueCtiPortsRegex regex to be checked-against
     * @param state              state that will be checked-against
     * @return participant if it has been found, otherwise null.
     */
    public static FinesseParticipant findParticipantOtherThanQueueAndNotInGivenState(Collection<FinesseParticipant> participants,
                                                                                     String queueCtiPortsRegex,
                                                                                     FinesseParticipant.State state) {
        // Queue CTI ports and the given state are excluded. Any other state qualifies, including
        // UNKNOWN.
        return participants.stream()
                .filter(p -> !Pattern.matches(queueCtiPortsRegex, p.getMediaAddress()) && !p.getState().equals(state))
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds {@link FinesseParticipant} with a given media address
     *
     * @param participants list in which search will be performed
     * @param mediaAddress media address of desired {@link FinesseParticipant}
     * @return {@link FinesseParticipant} if it has been found, otherwise null.
     */
    public static FinesseParticipant findParticipantWithMediaAddress(Collection<FinesseParticipant> participants,
                                                                     String mediaAddress) {
        // The match is case-sensitive, and the first match wins when several participants share an
        // address.
        return participants.stream()
                .filter(p -> p.getMediaAddress().equals(mediaAddress))
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds participant in given {@link FinesseCall} which media address doesn't match given mediaAddress
     *
     * @param finesseCall {@link FinesseCall} in which participant will be searched
     * @param mediaAddress media address that won't be matched
     * @return participant if it has been found, otherwise null.
     */
    public static FinesseParticipant findParticipantWithAddressOtherThanGiven(FinesseCall finesseCall,
                                                                              String mediaAddress) {
        // The match is case-sensitive, and the first participant whose address differs is
        // returned.
        return finesseCall.getParticipants()
                .stream()
                .filter(p -> !p.getMediaAddress().equals(mediaAddress))
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds remaining participant in blind transfer
     *
     * @param participants        list in which search will be performed
     * @param cachedMediaAddresses addresses of participants
     * @return participant if it has been found, otherwise null.
     */
    public static FinesseParticipant findRemainingParticipantInBlindTransfer(Collection<FinesseParticipant> participants,
                                                                             List<String> cachedMediaAddresses) {
        // The guard only fires when there are participants to test. With an empty participants
        // collection the filter never runs, so get(0) and get(1) are never reached and the result
        // is null anyway. Index 0 holds the transfer source and index 1 the target, as in
        // findBlindTransferSource and findBlindTransferTarget. Entries past index 1 are not
        // excluded.
        if (participants.size() > 0 && cachedMediaAddresses.size() < 2)
            return null;

        return participants.stream()
                .filter(p -> !p.getMediaAddress().equals(cachedMediaAddresses.get(0)) &&
                        !p.getMediaAddress().equals(cachedMediaAddresses.get(1)))
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds remaining participant in blind transfer
     *
     * @param participants        list in which search will be performed
     * @param cachedMediaAddresses addresses of participants
     * @param queueCtiPortRegex regex to proceed validation check-against
     * @return participant if it has been found, otherwise null.
     */
    public static FinesseParticipant findRemainingParticipantInQueuedBlindTransfer(Collection<FinesseParticipant> participants,
                                                                                   List<String> cachedMediaAddresses, String queueCtiPortRegex) {
        // This is the same guard as in findRemainingParticipantInBlindTransfer. Fewer than two
        // cached addresses return null before indexes 0 and 1 are read. An empty participants
        // collection reaches the stream without any index being read.
        if (participants.size() > 0 && cachedMediaAddresses.size() < 2)
            return null;

        // A remaining party must differ from both cached addresses, must not be a queue CTI port,
        // and must be ACTIVE or INITIATED. A participant that is ALERTING or HELD is not returned.
        return participants.stream()
                .filter(p -> !p.getMediaAddress().equals(cachedMediaAddresses.get(0)) &&
                        !p.getMediaAddress().equals(cachedMediaAddresses.get(1)) &&
                        !Pattern.matches(queueCtiPortRegex, p.getMediaAddress()) &&
                        (p.getState().equals(FinesseParticipant.State.ACTIVE) || p.getState().equals(FinesseParticipant.State.INITIATED)))
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds blind transfer target.
     *
     * @param participants        list in which search will be performed
     * @param cachedMediaAddresses addresses of participants
     * @return participant if it has been found, otherwise null.
     */
    public static FinesseParticipant findBlindTransferTarget(Collection<FinesseParticipant> participants,
                                                             List<String> cachedMediaAddresses) {
        // The target lookup reads index 1, so at least two cached addresses are needed once there
        // are participants.
        if (participants.size() > 0 && cachedMediaAddresses.size() < 2)
            return null;

        return participants.stream()
                .filter(p -> p.getMediaAddress().equals(cachedMediaAddresses.get(1)))
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds blind transfer source.
     *
     * @param participants        list in which search will be performed
     * @param cachedMediaAddresses addresses of participants
     * @return participant if it has been found, otherwise null.
     */
    public static FinesseParticipant findBlindTransferSource(Collection<FinesseParticipant> participants,
                                                             List<String> cachedMediaAddresses) {
        // The source lookup reads only index 0, so one cached address is enough. An empty list
        // with participants present returns null before get(0).
        if (participants.size() > 0 && cachedMediaAddresses.isEmpty())
            return null;

        return participants.stream()
                .filter(p -> p.getMediaAddress().equals(cachedMediaAddresses.get(0)))
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds active participant that is not queued CTI Port nor DNIS.
     *
     * @param finesseCallEvent   Finesse event containing the DNIS
     * @param participants       list in which search will be performed
     * @param queueCtiPortsRegex regex of queue CTI Ports to be omitted
     * @return participant if it has been found, otherwise null.
     */
    public static FinesseParticipant findActivePartOtherThanTargetInQueuedBlindTransfer(FinesseCallEvent finesseCallEvent,
                                                                                        Collection<FinesseParticipant> participants,
                                                                                        String queueCtiPortsRegex) {
        String dnisNumber = finesseCallEvent.getMediaProperties().getDNIS();

        // DNIS is compared here case-sensitively with equals, unlike isParticipantAsDNIS. A null
        // DNIS excludes no participant.
        return participants.stream()
                .filter(p -> !p.getMediaAddress().equals(dnisNumber) &&
                        p.getState().equals(FinesseParticipant.State.ACTIVE) && !Pattern.matches(queueCtiPortsRegex, p.getMediaAddress()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Parses {@link FinesseParticipant.State} to {@link com.evbenex.tcc.manager.psevents.CallEvent.PSCallStatus}
     *
     * @param participant participant to be parsed
     * @return parsed participant status
     */
    public static CallEvent.PSCallStatus parseParticipantStatus(FinesseParticipant participant) {
        CallEvent.PSCallStatus status;

        // INITIATED, INITIATING and ALERTING all count as ringing. ACTIVE and every state without
        // its own case fall to Connected, including UNKNOWN from a failed parse in build.
        switch (participant.getState()) {
            case INITIATED:
            case INITIATING:
            case ALERTING:
                status = CallEvent.PSCallStatus.Ringing;
                break;
            case HELD:
                status = CallEvent.PSCallStatus.Held;
                break;
            case DROPPED:
            case WRAP_UP:
                status = CallEvent.PSCallStatus.Hangup;
                break;
            default:
                status = CallEvent.PSCallStatus.Connected;
                break;
        }

        return status;
    }
}
