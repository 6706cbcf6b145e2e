/*
 * Translates Cisco Finesse dialog events that involve a three-party conference into phone-system
 * call events. getCallEvents first resets the per-event instance fields through
 * prepareEnvironmentForHandlingConfEv, which looks up cached conference details in the shared
 * conferenceData map under a participant's media address. It then tries, in a fixed order,
 * standard and alternative conference creation (both confirmed against the parent dialog's
 * participants fetched over REST), hold or retrieve inside a created conference, and hold or
 * retrieve once two parties remain. If none of these applies, it hands the event to the conference
 * hangup handler. Creating a conference rewrites its cache entry with stage CREATED, and later
 * events use that stage to choose a branch.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.conference;

import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.psevents.EndpointChangedEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseConferenceDetails;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseConferenceStage;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseDialogProperties;
import com.evbenex.tcc.phonesystem.ciscofinesse.ProxyData;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.RestClient;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallVariable;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseMediaProperties;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseConverterUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.RestClientProvider;
import com.evbenex.tcc.tfcloud.Ccm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Holds the state of one event at a time: every protected field below the final ones is
 * overwritten by each getCallEvents call, so a subclass method that reads them is only meaningful
 * during that call.
 */
public abstract class FinesseConferenceEvHandlerBase {

    private static final Logger logger = LoggerFactory.getLogger(FinesseConferenceEvHandlerBase.class);

    protected final FinesseConverterUtils converterUtils;
    /**
     * Cache of conference details keyed by the conference controller's media address; read in
     * isProcessedConferenceCached and written in changeConferenceStage, and the same map instance
     * is handed to the hangup handler.
     */
    protected final Map<String, FinesseConferenceDetails> conferenceData;
    protected final String currentHost;
    protected final Ccm.User adminUser;
    private final FinesseConfHangupEvHandlerBase finesseConfHangupEvHandler;
    /**
     * Builds the REST client used for every Dialog API lookup (parent dialog id, dialog properties
     * and participants), always with currentHost, adminUser and proxyData.
     */
    protected final RestClientProvider restClientProvider;

    // created through method prepareEnvironmentForHandlingConfEv()
    protected Collection<PSEvent> callEventsList;
    protected FinesseCall finesseCall;
    protected String dialogId;
    /**
     * The current event's participants; the hold/retrieve branches and isConferenceCreationEvent
     * count them (three inside a conference, two after it or at creation).
     */
    protected Collection<FinesseParticipant> participants;
    protected Collection<FinesseCallVariable> callVariables;
    /**
     * Matched with Pattern.matches, so the whole toAddress must match; a match marks the consult
     * call as a queued call whose toAddress is not the consult target's number.
     */
    protected String queueCtiRoutePointRegex;

    /**
     * Null when no cached entry matched the event's participants; the branch checks test it before
     * reading it.
     */
    protected FinesseConferenceDetails conferenceDetails;
    /**
     * Empty string, never null, when no participant address keyed a matching cache entry.
     */
    protected String conferenceControllerAddress;
    /**
     * UNKNOWN when conferenceDetails is null, so comparisons such as equals(CREATED) do not fail
     * on a missing entry.
     */
    protected FinesseConferenceStage conferenceStage;
    /**
     * Filled by the Dialog API checks rather than by prepareEnvironmentForHandlingConfEv, always
     * in the order controller, consult call target, third party, or null when the lookup fails;
     * the create methods read indexes 0 to 2.
     */
    protected List<FinesseParticipant> conferenceCallParticipants;
    protected ProxyData proxyData;

    /**
     * STANDARD means the controller received the original call from the third party; ALTERNATIVE
     * means the controller placed it, as the consistency checks compare originate caller and
     * called numbers the opposite way round.
     */
    public enum ConferenceType {STANDARD, ALTERNATIVE}

    public FinesseConferenceEvHandlerBase(String currentHost, Ccm.User adminUser,
                                          Map<String, FinesseConferenceDetails> conferenceData,
                                          String queueCtiRoutePointRegex,
                                          ProxyData proxyData) {
        this.currentHost = currentHost;
        this.conferenceData = conferenceData;
        this.queueCtiRoutePointRegex = queueCtiRoutePointRegex;
        this.adminUser = adminUser;
        this.proxyData = proxyData;
        // Each handler gets its own provider; the clients it returns are requested again at every
        // REST lookup rather than being kept in a field.
        this.restClientProvider = new RestClientProvider();
        this.converterUtils = FinesseHandlerUtils.getFinesseConverterUtils();
        // The hangup handler is given the same conferenceData map and regex, so a stage written by
        // changeConferenceStage can be seen when this class later delegates a hangup event to it.
        this.finesseConfHangupEvHandler = converterUtils.getFinesseConfHangupEvHandler(
                currentHost, conferenceData, queueCtiRoutePointRegex
        );
    }

    /**
     * Returns the events for one Finesse dialog event; the participants argument is used only on
     * the fallback path to the hangup handler, while all other branches use the participants
     * carried by the event itself.
     */
    public Collection<? extends PSEvent> getCallEvents(FinesseCallEvent finesseCallEvent,
                                                       Collection<FinesseParticipant> participants)
            throws ParserConfigurationException, IOException, SAXException {
        // Must run first: every predicate and creator below reads the fields it sets, including
        // dialogId, participants and the cached conference data.
        prepareEnvironmentForHandlingConfEv(finesseCallEvent);

        // Standard is tried before alternative; both predicates query the Dialog API and assign
        // conferenceCallParticipants, so reaching the alternative test repeats the REST lookups
        // and replaces that list.
        if (shouldCreateStandardConfConnectedEvBasedOnDialogApi(finesseCallEvent)) {
            logger.debug("Creating standard conference events based on Dialog API for dialog: {}.", dialogId);
            return createStandardConferenceConnectedEvents();
        }
        if (shouldCreateAltConfConnectedEvBasedOnDialogApi(finesseCallEvent)) {
            logger.debug("Creating alternative conference events based on Dialog API for dialog: {}.", dialogId);
            return createAlternativeConferenceConnectedEvents();
        }
        // The outer check requires a created conference with three participants and a PUT event
        // whose participants are all ACTIVE or HELD; the two inner checks then pick the conference
        // type from who sent the event.
        if (shouldCreateHoldOrRetrieveRelatedEvInConf(finesseCallEvent)) {
            if (shouldCreateHoldOrRetrieveRelatedEvInStandardConf(finesseCallEvent)) {
                logger.debug("Creating hold or retrieve related events in standard conference for dialog: {}.",
                        dialogId);
                return createHoldOrRetrieveRelatedEvInStandardConf();
            } else if (shouldCreateHoldOrRetrieveRelatedEvInAltConf(finesseCallEvent)) {
                logger.debug("Creating hold or retrieve related events in alternative conference for dialog: {}.",
                        dialogId);
                return createHoldOrRetrieveRelatedEvInAltConf();
            }
        }
        // Two remaining participants means the conference has shrunk back to a plain call; hold
        // and retrieve are then reported without the conference tag.
        if (shouldCreateHoldOrRetrieveRelatedEvAfterConf(finesseCallEvent)) {
            logger.debug("Creating after conference hold or retrieve related events for dialog: {}.", dialogId);
            return createHoldOrRetrieveRelatedEvAfterConf(finesseCallEvent);
        }

        logger.debug("Events have not been created as no supported conditions have been met for dialog: {}. " +
                "Checking if any of conference hangup events should be created.", dialogId);
        // No branch matched, so the event may still end a conference; the cached details and
        // controller address found for this event are passed on so the hangup handler does not
        // repeat the lookup.
        return finesseConfHangupEvHandler.getCallEvents(finesseCallEvent, participants, conferenceDetails,
                conferenceControllerAddress);
    }

    /**
     * Relies on shouldCreateStandardConfConnectedEvBasedOnDialogApi having stored a three-element
     * list in conferenceCallParticipants; the null checks then guard entries that could be null.
     */
    protected Collection<PSEvent> createStandardConferenceConnectedEvents() {
        final FinesseParticipant conferenceController = conferenceCallParticipants.get(0);
        final FinesseParticipant consultCallTarget = conferenceCallParticipants.get(1);
        final FinesseParticipant thirdParty = conferenceCallParticipants.get(2);

        if (thirdParty != null
                && conferenceController != null
                && consultCallTarget != null) {
            return proceedWithCreatingStandardConfConnectedEv(conferenceController, consultCallTarget,
                    thirdParty);
        }

        logger.error("[STANDARD_CONFERENCE_CREATION] Failed to create connected call events for dialog: {}, " +
                "because of insufficient participants.", dialogId);
        // An immutable empty list is returned instead of callEventsList, so nothing added earlier
        // in this event leaks out on failure.
        return Collections.emptyList();
    }

    /**
     * Emits the endpoint change first and the conference call event second, then marks the cached
     * conference as CREATED so later PUT events take the hold/retrieve branches instead of
     * creating it again.
     */
    protected Collection<PSEvent> proceedWithCreatingStandardConfConnectedEv(
            FinesseParticipant conferenceController, FinesseParticipant consultCallTarget, FinesseParticipant thirdParty) {
        // Tells consumers that the consult call target's endpoint is now joined with the
        // controller and the third party, which replaces the separate consult leg with the
        // conference.
        EndpointChangedEvent endpointChangedEvent = new EndpointChangedEvent(consultCallTarget.getMediaAddress(),
                conferenceController.getMediaAddress(), thirdParty.getMediaAddress());
        callEventsList.add(endpointChangedEvent);
        logger.debug("[STANDARD_CONFERENCE_CREATION] Endpoint changed event has been created for dialog: {} " +
                        "[consult call target: {}, conference controller: {}, third party: {}]",
                dialogId, consultCallTarget.getMediaAddress(), conferenceController.getMediaAddress(),
                thirdParty.getMediaAddress()
        );

        // Participant order here is third party first, controller second, which matches the
        // inbound parameters set on the next lines.
        Collection<String> participantsForSecondCall = FinesseParticipantUtils.createParticipantsList(thirdParty,
                conferenceController);
        CallEvent<FinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForSecondCall);
        // Inbound from the controller's side: the third party called in originally, as the
        // STANDARD consistency check requires.
        FinesseHandlerUtils.setInboundCallParameters(secondCallEvent, thirdParty, conferenceController,
                CallEvent.PSCallStatus.Connected, CallTag.Conference);
        // Copies the event's call variables so the conference call event carries the same data as
        // the original dialog.
        FinesseHandlerUtils.setCallVariables(secondCallEvent, callVariables);
        logger.debug("[STANDARD_CONFERENCE_CREATION] Conference inbound event for {} and {} has been created " +
                        "for dialog: {}.", thirdParty.getMediaAddress(), conferenceController.getMediaAddress(),
                dialogId);

        callEventsList.add(secondCallEvent);

        // mark the conference as created in cache
        changeConferenceStage();

        // Returns the per-event list, which now holds exactly two events for a standard
        // conference.
        return callEventsList;
    }

    /**
     * Same precondition as the standard variant; consultCallTarget is checked for null here but
     * not passed on, because alternative creation emits no endpoint change event.
     */
    protected Collection<PSEvent> createAlternativeConferenceConnectedEvents() {
        final FinesseParticipant conferenceController = conferenceCallParticipants.get(0);
        final FinesseParticipant consultCallTarget = conferenceCallParticipants.get(1);
        final FinesseParticipant thirdParty = conferenceCallParticipants.get(2);

        if (thirdParty != null
                && conferenceController != null
                && consultCallTarget != null) {
            return proceedWithCreatingAltConfConnectedEv(conferenceController, thirdParty);
        }

        logger.error("[ALTERNATIVE_CONFERENCE_CREATION] Failed to create connected call events for dialog: {}, " +
                "because of insufficient participants.", dialogId);
        return Collections.emptyList();
    }

    /**
     * Emits an outbound connected event for the controller and, only when the third party is
     * internal, a mirrored inbound event for that party; then marks the conference as CREATED.
     */
    protected Collection<PSEvent> proceedWithCreatingAltConfConnectedEv(
            FinesseParticipant conferenceController, FinesseParticipant thirdParty) {

        Collection<String> participantsForFirstCall = FinesseParticipantUtils.createParticipantsList(
                conferenceController, thirdParty);
        CallEvent<FinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);
        // Outbound because in an alternative conference the controller dialled the third party.
        FinesseHandlerUtils.setOutboundCallParameters(firstCallEvent, thirdParty, conferenceController,
                CallEvent.PSCallStatus.Connected, CallTag.Conference);
        FinesseHandlerUtils.setCallVariables(firstCallEvent, callVariables);
        logger.debug("[ALTERNATIVE_CONFERENCE_CREATION] Conference {} event for {} and {} has been created " +
                        "for dialog: {}.", firstCallEvent.getDirection(), conferenceController.getMediaAddress(),
                thirdParty.getMediaAddress(), dialogId
        );
        callEventsList.add(firstCallEvent);

        // An external third party has no monitored endpoint of its own, so only internal third
        // parties get the mirrored inbound event.
        if (FinesseParticipantUtils.isInternal(thirdParty)) {
            Collection<String> participantsForThirdCall = FinesseParticipantUtils.createParticipantsList(
                    conferenceController, thirdParty);
            CallEvent<FinesseCall> thirdCallEvent = new CallEvent<>(finesseCall, participantsForThirdCall);
            FinesseHandlerUtils.setInboundCallParameters(thirdCallEvent, conferenceController, thirdParty,
                    CallEvent.PSCallStatus.Connected, CallTag.Conference);
            FinesseHandlerUtils.setCallVariables(thirdCallEvent, callVariables);
            logger.debug("[ALTERNATIVE_CONFERENCE_CREATION] Conference {} event for {} and {} has been created " +
                            "for dialog: {}.", thirdCallEvent.getDirection(), conferenceController.getMediaAddress(),
                    thirdParty.getMediaAddress(), dialogId
            );
            callEventsList.add(thirdCallEvent);
        }

        // mark the conference as created in cache
        changeConferenceStage();

        return callEventsList;
    }

    /**
     * Rebuilds the whole set of conference legs for a hold or retrieve in a standard conference;
     * each leg's status comes from the monitored participant's current state, so one PUT event
     * refreshes all legs.
     */
    protected Collection<PSEvent> createHoldOrRetrieveRelatedEvInStandardConf() {
        // In a standard conference the third party is the original caller, so it is found by the
        // cached originate caller number.
        final FinesseParticipant thirdParty = FinesseParticipantUtils.findParticipantWithMediaAddress(
                participants, conferenceDetails.getOriginateCallerNumber()
        );
        // The controller is resolved through the address cached for this event rather than by role
        // fields in conferenceDetails.
        final FinesseParticipant conferenceController = FinesseParticipantUtils.fetchCachedConferenceController(
                participants, conferenceControllerAddress
        );
        final FinesseParticipant consultCallTarget = FinesseParticipantUtils.findParticipantWithMediaAddress(
                participants, conferenceDetails.getConsultCallTargetNumber()
        );

        // If any of the three can no longer be matched by address, no partial set of legs is
        // returned; the method logs at info level and returns an empty list.
        if (thirdParty != null
                && conferenceController != null
                && consultCallTarget != null) {
            // Only an internal third party gets the leg seen from its own side, with the
            // controller as caller and the third party as monitored party.
            if (FinesseParticipantUtils.isInternal(thirdParty)) {
                CallEvent<FinesseCall> callEvent = prepareConferenceCallEvent(conferenceController, thirdParty,
                        CallEvent.PSCallDirection.Outbound);
                logger.debug("[HOLD/RETRIEVE_STANDARD_CONFERENCE] Conference {} event for {} and {} has been created " +
                                "for dialog: {}.", callEvent.getDirection(), conferenceController.getMediaAddress(),
                        thirdParty.getMediaAddress(), dialogId);
                callEventsList.add(callEvent);
            }

            // Leg seen from the controller: the third party as caller, inbound, Held if the
            // controller is on hold and otherwise Connected.
            CallEvent<FinesseCall> firstCallEvent = prepareConferenceCallEvent(thirdParty, conferenceController,
                    CallEvent.PSCallDirection.Inbound);
            logger.debug("[HOLD/RETRIEVE_STANDARD_CONFERENCE] Conference {} event for {} and {} has been created " +
                            "for dialog: {}.", firstCallEvent.getDirection(), thirdParty.getMediaAddress(),
                    conferenceController.getMediaAddress(), dialogId);
            callEventsList.add(firstCallEvent);

            // The consult call target also gets an inbound leg from the third party, with its
            // status taken from the consult target's own state.
            CallEvent<FinesseCall> secondCallEvent = prepareConferenceCallEvent(thirdParty, consultCallTarget,
                    CallEvent.PSCallDirection.Inbound);
            logger.debug("[HOLD/RETRIEVE_STANDARD_CONFERENCE] Conference {} event for {} and {} has been created " +
                            "for dialog: {}.", secondCallEvent.getDirection(), thirdParty.getMediaAddress(),
                    consultCallTarget.getMediaAddress(), dialogId);
            callEventsList.add(secondCallEvent);

            return callEventsList;
        }

        logger.info("[HOLD/RETRIEVE_STANDARD_CONFERENCE] Failed to create held call events for dialog: {}, " +
                "because of insufficient participants.", dialogId);
        return Collections.emptyList();
    }

    /**
     * Alternative counterpart of the standard hold/retrieve builder; the directions are reversed
     * because here the controller placed the original call to the third party.
     */
    protected Collection<PSEvent> createHoldOrRetrieveRelatedEvInAltConf() {
        // The third party is found by the originate called number, since the controller was the
        // original caller.
        final FinesseParticipant thirdParty = FinesseParticipantUtils.findParticipantWithMediaAddress(
                participants, conferenceDetails.getOriginateCalledNumber()
        );
        final FinesseParticipant conferenceController = FinesseParticipantUtils.fetchCachedConferenceController(
                participants, conferenceControllerAddress
        );
        final FinesseParticipant consultCallTarget = FinesseParticipantUtils.findParticipantWithMediaAddress(
                participants, conferenceDetails.getConsultCallTargetNumber()
        );

        if (thirdParty != null
                && conferenceController != null
                && consultCallTarget != null) {
            // Inbound from the internal third party's side, because the controller called it.
            if (FinesseParticipantUtils.isInternal(thirdParty)) {
                CallEvent<FinesseCall> callEvent = prepareConferenceCallEvent(conferenceController, thirdParty,
                        CallEvent.PSCallDirection.Inbound);
                logger.debug("[HOLD/RETRIEVE_ALTERNATIVE_CONFERENCE] Conference {} event for {} and {} has been created " +
                                "for dialog: {}.", callEvent.getDirection(), conferenceController.getMediaAddress(),
                        thirdParty.getMediaAddress(), dialogId);
                callEventsList.add(callEvent);
            }

            // Outbound leg for the controller towards the third party; its status follows the
            // controller's state.
            CallEvent<FinesseCall> firstCallEvent = prepareConferenceCallEvent(thirdParty, conferenceController,
                    CallEvent.PSCallDirection.Outbound);
            logger.debug("[HOLD/RETRIEVE_ALTERNATIVE_CONFERENCE] Conference {} event for {} and {} has been created "
                            + "for dialog: {}. Call event status: {}.", firstCallEvent.getDirection(),
                    thirdParty.getMediaAddress(), conferenceController.getMediaAddress(), dialogId,
                    firstCallEvent.getStatus());
            callEventsList.add(firstCallEvent);

            // Outbound leg for the controller towards the consult target, with the consult target
            // as caller argument and the controller as monitored party.
            CallEvent<FinesseCall> secondCallEvent = prepareConferenceCallEvent(consultCallTarget, conferenceController,
                    CallEvent.PSCallDirection.Outbound);
            logger.debug("[HOLD/RETRIEVE_ALTERNATIVE_CONFERENCE] Conference {} event for {} and {} has been created "
                            + "for dialog: {}. Call event status: {}.", secondCallEvent.getDirection(),
                    consultCallTarget.getMediaAddress(), conferenceController.getMediaAddress(), dialogId,
                    secondCallEvent.getStatus());
            callEventsList.add(secondCallEvent);

            // The consult target's own leg is inbound from the controller, mirroring the consult
            // call it received; four events in total when the third party is internal.
            CallEvent<FinesseCall> thirdCallEvent = prepareConferenceCallEvent(conferenceController,
                    consultCallTarget, CallEvent.PSCallDirection.Inbound);
            logger.debug("[HOLD/RETRIEVE_ALTERNATIVE_CONFERENCE] Conference {} event for {} and {} has been created "
                            + "for dialog: {}. Call event status: {}.", thirdCallEvent.getDirection(),
                    conferenceController.getMediaAddress(), consultCallTarget.getMediaAddress(), dialogId,
                    thirdCallEvent.getStatus());
            callEventsList.add(thirdCallEvent);

            return callEventsList;
        }

        logger.info("[HOLD/RETRIEVE_ALTERNATIVE_CONFERENCE] Failed to create held call events for dialog: {}, " +
                "because of insufficient participants.", dialogId);
        return Collections.emptyList();
    }

    /**
     * Handles hold or retrieve once only two parties remain after a conference; one event is
     * produced for each internal participant, so zero, one or two events are returned.
     */
    protected Collection<PSEvent> createHoldOrRetrieveRelatedEvAfterConf(FinesseCallEvent finesseCallEvent) {
        // Participants in any other state are not eligible to be reported here.
        List<FinesseParticipant.State> acceptedParticipantStatuses = Arrays.asList(FinesseParticipant.State.ACTIVE,
                FinesseParticipant.State.HELD);
        final FinesseParticipant firstParticipant = FinesseParticipantUtils.findParticipantInOneOfStatuses(
                participants, acceptedParticipantStatuses
        );
        // The second lookup passes an extra argument of 1 to supply secondParticipant; both must
        // be found or nothing is emitted.
        final FinesseParticipant secondParticipant = FinesseParticipantUtils.findParticipantInOneOfStatuses(
                participants, acceptedParticipantStatuses, 1
        );

        if (firstParticipant != null && secondParticipant != null) {
            // Each internal participant gets its own event, with its status parsed from that
            // participant's state and the other participant as the far end.
            if (FinesseParticipantUtils.isInternal(firstParticipant)) {
                CallEvent<FinesseCall> callEvent = createCallEventForInternalParticipant(finesseCallEvent,
                        firstParticipant, secondParticipant, FinesseParticipantUtils.parseParticipantStatus(firstParticipant));
                logger.debug("[HOLD/RETRIEVE_AFTER_CONFERENCE] {} {} event for {} and {} has been created " +
                                "for dialog: {}.", callEvent.getStatus(), callEvent.getDirection(),
                        firstParticipant.getMediaAddress(), secondParticipant.getMediaAddress(), dialogId);
                callEventsList.add(callEvent);
            }
            if (FinesseParticipantUtils.isInternal(secondParticipant)) {
                CallEvent<FinesseCall> callEvent = createCallEventForInternalParticipant(finesseCallEvent,
                        secondParticipant, firstParticipant, FinesseParticipantUtils.parseParticipantStatus(secondParticipant));
                logger.debug("[HOLD/RETRIEVE_AFTER_CONFERENCE] {} {} event for {} and {} has been created " +
                                "for dialog: {}.", callEvent.getStatus(), callEvent.getDirection(),
                        secondParticipant.getMediaAddress(), firstParticipant.getMediaAddress(), dialogId);
                callEventsList.add(callEvent);
            }

            // May return an empty callEventsList when neither participant is internal, which
            // differs from the failure path only in being the mutable per-event list.
            return callEventsList;
        }

        logger.info("[HOLD/RETRIEVE_AFTER_CONFERENCE] Failed to create call events for dialog: {}, " +
                "because of insufficient participants.", dialogId);
        return Collections.emptyList();

    }

    /**
     * The status comes from the monitored participant: for example, if the monitored party is HELD
     * the event is Held, and if it is ACTIVE (or any other state) it is Connected.
     */
    private CallEvent<FinesseCall> prepareConferenceCallEvent(FinesseParticipant caller,
                                                              FinesseParticipant monitored,
                                                              CallEvent.PSCallDirection direction) {
        CallEvent.PSCallStatus callStatus;
        if (monitored.getState().equals(FinesseParticipant.State.HELD)) {
            callStatus = CallEvent.PSCallStatus.Held;
        } else {
            callStatus = CallEvent.PSCallStatus.Connected;
        }

        // The list puts the monitored participant before the caller, whichever direction is
        // chosen.
        Collection<String> participantsForCall = FinesseParticipantUtils.createParticipantsList(monitored, caller);
        CallEvent<FinesseCall> callEvent = new CallEvent<>(finesseCall, participantsForCall);

        // Every leg built here carries the Conference tag; only the direction decides which
        // parameter setter is used.
        if (direction.equals(CallEvent.PSCallDirection.Inbound)) {
            FinesseHandlerUtils.setInboundCallParameters(callEvent, caller, monitored, callStatus, CallTag.Conference);
        } else {
            FinesseHandlerUtils.setOutboundCallParameters(callEvent, caller, monitored, callStatus, CallTag.Conference);
        }

        FinesseHandlerUtils.setCallVariables(callEvent, callVariables);
        return callEvent;
    }

    /**
     * Builds a post-conference event without the Conference tag; the caller supplies the status,
     * already parsed from the internal participant.
     */
    private CallEvent<FinesseCall> createCallEventForInternalParticipant(FinesseCallEvent finesseCallEvent,
                                                                         FinesseParticipant internal,
                                                                         FinesseParticipant secondParticipant,
                                                                         CallEvent.PSCallStatus callStatus) {
        Collection<String> participantsForCall = FinesseParticipantUtils.createParticipantsList(internal, secondParticipant);
        CallEvent<FinesseCall> callEvent = new CallEvent<>(finesseCall, participantsForCall);

        // Outbound when the internal participant is the event's fromAddress, for example the party
        // who placed the original call; otherwise inbound.
        if (FinesseParticipantUtils.isParticipantAsFromAddress(finesseCallEvent, internal)) {
            FinesseHandlerUtils.setOutboundCallParameters(callEvent, secondParticipant, internal, callStatus);
        } else {
            FinesseHandlerUtils.setInboundCallParameters(callEvent, secondParticipant, internal, callStatus);
        }

        FinesseHandlerUtils.setCallVariables(callEvent, callVariables);
        return callEvent;
    }

    /**
     * Replaces the cached entry with a fresh details object that keeps the three numbers and sets
     * the stage to CREATED; the conferenceStage field keeps its old value until the next event is
     * prepared.
     */
    protected void changeConferenceStage() {
        String originateCallerNumber = conferenceDetails.getOriginateCallerNumber();
        String originateCalledNumber = conferenceDetails.getOriginateCalledNumber();
        String consultCallTargetNumber = conferenceDetails.getConsultCallTargetNumber();
        String conferenceStage = conferenceDetails.getConferenceStage().getName();
        // Requires conferenceDetails to be non-null and its stage to have a name; an empty name
        // leaves the cache unchanged, and the caller still returns its events.
        if (StringUtils.isEmpty(conferenceStage)) {
            logger.debug("Cannot retrieve information about stage of conference controlled by: {}. " +
                    "Cannot proceed with changing conference stage for dialog: {}.", conferenceControllerAddress, dialogId);
            return;
        }

        logger.debug("In conference controlled by: {} (dialog ID: {}) stage value is: {}.",
                conferenceControllerAddress, dialogId, conferenceStage);

        // A new object is built instead of changing the cached one, and the field is also replaced
        // so the rest of this event sees the CREATED stage.
        conferenceDetails = new FinesseConferenceDetails.FinesseConferenceDetailsBuilder()
                .buildOriginateCallerNumber(originateCallerNumber)
                .buildOriginateCalledNumber(originateCalledNumber)
                .buildConsultCallTargetNumber(consultCallTargetNumber)
                .buildConferenceStage(FinesseConferenceStage.CREATED)
                .build();
        logger.debug("Conference details object of conference controlled by: {} (dialog ID: {}) has been overwritten" +
                        " using following data: originate caller number: {}, originate called number: {}, " +
                        "consult call target number: {}, conference stage: {}.", conferenceControllerAddress,
                dialogId, originateCallerNumber, originateCalledNumber, consultCallTargetNumber,
                FinesseConferenceStage.CREATED.getName());

        // Keyed by the controller address found for this event, which replaces whatever entry was
        // under that key.
        conferenceData.put(conferenceControllerAddress, conferenceDetails);

        logger.debug("Changed information about conference controlled by: {} (dialog ID: {}) - stage has been changed " +
                "to: {}.", conferenceControllerAddress, dialogId, FinesseConferenceStage.CREATED.getName());
    }

    protected boolean shouldCreateHoldOrRetrieveRelatedEvInConf(FinesseCallEvent finesseCallEvent) {
        // Order matters: conferenceDetails is checked before any later use of it, and the
        // participant count and REST method are checked before the per-participant state test.
        boolean shouldCreateHoldOrRetrieveRelatedEvInConf =
                conferenceDetails != null
                        && StringUtils.isNotEmpty(conferenceControllerAddress)
                        && conferenceStage.equals(FinesseConferenceStage.CREATED)
                        && participants.size() == 3
                        && shouldCreateHoldOrRetrieveRelatedEv(finesseCallEvent);

        logger.debug("Checking if hold or retrieve related events should be created for dialog: {} - {}.",
                dialogId, shouldCreateHoldOrRetrieveRelatedEvInConf);
        return shouldCreateHoldOrRetrieveRelatedEvInConf;
    }

    private boolean shouldCreateHoldOrRetrieveRelatedEvAfterConf(FinesseCallEvent finesseCallEvent) {
        // Exactly two remaining participants plus a PUT with all participants ACTIVE or HELD; this
        // branch needs no cached conference details.
        boolean shouldCreateHoldOrRetrieveRelatedEvAfterConf =
                participants.size() == 2
                        && shouldCreateHoldOrRetrieveRelatedEv(finesseCallEvent);

        logger.debug("Checking if after conference hold or retrieve related events should be created" +
                " for dialog: {} - {}.", dialogId, shouldCreateHoldOrRetrieveRelatedEvAfterConf);
        return shouldCreateHoldOrRetrieveRelatedEvAfterConf;
    }

    private boolean shouldCreateHoldOrRetrieveRelatedEv(FinesseCallEvent finesseCallEvent) {
        // A PUT event whose participants are all ACTIVE or HELD is treated as a hold or retrieve
        // change, not as a join or drop.
        return FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.PUT)
                && FinesseParticipantUtils.areAllParticipantsInActiveOrHeldState(finesseCallEvent);
    }

    protected boolean shouldCreateHoldOrRetrieveRelatedEvInStandardConf(FinesseCallEvent finesseCallEvent) {
        // Assumes conferenceDetails is non-null, which the outer in-conference check ensures
        // before this is called.
        String calledNumber = conferenceDetails.getOriginateCalledNumber();
        // Standard: someone other than the controller sent the event, and the controller was the
        // originally called number.
        boolean shouldCreateHoldOrRetrieveRelatedEvInStandardConf =
                !finesseCallEvent.getFromAddress().equals(conferenceControllerAddress)
                        && calledNumber.equals(conferenceControllerAddress);

        logger.debug("Checking if hold or retrieve related events in standard conference should be created " +
                "for dialog: {} - {}.", dialogId, shouldCreateHoldOrRetrieveRelatedEvInStandardConf);
        return shouldCreateHoldOrRetrieveRelatedEvInStandardConf;
    }

    protected boolean shouldCreateHoldOrRetrieveRelatedEvInAltConf(FinesseCallEvent finesseCallEvent) {
        String fromAddressNumber = conferenceDetails.getOriginateCallerNumber();
        // Alternative: the controller sent the event, the event's DNIS is not the controller, and
        // the controller was the original caller.
        boolean shouldCreateHoldOrRetrieveRelatedEvInAltConf =
                finesseCallEvent.getFromAddress().equals(conferenceControllerAddress)
                        && !finesseCallEvent.getMediaProperties().getDNIS().equals(conferenceControllerAddress)
                        && fromAddressNumber.equals(conferenceControllerAddress);

        logger.debug("Checking if hold or retrieve related events in alternative conference should be created" +
                " for dialog: {} - {}.", dialogId, shouldCreateHoldOrRetrieveRelatedEvInAltConf);
        return shouldCreateHoldOrRetrieveRelatedEvInAltConf;
    }

    protected boolean shouldCreateConfConnectedEvBasedOnDialogApi(FinesseCallEvent finesseCallEvent) {
        // These are the event's own participants, that is, the child consult call's two parties
        // rather than the conference's three.
        Collection<FinesseParticipant> participants = finesseCallEvent.getParticipants();

        // The consult call ends when the conference is formed, so creation is recognised as a
        // DELETE of a dropped two-party call while the cache still says NOT_CREATED.
        boolean shouldCreateConfConnectedEvBasedOnDialogApi =
                participants.size() == 2
                        && FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.DELETE)
                        && FinesseHandlerUtils.isEventWithCallState(finesseCallEvent, FinesseCallEvent.CallState.DROPPED)
                        && FinesseParticipantUtils.areAllParticipantsInGivenState(finesseCallEvent,
                        FinesseParticipant.State.DROPPED)
                        && conferenceDetails != null
                        && conferenceStage.equals(FinesseConferenceStage.NOT_CREATED);

        logger.debug("Checking if conference events based on Dialog API should be created for dialog: {} - {}.",
                dialogId, shouldCreateConfConnectedEvBasedOnDialogApi);
        return shouldCreateConfConnectedEvBasedOnDialogApi;
    }

    protected boolean shouldCreateStandardConfConnectedEvBasedOnDialogApi(FinesseCallEvent finesseCallEvent)
            throws ParserConfigurationException, IOException, SAXException {
        // The cheap checks on the event itself run before any REST call, so events that cannot be
        // a creation never reach the Dialog API.
        if (!shouldCreateConfConnectedEvBasedOnDialogApi(finesseCallEvent)) {
            logger.debug("Processed event's properties do not meet required conditions, cannot proceed with creating" +
                            " standard conference events based on Dialog API for dialog: {} - " +
                            "returning false.", dialogId);
            return false;
        }

        // Stored in the field because createStandardConferenceConnectedEvents reads the same list
        // afterwards.
        conferenceCallParticipants = findConferenceCallParticipantsBasedOnDialogApi(finesseCallEvent);
        // Also covers the null returned when the Dialog API lookup fails.
        if (CollectionUtils.isEmpty(conferenceCallParticipants)) {
            logger.debug("There are no conference call participants, cannot proceed with creating standard " +
                            "conference events based on Dialog API for dialog: {} - returning false.", dialogId);
            return false;
        }
        final FinesseParticipant conferenceController = conferenceCallParticipants.get(0);
        final FinesseParticipant consultCallTarget = conferenceCallParticipants.get(1);
        final FinesseParticipant thirdParty = conferenceCallParticipants.get(2);

        // The controller must be internal, and the three roles must agree with the cache or the
        // Dialog API for a STANDARD conference.
        boolean shouldCreateStandardConfConnectedEvBasedOnDialogApi =
                conferenceController != null
                        && consultCallTarget != null
                        && thirdParty != null
                        && areFetchedConfPartsMatchedCorrectly(finesseCallEvent, ConferenceType.STANDARD)
                        && FinesseParticipantUtils.isInternal(conferenceController);

        logger.debug("Checking if standard conference events based on Dialog API should be created for dialog: {} - {}.",
                dialogId, shouldCreateStandardConfConnectedEvBasedOnDialogApi);
        return shouldCreateStandardConfConnectedEvBasedOnDialogApi;
    }

    protected boolean shouldCreateAltConfConnectedEvBasedOnDialogApi(FinesseCallEvent finesseCallEvent)
            throws ParserConfigurationException, IOException, SAXException {
        if (!shouldCreateConfConnectedEvBasedOnDialogApi(finesseCallEvent)) {
            logger.debug("Processed event's properties do not meet required conditions, cannot proceed with creating" +
                            " alternative conference events based on Dialog API for dialog: {} - " +
                            "returning false.", dialogId);
            return false;
        }

        // Fetched again rather than reused, since the standard check may have stopped before its
        // own lookup or the list may not match this conference type.
        conferenceCallParticipants = findConferenceCallParticipantsBasedOnDialogApi(finesseCallEvent);
        if (CollectionUtils.isEmpty(conferenceCallParticipants)) {
            logger.debug("There are no child call participants, cannot proceed with creating alternative " +
                            "conference events based on Dialog API for dialog: {} - returning false.", dialogId);
            return false;
        }
        FinesseParticipant conferenceController = conferenceCallParticipants.get(0);
        FinesseParticipant consultCallTarget = conferenceCallParticipants.get(1);
        FinesseParticipant thirdParty = conferenceCallParticipants.get(2);

        // Same conditions as the standard check, but matched against the ALTERNATIVE role layout.
        boolean shouldCreateAltConfConnectedEvBasedOnDialogApi =
                conferenceController != null
                        && consultCallTarget != null
                        && thirdParty != null
                        && areFetchedConfPartsMatchedCorrectly(finesseCallEvent, ConferenceType.ALTERNATIVE)
                        && FinesseParticipantUtils.isInternal(conferenceController);

        logger.debug("Checking if alternative conference events based on Dialog API should be created" +
                " for dialog: {} - {}.", dialogId, shouldCreateAltConfConnectedEvBasedOnDialogApi);
        return shouldCreateAltConfConnectedEvBasedOnDialogApi;
    }

    /**
     * Picks the source of truth for the role check: cached conference details when present,
     * otherwise the parent dialog's properties from the Dialog API.
     */
    protected boolean areFetchedConfPartsMatchedCorrectly(FinesseCallEvent finesseCallEvent,
                                                          ConferenceType conferenceType)
            throws ParserConfigurationException, IOException, SAXException {
        // Only null is caught here; a non-null list is assumed to hold three entries, as
        // findConferenceCallParticipantsBasedOnDialogApi builds it.
        if (conferenceCallParticipants == null) {
            logger.debug("Cannot proceed with checking if conference participants have been matched correctly for" +
                    " dialog: {} if conference call participants list is empty. Returning false.", dialogId);
            return false;
        }

        final FinesseParticipant conferenceController = conferenceCallParticipants.get(0);
        final FinesseParticipant consultCallTarget = conferenceCallParticipants.get(1);
        final FinesseParticipant thirdParty = conferenceCallParticipants.get(2);

        if (conferenceController != null
                && consultCallTarget != null
                && thirdParty != null) {

            boolean areFetchedConfPartsMatchedCorrectly;
            // With a cache entry no further REST call is needed; without one, the parent dialog is
            // fetched to decide the roles.
            if (conferenceDetails != null) {
                areFetchedConfPartsMatchedCorrectly = areConfPartsConsistentWithConfDetailsData(conferenceType);

            } else {
                // conference details cache has not been found
                areFetchedConfPartsMatchedCorrectly = areConfPartsConsistentWithDialogApiData(finesseCallEvent,
                        conferenceType);
            }

            logger.debug("Checking if conference participants have been matched correctly for dialog: {} - {}.",
                    dialogId, areFetchedConfPartsMatchedCorrectly);
            return areFetchedConfPartsMatchedCorrectly;
        }

        logger.debug("Cannot proceed with checking if conference participants have been matched correctly for dialog: {}" +
                " if at least one of conference call participants is not present. Returning false.", dialogId);
        return false;
    }

    /**
     * Checks the fetched roles against the parent dialog's from, to and DNIS numbers; the consult
     * call target is not checked because the parent dialog does not involve it.
     */
    protected boolean areConfPartsConsistentWithDialogApiData(FinesseCallEvent finesseCallEvent,
                                                            ConferenceType conferenceType)
            throws ParserConfigurationException, IOException, SAXException {
        logger.debug("Conference details cache and conference call participants list have not been found - " +
                        "proceeding with checking participant assignment using data from Dialog API.");
        // Repeats the parent dialog id lookup over REST, then fetches that dialog's properties.
        FinesseDialogProperties confDialogProperties = findConferenceDialogPropertiesBasedOnDialogApi(finesseCallEvent);
        if (confDialogProperties == null) {
            logger.debug("Cannot find conference dialog properties using Dialog API - cannot proceed" +
                    " with checking participant assignment using data from Dialog API for dialog: {}. Returning false.",
                    dialogId);
            return false;
        }
        final FinesseParticipant conferenceController = conferenceCallParticipants.get(0);
        final FinesseParticipant thirdParty = conferenceCallParticipants.get(2);

        boolean areConfPartsConsistentWithDialogApiData;
        // STANDARD: the parent dialog came from the third party to the controller. For example,
        // from 5551234 to 1001 matches third party 5551234 and controller 1001.
        if (conferenceType.equals(ConferenceType.STANDARD)) {
            // DNIS is compared with StringUtils.equals because areConfDialogPropertiesValid allows
            // it to be empty or null, while from and to are known to be non-empty.
            areConfPartsConsistentWithDialogApiData =
                    confDialogProperties.getFromAddressNumber().equals(thirdParty.getMediaAddress())
                            && (confDialogProperties.getToAddressNumber().equals(conferenceController.getMediaAddress())
                            || StringUtils.equals(confDialogProperties.getDnisNumber(), conferenceController.getMediaAddress()));
        } else {
            // ALTERNATIVE
            areConfPartsConsistentWithDialogApiData =
                    confDialogProperties.getFromAddressNumber().equals(conferenceController.getMediaAddress())
                            && (confDialogProperties.getToAddressNumber().equals(thirdParty.getMediaAddress())
                            || StringUtils.equals(confDialogProperties.getDnisNumber(), thirdParty.getMediaAddress()));
        }

        logger.debug("Checking if conference participants have been assigned correctly using data from Dialog API and" +
                        " conference call participants for dialog: {} - {}.", dialogId,
                areConfPartsConsistentWithDialogApiData);
        return areConfPartsConsistentWithDialogApiData;

    }

    /**
     * All three numbers must match the cached entry. For example, a cached caller 5551234, called
     * 1001 and consult target 1002 fit STANDARD with controller 1001, target 1002 and third party
     * 5551234.
     */
    protected boolean areConfPartsConsistentWithConfDetailsData(ConferenceType conferenceType) {
        logger.debug("Conference details cache and conference call participants list have been found" +
                " - proceeding with checking participant assignment using these objects.");
        final FinesseParticipant conferenceController = conferenceCallParticipants.get(0);
        final FinesseParticipant consultCallTarget = conferenceCallParticipants.get(1);
        final FinesseParticipant thirdParty = conferenceCallParticipants.get(2);

        boolean areConfPartsConsistentWithConfDetailsData;
        // ALTERNATIVE swaps caller and called: the controller is the original caller and the third
        // party the called number, while the consult target must match in both types.
        if (conferenceType.equals(ConferenceType.STANDARD)) {
            areConfPartsConsistentWithConfDetailsData =
                    conferenceDetails.getOriginateCallerNumber().equals(thirdParty.getMediaAddress())
                            && conferenceDetails.getOriginateCalledNumber().equals(conferenceController.getMediaAddress())
                            && conferenceDetails.getConsultCallTargetNumber().equals(consultCallTarget.getMediaAddress());
        } else {
            // ALTERNATIVE
            areConfPartsConsistentWithConfDetailsData =
                    conferenceDetails.getOriginateCallerNumber().equals(conferenceController.getMediaAddress())
                            && conferenceDetails.getOriginateCalledNumber().equals(thirdParty.getMediaAddress())
                            && conferenceDetails.getConsultCallTargetNumber().equals(consultCallTarget.getMediaAddress());
        }

        logger.debug("Checking if conference participants have been assigned correctly using conference details cache and" +
                " conference call participants for dialog: {} - {}.", dialogId, areConfPartsConsistentWithConfDetailsData);
        return areConfPartsConsistentWithConfDetailsData;
    }

    /**
     * Returns null, not throws, when the properties are missing or incomplete; REST and XML
     * parsing failures still propagate as the declared exceptions.
     */
    protected FinesseDialogProperties findConferenceDialogPropertiesBasedOnDialogApi(
            FinesseCallEvent finesseCallEvent) throws ParserConfigurationException, IOException, SAXException {
        logger.debug("Trying to determine conference call details using Dialog API for dialog: {}.", dialogId);
        // The properties come from the parent call, which is the conference, not from the child
        // consult dialog that raised the event.
        String parentCallDialogId = retrieveParentCallDialogId(finesseCallEvent);
        RestClient restClient = restClientProvider.getRestClient(currentHost, adminUser, proxyData);
        FinesseDialogProperties confDialogProps = restClient.getDialogProperties(adminUser, parentCallDialogId);

        if (confDialogProps == null) {
            logger.debug("FinesseDialogProperties object is null, cannot proceed with determining conference call" +
                    " details using Dialog API for dialog: {}.", dialogId);
            return null;
        }

        // Incomplete properties are rejected before any caller compares their from or to numbers.
        if (!areConfDialogPropertiesValid(confDialogProps)) {
            logger.debug("Cannot proceed with determining conference call details using Dialog API for dialog: {}," +
                    " if any value other than dnisNumber is not present. Returning empty list.", dialogId);
            return null;
        }

        logger.debug("Returning list of conference call details: [dialogId: {}, secondaryDialogId: {}, fromAddress: {}," +
                        " toAddress: {}, DNIS: {}, dialedNumber: {}, callState: {} and callType: {}.",
                confDialogProps.getDialogId(), confDialogProps.getSecondaryDialogId(), confDialogProps.getFromAddressNumber(),
                confDialogProps.getToAddressNumber(), confDialogProps.getDnisNumber(), confDialogProps.getDialedNumber(),
                confDialogProps.getCallState(), confDialogProps.getCallType());
        return confDialogProps;
    }

    private boolean areConfDialogPropertiesValid(FinesseDialogProperties confDialogProps) {
        // From and to numbers must be present because they are compared with equals later; DNIS is
        // not required, and UNKNOWN call state or call type counts as invalid.
        return !(StringUtils.isEmpty(confDialogProps.getDialogId())
                || StringUtils.isEmpty(confDialogProps.getSecondaryDialogId())
                || StringUtils.isEmpty(confDialogProps.getFromAddressNumber())
                || StringUtils.isEmpty(confDialogProps.getToAddressNumber())
                || StringUtils.isEmpty(confDialogProps.getDialogId())
                || confDialogProps.getCallState().equals(FinesseCallEvent.CallState.UNKNOWN)
                || confDialogProps.getCallType().equals(FinesseMediaProperties.CallType.UNKNOWN));
    }

    /**
     * Resolves the three conference roles: the controller is the child call's fromAddress, the
     * consult target is its toAddress or, for a queued consult, its other participant, and the
     * third party is the remaining parent call participant.
     */
    protected List<FinesseParticipant> findConferenceCallParticipantsBasedOnDialogApi(
            FinesseCallEvent finesseCallEvent) throws ParserConfigurationException, IOException, SAXException {
        logger.debug("Trying to determine conference call participants using Dialog API for dialog: {}.", dialogId);
        // The parent dialog is the conference call; its participants, not the child call's, give
        // the third party.
        String parentCallDialogId = retrieveParentCallDialogId(finesseCallEvent);
        RestClient restClient = restClientProvider.getRestClient(currentHost, adminUser, proxyData);
        Collection<FinesseParticipant> conferenceCallPartsFromDialogApi =
                restClient.getParticipantsBasedOnDialogApi(adminUser, parentCallDialogId);

        // Anything other than exactly three parent call participants means the conference has not
        // formed as expected, so null is returned.
        if (conferenceCallPartsFromDialogApi.size() != 3) {
            logger.debug("There should be three participants in conference call. Cannot proceed with determining conference call"
                    + " participants using Dialog API for dialog: {}.", dialogId);
            return null;
        }

        // The party who placed the consult call is taken as the conference controller.
        String conferenceControllerAddress = finesseCallEvent.getFromAddress();
        boolean isConferenceControllerPresentInChildCall = finesseCallEvent.getParticipants().stream()
                .map(FinesseParticipant::getMediaAddress)
                .anyMatch(a -> a.equals(conferenceControllerAddress));
        if (!isConferenceControllerPresentInChildCall) {
            logger.debug("Conference controller address is not present in child call. Cannot proceed with determining"
                    + " conference call participants using Dialog API for dialog: {}.", dialogId);
            return null;
        }

        // A queued consult was addressed to a route point, so the real target is the child call
        // participant who is not the controller. For example, a toAddress matching the regex with
        // child participants 1001 and 1002 and controller 1001 gives 1002.
        String childCallToAddressProperty = finesseCallEvent.getToAddress();
        String consultCallTargetAddress;
        if (Pattern.matches(queueCtiRoutePointRegex, childCallToAddressProperty)) {
            logger.debug("Consult call is queued call - consult call target address is not same as " +
                            "toAddress property value ({}) for dialog: {}.", childCallToAddressProperty, dialogId);
            childCallToAddressProperty = finesseCallEvent.getParticipants().stream()
                    .map(FinesseParticipant::getMediaAddress)
                    .filter(a -> !a.equals(conferenceControllerAddress))
                    .findFirst()
                    .orElse("");
            logger.debug("New value for consult call target address for dialog: {} is: {}.", dialogId,
                    childCallToAddressProperty);
        }
        // An empty string from the fallback never matches a media address, so the presence check
        // below then returns null.
        consultCallTargetAddress = childCallToAddressProperty;

        // The target must be a child call participant, which rejects a toAddress that was never a
        // real party.
        boolean isConsultCallTargetPresentInChildCall = finesseCallEvent.getParticipants().stream()
                .map(FinesseParticipant::getMediaAddress)
                .anyMatch(a -> a.equals(consultCallTargetAddress));
        if (!isConsultCallTargetPresentInChildCall) {
            logger.debug("Consult call target address is not present in child call. Cannot proceed with determining" +
                    " conference call participants using Dialog API for dialog: {}.", dialogId);
            return null;
        }

        // Both known roles must also appear among the parent call's participants, tying the child
        // consult call to this conference.
        boolean isConferenceControllerPresentInConferenceCall = conferenceCallPartsFromDialogApi.stream()
                .map(FinesseParticipant::getMediaAddress)
                .anyMatch(a -> a.equals(conferenceControllerAddress));
        if (!isConferenceControllerPresentInConferenceCall) {
            logger.debug("Conference controller address is not present in conference call. Cannot proceed with determining" +
                    " conference call participants using Dialog API for dialog: {}.", dialogId);
            return null;
        }

        boolean isConsultCallTargetPresentInConferenceCall = conferenceCallPartsFromDialogApi.stream()
                .map(FinesseParticipant::getMediaAddress)
                .anyMatch(a -> a.equals(consultCallTargetAddress));
        if (!isConsultCallTargetPresentInConferenceCall) {
            logger.debug("Consult call target address is not present in conference call. Cannot proceed with determining" +
                    " conference call participants using Dialog API for dialog: {}.", dialogId);
            return null;
        }

        // At least one parent participant must be neither the controller nor the consult target to
        // act as the third party.
        boolean isThirdPartyPresentInConferenceCall = conferenceCallPartsFromDialogApi.stream()
                .map(FinesseParticipant::getMediaAddress)
                .anyMatch(a -> (!a.equals(conferenceControllerAddress) && !a.equals(consultCallTargetAddress)));
        if (!isThirdPartyPresentInConferenceCall) {
            logger.debug("Third party address is not present in conference call. Cannot proceed with determining" +
                    " conference call participants using Dialog API for dialog: {}.", dialogId);
            return null;
        }

        // Each role is taken as the first parent participant with the matching address; if several
        // participants share an address, only the first is used.
        FinesseParticipant conferenceController = conferenceCallPartsFromDialogApi.stream()
                .filter(p -> p.getMediaAddress().equals(conferenceControllerAddress))
                .findFirst()
                .orElse(null);
        FinesseParticipant consultCallTarget = conferenceCallPartsFromDialogApi.stream()
                .filter(p -> p.getMediaAddress().equals(consultCallTargetAddress))
                .findFirst()
                .orElse(null);
        // The third party is the first parent participant whose address differs from both known
        // roles.
        FinesseParticipant thirdParty = conferenceCallPartsFromDialogApi.stream()
                .filter(p -> (!p.getMediaAddress().equals(conferenceControllerAddress) && !p.getMediaAddress().equals(consultCallTargetAddress)))
                .findFirst()
                .orElse(null);

        if (conferenceController != null && consultCallTarget != null && thirdParty != null) {

            // The order is fixed, and every reader uses index 0 for the controller, 1 for the
            // consult target and 2 for the third party.
            List<FinesseParticipant> conferenceCallParticipants = new ArrayList<>();
            conferenceCallParticipants.add(conferenceController);
            conferenceCallParticipants.add(consultCallTarget);
            conferenceCallParticipants.add(thirdParty);

            logger.debug("Returning list of conference call participants for dialog: {} - conference controller: [media address: {}]," +
                            " consult call target: [media address: {}] and third party: [media address: {}]",
                    dialogId, conferenceController.getMediaAddress(), consultCallTarget.getMediaAddress(),
                    thirdParty.getMediaAddress());
            return conferenceCallParticipants;
        }

        logger.debug("Cannot proceed with determining conference call participants using Dialog API for dialog: {}," +
                " if at least one of participants is null.", dialogId);
        return null;
    }

    /**
     * Derives the parent dialog id from the child call event; each precondition that fails yields
     * null instead of an exception.
     */
    protected String retrieveParentCallDialogId(FinesseCallEvent finesseCallEvent) throws ParserConfigurationException,
            IOException, SAXException {

        // A consult child call has exactly two parties; any other count is not treated as a
        // consult.
        if (finesseCallEvent.getParticipants().size() != 2) {
            logger.debug("There should be two participants in child call. Cannot proceed with retrieving parent call" +
                    " dialog ID for dialog: {}.", dialogId);
            return null;
        }

        String childCallDialogId = finesseCallEvent.getId();
        if (StringUtils.isEmpty(childCallDialogId)) {
            logger.debug("Child call dialog ID property is empty. Cannot proceed with retrieving parent call" +
                    " dialog ID for dialog: {}.", dialogId);
            return null;
        }

        String sourceProperty = finesseCallEvent.getSource();
        if (StringUtils.isEmpty(sourceProperty)) {
            logger.debug("Source property is empty. Cannot proceed with retrieving parent call dialog ID for dialog: {}.",
                    dialogId);
            return null;
        }

        // Takes the text between the last "User/" and the last slash. For example, a source of
        // /finesse/api/User/agent1/Dialogs gives agent1, since the start is five characters past
        // "User/" and the end is the slash before Dialogs.
        String agentUsername = StringUtils.substring(sourceProperty,
                sourceProperty.lastIndexOf("User/") + 5, sourceProperty.lastIndexOf("/"));
        // An empty result, such as when the two slashes leave no characters between them, stops
        // the lookup before any REST call.
        if (StringUtils.isEmpty(agentUsername)) {
            logger.debug("Cannot retrieve agent username value from source property. Cannot proceed with retrieving" +
                    " parent call dialog ID for dialog: {}.", dialogId);
            return null;
        }

        // The REST lookup uses the agent's username together with the child dialog id to find the
        // parent.
        String parentCallDialogId = findParentCallDialogIdBasedOnChildCall(childCallDialogId, agentUsername);
        if (StringUtils.isEmpty(parentCallDialogId)) {
            logger.debug("Parent call dialog ID has not been retrieved. Cannot proceed with retrieving parent call" +
                    " dialog ID for dialog: {}.", dialogId);
            return null;
        }

        logger.debug("Retrieved parent call dialog ID value: {} for dialog: {}.", parentCallDialogId, dialogId);
        return parentCallDialogId;
    }

    /**
     * Gets a fresh client per lookup with the handler's host, admin user and proxy settings.
     */
    private String findParentCallDialogIdBasedOnChildCall(String childCallDialogId, String agentUsername)
            throws ParserConfigurationException, IOException, SAXException {
        RestClient restClient = restClientProvider.getRestClient(currentHost, adminUser, proxyData);
        return restClient.getParentCallDialogIdBasedOnChildCall(childCallDialogId, agentUsername);
    }

    protected FinesseConferenceStage getConferenceStageInformationFromCache() {
        // A missing cache entry gives UNKNOWN, which matches neither CREATED nor NOT_CREATED in
        // the branch checks.
        if (conferenceDetails == null) {
            logger.error("Cannot retrieve conference stage information for dialog: {}, returning unknown value.",
                    dialogId);
            return FinesseConferenceStage.UNKNOWN;
        }
        FinesseConferenceStage finesseConferenceStage = conferenceDetails.getConferenceStage();
        logger.debug("Retrieved conference stage information: {} for dialog: {}.",
                finesseConferenceStage.getName(), dialogId);
        return finesseConferenceStage;
    }

    /**
     * Uses the same first-match scan over the event's participants as
     * getConferenceDetailsFromCache, so the returned address is the key under which those details
     * were found.
     */
    protected String getConferenceControllerFromCache(FinesseCallEvent finesseCallEvent) {
        String conferenceControllerAddress = "";
        // The first participant whose address keys a matching cache entry is taken as the
        // controller; later participants are not examined.
        for (FinesseParticipant participant : finesseCallEvent.getParticipants()) {
            String participantAddress = participant.getMediaAddress();
            // isProcessedConferenceCached can call the Dialog API for an end-of-conference event,
            // so this scan may repeat that REST call.
            if (isProcessedConferenceCached(finesseCallEvent, participantAddress)) {
                conferenceControllerAddress = participantAddress;
                logger.debug("Retrieved conference details for dialog: {} using following media address: {}.",
                        dialogId, participantAddress);
                break;
            }
        }
        // The empty-string default is kept when nothing matches, which makes
        // StringUtils.isNotEmpty checks elsewhere fail.
        if (StringUtils.isEmpty(conferenceControllerAddress)) {
            logger.debug("Cannot find conference controller in cache for dialog: {} using event participants addresses.",
                    dialogId);
        } else {
            logger.debug("Retrieved conference controller address: {} for dialog: {}.",
                    conferenceControllerAddress, dialogId);
        }
        return conferenceControllerAddress;
    }

    /**
     * Returns the cached details for the first participant address that passes
     * isProcessedConferenceCached, or null if none does.
     */
    protected FinesseConferenceDetails getConferenceDetailsFromCache(FinesseCallEvent finesseCallEvent) {
        FinesseConferenceDetails conferenceDetails = null;
        for (FinesseParticipant participant : finesseCallEvent.getParticipants()) {
            String participantAddress = participant.getMediaAddress();
            // A cache key alone is not enough: the entry must also cover the event's participants
            // and pass the event-specific checks.
            if (isProcessedConferenceCached(finesseCallEvent, participantAddress)) {
                conferenceDetails = conferenceData.get(participantAddress);
                logger.debug("Retrieved conference details for dialog: {} using following media address: {}.",
                        dialogId, participantAddress);
                break;
            }
        }
        if (conferenceDetails == null) {
            logger.debug("Cannot find processed conference details in cache for dialog: {} using event " +
                    "participants addresses.", dialogId);
        } else {
            logger.debug("Retrieved conference details: {} for dialog: {}.", conferenceDetails, dialogId);
        }
        return conferenceDetails;
    }

    protected boolean isProcessedConferenceCached(FinesseCallEvent finesseCallEvent, String mediaAddressKey) {
        boolean isProcessedConferenceCached = false;
        // Entries are keyed by media address, so this checks one participant as a possible
        // controller.
        FinesseConferenceDetails conferenceDetails = conferenceData.get(mediaAddressKey);
        if (conferenceDetails != null) {
            Set<String> cachedMediaAddresses = FinesseHandlerUtils.createCachedMediaAddressesSet(conferenceDetails);
            Set<String> conferenceParticipantsAddresses = FinesseHandlerUtils.createEventMediaAddressesSet(finesseCallEvent);
            // Every address in the event must be one of the cached conference numbers. For
            // example, cached {1001, 1002, 5551234} with event {1001, 1002} passes, while event
            // {1001, 9999} fails.
            isProcessedConferenceCached = cachedMediaAddresses.containsAll(conferenceParticipantsAddresses);

            // Creation and end-of-conference events get stricter checks, so a stale entry that
            // merely contains the same addresses is not taken as this conference.
            if (isProcessedConferenceCached && isConferenceCreationEvent(finesseCallEvent)) {
                isProcessedConferenceCached = checkIfDataIsCorrectForConfCreationEv(finesseCallEvent,
                        mediaAddressKey, conferenceDetails);
            }
            // This check can issue a REST call for the current dialog, which runs only after the
            // address subset test has passed.
            if (isProcessedConferenceCached && FinesseHandlerUtils.isEndOfConferenceEventProcessed(finesseCallEvent)) {
                isProcessedConferenceCached = checkIfDataIsCorrectForEndOfConfEv(finesseCallEvent, conferenceDetails);
            }
        } else {
            logger.debug("Cannot find conference in cache for dialog: {} using key: {}.", dialogId, mediaAddressKey);
        }

        logger.debug("Checking if processed conference is cached for dialog: {} using key: {} - {}.", dialogId,
                mediaAddressKey, isProcessedConferenceCached);
        return isProcessedConferenceCached;
    }

    /*
    In conference creation event consultCallTarget address is toAddress property (or, for a queued consult call,
    the other participant's address), fromAddress and cached key are conference controller's address.
     */
    private boolean checkIfDataIsCorrectForConfCreationEv(FinesseCallEvent finesseCallEvent,
                                                          String mediaAddressKey,
                                                          FinesseConferenceDetails conferenceDetails) {
        logger.debug("Processed event (dialog ID: {}) is conference creation event, making sure the data found is correct.",
                dialogId);

        // Takes the event's addresses so they can be compared with the cached numbers and the
        // cache key.
        String fromAddressProperty = finesseCallEvent.getFromAddress();
        String toAddressProperty = finesseCallEvent.getToAddress();

        // Uses the same queued-call rule as the Dialog API lookup, with the cache key standing in
        // for the controller address.
        if (Pattern.matches(queueCtiRoutePointRegex, toAddressProperty)) {
            logger.debug("Consult call is queued call - consult call target address is not same as " +
                            "toAddress property value ({}) for dialog: {}.", toAddressProperty, dialogId);
            // An empty string results if every participant shares the key's address, and it then
            // fails the consult target comparison.
            toAddressProperty = finesseCallEvent.getParticipants().stream()
                    .map(FinesseParticipant::getMediaAddress)
                    .filter(a -> !a.equals(mediaAddressKey))
                    .findFirst()
                    .orElse("");
            logger.debug("New value for consult call target address for dialog: {} is: {}.", dialogId,
                    toAddressProperty);
        }

        String originateCallerNumber = conferenceDetails.getOriginateCallerNumber();
        String originateCalledNumber = conferenceDetails.getOriginateCalledNumber();
        String consultCallTargetNumber = conferenceDetails.getConsultCallTargetNumber();

        // The key must be the event sender and one of the original parties, and the adjusted
        // target must be the cached consult target. For example, key 1001 sending to 1002 matches
        // cached caller 5551234, called 1001 and consult target 1002.
        boolean checkIfDataIsCorrectForConfCreationEv =
                fromAddressProperty.equals(mediaAddressKey)
                        && toAddressProperty.equals(consultCallTargetNumber)
                        && (fromAddressProperty.equals(originateCallerNumber)
                        || fromAddressProperty.equals(originateCalledNumber)
                );

        logger.debug("Ensuring if data found (dialog ID: {}) is correct for conference creation event: {}.",
                dialogId, checkIfDataIsCorrectForConfCreationEv);
        return checkIfDataIsCorrectForConfCreationEv;
    }

    /*
    In end-of-conference event Dialog API should report only two participants left in the call
    and the cached conference stage should be CREATED.
     */
    protected boolean checkIfDataIsCorrectForEndOfConfEv(FinesseCallEvent finesseCallEvent,
                                                       FinesseConferenceDetails conferenceDetails) {
        // Confirms the end of a conference from two signals: the current dialog now has two
        // participants, and the cache still says CREATED.
        logger.debug("Processed event (dialog ID: {}) is end-of-conference event, making sure the data found is correct.",
                dialogId);

        // Starts empty so that a REST failure, which is logged and swallowed, leads to a size
        // mismatch and a false result instead of an exception.
        Collection<FinesseParticipant> conferenceCallPartsFromDialogApi = new ArrayList<>();
        try {
            RestClient restClient = restClientProvider.getRestClient(currentHost, adminUser, proxyData);
            // Queries the current dialog, not a parent, because at the end of a conference the
            // dialog being processed is the one that shrank.
            conferenceCallPartsFromDialogApi = restClient.getParticipantsBasedOnDialogApi(adminUser, dialogId);
        } catch (Exception e) {
            logger.error("Cannot retrieve participants list from Dialog API.", e);
        }

        if (conferenceCallPartsFromDialogApi.size() != 2) {
            logger.debug("There should be two participants in conference call after end of conference. Cannot proceed with checking" +
                    " if processed event (dialog ID: {}) is end-of-conference event.", dialogId);
            return false;
        }

        FinesseConferenceStage conferenceStage = conferenceDetails.getConferenceStage();
        logger.debug("Cached details are indicating that conference (dialog ID: {}) is in stage: {}.", dialogId, conferenceStage);

        // Only a conference recorded as created can end; NOT_CREATED or UNKNOWN entries fail here.
        boolean checkIfDataIsCorrectForEndOfConfEv = conferenceDetails.getConferenceStage()
                .equals(FinesseConferenceStage.CREATED);
        logger.debug("Ensuring if data found (dialog ID: {}) is correct for end-of-conference event: {}.", dialogId,
                checkIfDataIsCorrectForEndOfConfEv);
        return checkIfDataIsCorrectForEndOfConfEv;
    }

    private boolean isConferenceCreationEvent(FinesseCallEvent finesseCallEvent) {
        // Reads the participants field, so prepareEnvironmentForHandlingConfEv must set it before
        // the cache lookups that call this method.
        boolean isConferenceCreationEvent =
                participants.size() == 2
                        && FinesseParticipantUtils.areAllParticipantsInGivenState(finesseCallEvent,
                        FinesseParticipant.State.DROPPED)
                        && FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.DELETE)
                        && FinesseHandlerUtils.isEventWithCallState(finesseCallEvent, FinesseCallEvent.CallState.DROPPED);

        logger.debug("Checking if event (dialog ID: {}) is conference creation event: {}.", dialogId,
                isConferenceCreationEvent);
        return isConferenceCreationEvent;
    }

    /**
     * The order of assignments matters: the cache lookups below use dialogId and participants, and
     * the stage lookup uses the details found just before it.
     */
    protected void prepareEnvironmentForHandlingConfEv(FinesseCallEvent finesseCallEvent) {
        // A fresh list per event keeps events from one getCallEvents call out of the next call's
        // result.
        callEventsList = new ArrayList<>();
        // All call events built for this Finesse event share this one call object.
        finesseCall = new FinesseCall(finesseCallEvent);
        dialogId = finesseCallEvent.getId();
        callVariables = finesseCallEvent.getMediaProperties().getCallVariables();
        // Must come before the cache lookups, since isConferenceCreationEvent counts these
        // participants.
        participants = finesseCallEvent.getParticipants();

        // Both lookups scan the participants in the same order, so the details and the controller
        // address come from the same cache key.
        conferenceDetails = getConferenceDetailsFromCache(finesseCallEvent);
        conferenceControllerAddress = getConferenceControllerFromCache(finesseCallEvent);
        // Must run after conferenceDetails is assigned, since it reads that field and falls back
        // to UNKNOWN when it is null.
        conferenceStage = getConferenceStageInformationFromCache();
    }

}
