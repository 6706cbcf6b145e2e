/*
 * Turns a Finesse dialog event about a conference leg ending into PSEvent call events, one
 * CallEvent per ordered pair of participants. getCallEvents stores the event's call, dialog id,
 * call variables, the given participants, the cached conference details and the controller address
 * in instance fields. It then asks the helper which scenario applies and delegates to the matching
 * create method, which reads those fields and appends to callEventsList. The six
 * conference-specific scenarios are tried only when cached details and a controller address are
 * present, and each of them advances the cached conference stage once all its events are built.
 * Because every call resets the fields, the create methods only work after getCallEvents has
 * filled them, and one instance handles one event at a time.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.conference;

import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseConferenceDetails;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallVariable;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseConverterUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declares no abstract method; every create method is protected and reached from getCallEvents
 * through ordinary virtual dispatch, so a subclass can replace the events of any single scenario
 * by overriding that method.
 */
public abstract class FinesseConfHangupEvHandlerBase {

    private static final Logger logger = LoggerFactory.getLogger(FinesseConfHangupEvHandlerBase.class);

    protected final FinesseConverterUtils converterUtils;
    protected final String currentHost;
    /**
     * This class never reads the map itself; it only hands this same reference to the helper
     * factory in the constructor, so scenario checks and stage changes work on the map the caller
     * supplied.
     */
    protected final Map<String, FinesseConferenceDetails> conferenceData;
    /**
     * All branching in getCallEvents, the stage change after each conference scenario and the
     * per-participant filter in createConferenceHangupEvents go through this object, so changing
     * scenario rules means changing the helper rather than this class.
     */
    protected final FinesseConfHangupEvHelperBase helper;
    /**
     * Used in this class only to build the helper; it is kept as a field so subclasses can reach
     * it.
     */
    protected final String queueCtiRoutePointRegex;

    /**
     * Per-event working state: getCallEvents writes all of these before any create method runs,
     * and the create methods read them instead of taking parameters. callEventsList is the
     * accumulator those methods append to and, on success, return.
     */
    protected Collection<PSEvent> callEventsList;
    protected FinesseCall finesseCall;
    protected String dialogId;
    protected Collection<FinesseParticipant> participants;
    protected Collection<FinesseCallVariable> callVariables;
    protected FinesseConferenceDetails conferenceDetails;
    /**
     * Cached media address of the conference controller. The four third-party and consult-target
     * hangup scenarios resolve the controller participant from it, while the two handover
     * scenarios ignore it and take the DROPPED participant as controller instead.
     */
    protected String conferenceControllerAddress;

    /**
     * The helper is created once per handler from the converter utilities, with the same
     * conference map and route-point regex, so every event this instance handles is classified
     * against that shared map and regex.
     */
    public FinesseConfHangupEvHandlerBase(String currentHost, Map<String, FinesseConferenceDetails> conferenceData,
                                          String queueCtiRoutePointRegex) {
        this.currentHost = currentHost;
        this.conferenceData = conferenceData;
        this.queueCtiRoutePointRegex = queueCtiRoutePointRegex;
        this.converterUtils = FinesseHandlerUtils.getFinesseConverterUtils();
        this.helper = converterUtils.getFinesseConfHangupEvHelper(conferenceData, queueCtiRoutePointRegex);
    }

    /**
     * Returns the events of the first scenario whose check passes, trying the checks in the order
     * written, so an event that matches several conditions is handled only by the earliest.
     * Returns an empty list when no check matches, or when the chosen scenario cannot find all the
     * participants it needs. On success the returned collection is the callEventsList field
     * itself.
     */
    public Collection<? extends PSEvent> getCallEvents(FinesseCallEvent finesseCallEvent,
                                                       Collection<FinesseParticipant> participants,
                                                       FinesseConferenceDetails conferenceDetails,
                                                       String conferenceControllerAddress) {
        // A fresh list on every call, so a collection returned for an earlier event is never
        // appended to when the next event is handled.
        callEventsList = new ArrayList<>();
        finesseCall = new FinesseCall(finesseCallEvent);
        dialogId = finesseCallEvent.getId();
        // These call variables are attached to every event built below through setCallVariables,
        // so all events from one Finesse event carry the same variables.
        callVariables = finesseCallEvent.getMediaProperties().getCallVariables();
        // The participant collection comes from the caller, not from the event; every scenario
        // lookup below searches only this collection.
        this.participants = participants;

        logger.debug("Received cached conference details and conference controller address: {} for dialog: {}.",
                conferenceControllerAddress, dialogId);
        this.conferenceDetails = conferenceDetails;
        this.conferenceControllerAddress = conferenceControllerAddress;

        // Both a cached conference and a non-empty controller address are needed for the six
        // conference-specific checks. If the details are null or the address is null or empty,
        // control falls straight through to the post-conference and DELETE checks below, which
        // need neither.
        if (conferenceDetails != null && StringUtils.isNotEmpty(conferenceControllerAddress)) {
            // Handover checks run before the third-party and consult-target hangup checks, so an
            // event that satisfies a handover check is never reported as a plain hangup, and
            // standard is always tried before alternative for the same situation.
            if (helper.doesConfControllerHandOverStandardConference(finesseCallEvent, conferenceDetails,
                    conferenceControllerAddress)) {
                logger.debug("Creating conference handover events after standard conference for dialog: {}.", dialogId);
                return createConferenceHandoverEventsAfterStandardConference();
            }
            if (helper.doesConfControllerHandOverAlternativeConference(finesseCallEvent, conferenceDetails,
                    conferenceControllerAddress)) {
                logger.debug("Creating conference handover events after alternative conference for dialog: {}.",
                        dialogId);
                return createConferenceHandoverEventsAfterAlternativeConference();
            }
            if (helper.doesThirdPartyHangupCallWhileInStandardConference(finesseCallEvent, conferenceDetails,
                    conferenceControllerAddress)) {
                logger.debug(
                        "Creating conference hangup events after third party's hangup in standard conference for dialog: {}.",
                        dialogId);
                return createConfHangupEvAfterThirdPartysHangupInStandardConf();
            }
            if (helper.doesThirdPartyHangupCallWhileInAlternativeConference(finesseCallEvent, conferenceDetails,
                    conferenceControllerAddress)) {
                logger.debug(
                        "Creating conference hangup events after third party's hangup in alternative conference for dialog: {}.",
                        dialogId);
                return createConfHangupEvAfterThirdPartysHangupInAlternativeConf();
            }
            if (helper.doesConsultCallTargetHangupCallWhileInStandardConference(finesseCallEvent, conferenceDetails,
                    conferenceControllerAddress)) {
                logger.debug(
                        "Creating conference hangup events after consult call target's hangup in standard conference for dialog: {}.",
                        dialogId);
                return createConfHangupEvAfterConsultCallTargetHangupInStandardConf();
            }
            if (helper.doesConsultCallTargetHangupCallWhileInAlternativeConference(finesseCallEvent, conferenceDetails,
                    conferenceControllerAddress)) {
                logger.debug(
                        "Creating conference hangup events after consult call target's hangup in alternative conference for dialog: {}.",
                        dialogId);
                return createConfHangupEvAfterConsultCallTargetHangupInAlternativeConf();
            }
        }

        // Reached when no conference-specific check matched or the conference data was missing;
        // these two post-conference checks look only at the event, not at the cached details.
        if (helper.shouldCreateHangupEventsForRemainingParticipantsAfterConference(finesseCallEvent)) {
            logger.debug("Creating hangup events for remaining participants after conference for dialog: {}.", dialogId);
            return createHangupEventsForRemainingParticipantsAfterConference();
        }

        if (helper.shouldCreateHangupEventForLastParticipantAfterConference(finesseCallEvent)) {
            logger.debug("Creating conference hangup event for last participant after conference for dialog: {}.",
                    dialogId);
            return createConferenceHangupEvForLastParticipantAfterConference(finesseCallEvent);
        }

        // Last resort: a DELETE event that no earlier check claimed gets the default pairwise
        // hangups; any other method falls through to the empty list.
        if (FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.DELETE)) {
            logger.debug("Creating default conference hangup events for dialog: {}.", dialogId);
            return createConferenceHangupEvents();
        }

        logger.debug("Events have not been created as no supported conditions have been met for dialog: {}.", dialogId);
        return Collections.emptyList();
    }

    /**
     * Creates handover events after standard conference. Hangup events are created between the third
     * party and the (dropped) conference controller and between the consult call target and the
     * conference controller, and connected events are created between the third party and the consult
     * call target.
     *
     * @return list of created call events
     */
    protected Collection<PSEvent> createConferenceHandoverEventsAfterStandardConference() {
        // The third party is matched by the cached originating caller number, the controller is
        // whichever participant the utility returns for DROPPED, and the consult call target is
        // matched by the cached consult target number.
        FinesseParticipant thirdParty = FinesseParticipantUtils.findParticipantWithMediaAddress(participants,
                conferenceDetails.getOriginateCallerNumber());
        FinesseParticipant conferenceController = FinesseParticipantUtils.findParticipantInGivenState(participants,
                FinesseParticipant.State.DROPPED);
        FinesseParticipant consultCallTarget = FinesseParticipantUtils.findParticipantWithMediaAddress(participants,
                conferenceDetails.getConsultCallTargetNumber());

        // All three lookups are checked before anything is added, so on failure callEventsList
        // stays empty and the conference stage is left unchanged, because changeConferenceStage is
        // reached only after the last event.
        if (thirdParty == null || conferenceController == null || consultCallTarget == null) {
            logger.error(
                    "[HANDOVER_STANDARD_CONFERENCE] Failed to create call events for dialog: {}, because of insufficient participants.",
                    dialogId);
            return Collections.emptyList();
        }

        // Events involving the third party are built in pairs: the leg with the third party first
        // is always added, and the reversed leg only when isInternal holds for the third party.
        // Both orders of the controller and consult-target pair are always added.
        Collection<String> participantsForFirstCall = FinesseParticipantUtils.createParticipantsList(thirdParty,
                conferenceController);
        CallEvent<FinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);
        FinesseHandlerUtils.setInboundCallParameters(firstCallEvent, thirdParty, conferenceController,
                CallEvent.PSCallStatus.Hangup, CallTag.Conference);
        FinesseHandlerUtils.setCallVariables(firstCallEvent, callVariables);
        logger.debug(
                "[HANDOVER_STANDARD_CONFERENCE] Conference inbound hangup event for {} and {} has been created for dialog: {}.",
                thirdParty.getMediaAddress(), conferenceController.getMediaAddress(), dialogId);
        callEventsList.add(firstCallEvent);

        // Reverse leg for an internal third party: same two participants in reversed order,
        // outbound, still tagged Conference.
        if (FinesseParticipantUtils.isInternal(thirdParty)) {
            Collection<String> participantsForSecondCall = FinesseParticipantUtils
                    .createParticipantsList(conferenceController, thirdParty);
            CallEvent<FinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForSecondCall);
            FinesseHandlerUtils.setOutboundCallParameters(secondCallEvent, conferenceController, thirdParty,
                    CallEvent.PSCallStatus.Hangup, CallTag.Conference);
            FinesseHandlerUtils.setCallVariables(secondCallEvent, callVariables);
            logger.debug(
                    "[HANDOVER_STANDARD_CONFERENCE] Conference outbound hangup event for {} and {} has been created for dialog: {}.",
                    conferenceController.getMediaAddress(), thirdParty.getMediaAddress(), dialogId);
            callEventsList.add(secondCallEvent);
        }

        // The controller and consult-target leg is closed in both directions without a Conference
        // tag, using the overloads that take no CallTag.
        Collection<String> participantsForThirdCall = FinesseParticipantUtils
                .createParticipantsList(consultCallTarget, conferenceController);
        CallEvent<FinesseCall> thirdCallEvent = new CallEvent<>(finesseCall, participantsForThirdCall);
        FinesseHandlerUtils.setOutboundCallParameters(thirdCallEvent, consultCallTarget, conferenceController,
                CallEvent.PSCallStatus.Hangup);
        FinesseHandlerUtils.setCallVariables(thirdCallEvent, callVariables);
        logger.debug(
                "[HANDOVER_STANDARD_CONFERENCE] Hangup outbound event for {} and {} has been created for dialog: {}.",
                consultCallTarget.getMediaAddress(), conferenceController.getMediaAddress(), dialogId);
        callEventsList.add(thirdCallEvent);

        Collection<String> participantsForFourthCall = FinesseParticipantUtils
                .createParticipantsList(conferenceController, consultCallTarget);
        CallEvent<FinesseCall> fourthCallEvent = new CallEvent<>(finesseCall, participantsForFourthCall);
        FinesseHandlerUtils.setInboundCallParameters(fourthCallEvent, conferenceController, consultCallTarget,
                CallEvent.PSCallStatus.Hangup);
        FinesseHandlerUtils.setCallVariables(fourthCallEvent, callVariables);
        logger.debug(
                "[HANDOVER_STANDARD_CONFERENCE] Hangup inbound event for {} and {} has been created for dialog: {}.",
                conferenceController.getMediaAddress(), consultCallTarget.getMediaAddress(), dialogId);
        callEventsList.add(fourthCallEvent);

        // The two parties left on the call get a new Connected leg. With an internal third party
        // this method yields six events (hangup pair, two consult hangups, connected pair),
        // otherwise four.
        Collection<String> participantsForFifthCall = FinesseParticipantUtils
                .createParticipantsList(thirdParty, consultCallTarget);
        CallEvent<FinesseCall> fifthCallEvent = new CallEvent<>(finesseCall, participantsForFifthCall);
        FinesseHandlerUtils.setInboundCallParameters(fifthCallEvent, thirdParty, consultCallTarget,
                CallEvent.PSCallStatus.Connected);
        FinesseHandlerUtils.setCallVariables(fifthCallEvent, callVariables);
        logger.debug(
                "[HANDOVER_STANDARD_CONFERENCE] New connected inbound event for {} and {} has been created for dialog: {}.",
                thirdParty.getMediaAddress(), consultCallTarget.getMediaAddress(), dialogId);
        callEventsList.add(fifthCallEvent);

        if (FinesseParticipantUtils.isInternal(thirdParty)) {
            Collection<String> participantsForSixthCall = FinesseParticipantUtils
                    .createParticipantsList(consultCallTarget, thirdParty);
            CallEvent<FinesseCall> sixthCallEvent = new CallEvent<>(finesseCall, participantsForSixthCall);
            FinesseHandlerUtils.setOutboundCallParameters(sixthCallEvent, consultCallTarget, thirdParty,
                    CallEvent.PSCallStatus.Connected);
            FinesseHandlerUtils.setCallVariables(sixthCallEvent, callVariables);
            logger.debug(
                    "[HANDOVER_STANDARD_CONFERENCE] New connected outbound event for {} and {} has been created for dialog: {}.",
                    consultCallTarget.getMediaAddress(), thirdParty.getMediaAddress(), dialogId);
            callEventsList.add(sixthCallEvent);
        }

        // Advances the cached conference stage for this dialog and controller address; the early
        // return on missing participants skips this, so a failed handover leaves the stage as it
        // was.
        helper.changeConferenceStage(dialogId, conferenceDetails, conferenceControllerAddress);

        return callEventsList;
    }

    /**
     * Creates handover events after alternative conference. Hangup events are created between the
     * third party and the (dropped) conference controller and between the consult call target and the
     * conference controller, and connected events are created between the third party and the consult
     * call target.
     *
     * @return list of created call events
     */
    protected Collection<PSEvent> createConferenceHandoverEventsAfterAlternativeConference() {
        // Same six-event layout as the standard handover, but the third party is matched by the
        // cached originating called number, each leg with the third party first is outbound
        // instead of inbound, and each reversed leg is inbound instead of outbound.
        FinesseParticipant thirdParty = FinesseParticipantUtils.findParticipantWithMediaAddress(participants,
                conferenceDetails.getOriginateCalledNumber());
        FinesseParticipant conferenceController = FinesseParticipantUtils.findParticipantInGivenState(participants,
                FinesseParticipant.State.DROPPED);
        FinesseParticipant consultCallTarget = FinesseParticipantUtils.findParticipantWithMediaAddress(participants,
                conferenceDetails.getConsultCallTargetNumber());

        if (thirdParty == null || conferenceController == null || consultCallTarget == null) {
            logger.error(
                    "[HANDOVER_ALTERNATIVE_CONFERENCE] Failed to create call events for dialog: {}, because of insufficient participants.",
                    dialogId);
            return Collections.emptyList();
        }

        Collection<String> participantsForFirstCall = FinesseParticipantUtils.createParticipantsList(thirdParty,
                conferenceController);
        CallEvent<FinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);
        FinesseHandlerUtils.setOutboundCallParameters(firstCallEvent, thirdParty, conferenceController,
                CallEvent.PSCallStatus.Hangup, CallTag.Conference);
        FinesseHandlerUtils.setCallVariables(firstCallEvent, callVariables);
        logger.debug(
                "[HANDOVER_ALTERNATIVE_CONFERENCE] Conference {} hangup event for {} and {} has been created for dialog: {}.",
                firstCallEvent.getDirection(), thirdParty.getMediaAddress(), conferenceController.getMediaAddress(),
                dialogId);
        callEventsList.add(firstCallEvent);

        // As in the standard variant, the reverse legs to the third party exist only when it is
        // internal, giving four or six events in total.
        if (FinesseParticipantUtils.isInternal(thirdParty)) {
            Collection<String> participantsForSecondCall = FinesseParticipantUtils
                    .createParticipantsList(conferenceController, thirdParty);
            CallEvent<FinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForSecondCall);
            FinesseHandlerUtils.setInboundCallParameters(secondCallEvent, conferenceController, thirdParty,
                    CallEvent.PSCallStatus.Hangup, CallTag.Conference);
            FinesseHandlerUtils.setCallVariables(secondCallEvent, callVariables);
            logger.debug(
                    "[HANDOVER_ALTERNATIVE_CONFERENCE] Conference {} hangup event for {} and {} has been created for dialog: {}.",
                    secondCallEvent.getDirection(), conferenceController.getMediaAddress(), thirdParty.getMediaAddress(),
                    dialogId);
            callEventsList.add(secondCallEvent);
        }

        // The controller and consult-target directions are identical to the standard handover:
        // outbound from the consult target, inbound for the controller, no tag.
        Collection<String> participantsForThirdCall = FinesseParticipantUtils
                .createParticipantsList(consultCallTarget, conferenceController);
        CallEvent<FinesseCall> thirdCallEvent = new CallEvent<>(finesseCall, participantsForThirdCall);
        FinesseHandlerUtils.setOutboundCallParameters(thirdCallEvent, consultCallTarget, conferenceController,
                CallEvent.PSCallStatus.Hangup);
        FinesseHandlerUtils.setCallVariables(thirdCallEvent, callVariables);
        logger.debug(
                "[HANDOVER_ALTERNATIVE_CONFERENCE] Hangup {} event for {} and {} has been created for dialog: {}.",
                thirdCallEvent.getDirection(), consultCallTarget.getMediaAddress(),
                conferenceController.getMediaAddress(), dialogId);
        callEventsList.add(thirdCallEvent);

        Collection<String> participantsForFourthCall = FinesseParticipantUtils
                .createParticipantsList(conferenceController, consultCallTarget);
        CallEvent<FinesseCall> fourthCallEvent = new CallEvent<>(finesseCall, participantsForFourthCall);
        FinesseHandlerUtils.setInboundCallParameters(fourthCallEvent, conferenceController, consultCallTarget,
                CallEvent.PSCallStatus.Hangup);
        FinesseHandlerUtils.setCallVariables(fourthCallEvent, callVariables);
        logger.debug(
                "[HANDOVER_ALTERNATIVE_CONFERENCE] Hangup {} event for {} and {} has been created for dialog: {}.",
                fourthCallEvent.getDirection(), conferenceController.getMediaAddress(),
                consultCallTarget.getMediaAddress(), dialogId);
        callEventsList.add(fourthCallEvent);

        Collection<String> participantsForFifthCall = FinesseParticipantUtils
                .createParticipantsList(thirdParty, consultCallTarget);
        CallEvent<FinesseCall> fifthCallEvent = new CallEvent<>(finesseCall, participantsForFifthCall);
        FinesseHandlerUtils.setOutboundCallParameters(fifthCallEvent, thirdParty, consultCallTarget,
                CallEvent.PSCallStatus.Connected);
        FinesseHandlerUtils.setCallVariables(fifthCallEvent, callVariables);
        logger.debug(
                "[HANDOVER_ALTERNATIVE_CONFERENCE] New connected {} event for {} and {} has been created for dialog: {}.",
                fifthCallEvent.getDirection(), thirdParty.getMediaAddress(), consultCallTarget.getMediaAddress(),
                dialogId);
        callEventsList.add(fifthCallEvent);

        if (FinesseParticipantUtils.isInternal(thirdParty)) {
            Collection<String> participantsForSixthCall = FinesseParticipantUtils
                    .createParticipantsList(consultCallTarget, thirdParty);
            CallEvent<FinesseCall> sixthCallEvent = new CallEvent<>(finesseCall, participantsForSixthCall);
            FinesseHandlerUtils.setInboundCallParameters(sixthCallEvent, consultCallTarget, thirdParty,
                    CallEvent.PSCallStatus.Connected);
            FinesseHandlerUtils.setCallVariables(sixthCallEvent, callVariables);
            logger.debug(
                    "[HANDOVER_ALTERNATIVE_CONFERENCE] New connected {} event for {} and {} has been created for dialog: {}.",
                    sixthCallEvent.getDirection(), consultCallTarget.getMediaAddress(), thirdParty.getMediaAddress(),
                    dialogId);
            callEventsList.add(sixthCallEvent);
        }

        // Reached only when all participants were found and every event has been added.
        helper.changeConferenceStage(dialogId, conferenceDetails, conferenceControllerAddress);

        return callEventsList;
    }

    /**
     * Creates conference hangups after third party's hangup in standard conference. Conference hangup
     * events are created between the (dropped) third party and both the conference controller and the
     * consult call target; the call between the consult call target and the conference controller is
     * reported as hung up and then connected again.
     *
     * @return list of created call events
     */
    protected Collection<PSEvent> createConfHangupEvAfterThirdPartysHangupInStandardConf() {
        // Here the DROPPED participant is taken as the third party, not as the controller; the
        // controller is resolved from the cached controller address because the dropped slot is
        // already used.
        FinesseParticipant thirdParty = FinesseParticipantUtils.findParticipantInGivenState(participants,
                FinesseParticipant.State.DROPPED);
        FinesseParticipant conferenceController =
                FinesseParticipantUtils.fetchCachedConferenceController(participants, conferenceControllerAddress);
        FinesseParticipant consultCallTarget = FinesseParticipantUtils.findParticipantWithMediaAddress(participants,
                conferenceDetails.getConsultCallTargetNumber());

        if (thirdParty == null || conferenceController == null || consultCallTarget == null) {
            logger.error(
                    "[THIRD_PARTY_HANGUP_STANDARD_CONFERENCE] Failed to create call events for dialog: {}, " +
                            "because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }

        // The third party's legs to both remaining parties are closed with Conference-tagged
        // hangups; each reversed leg to the third party is added only when isInternal holds for
        // it.
        Collection<String> participantsForFirstCall = FinesseParticipantUtils
                .createParticipantsList(thirdParty, conferenceController);
        CallEvent<FinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);
        FinesseHandlerUtils.setInboundCallParameters(firstCallEvent, thirdParty, conferenceController,
                CallEvent.PSCallStatus.Hangup, CallTag.Conference);
        FinesseHandlerUtils.setCallVariables(firstCallEvent, callVariables);
        logger.debug(
                "[THIRD_PARTY_HANGUP_STANDARD_CONFERENCE] Conference inbound hangup event for {} and {} has " +
                        "been created for dialog: {}.",
                thirdParty.getMediaAddress(), conferenceController.getMediaAddress(), dialogId);
        callEventsList.add(firstCallEvent);

        if (FinesseParticipantUtils.isInternal(thirdParty)) {
            Collection<String> participantsForSecondCall = FinesseParticipantUtils
                    .createParticipantsList(conferenceController, thirdParty);
            CallEvent<FinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForSecondCall);
            FinesseHandlerUtils.setOutboundCallParameters(secondCallEvent, conferenceController, thirdParty,
                    CallEvent.PSCallStatus.Hangup, CallTag.Conference);
            FinesseHandlerUtils.setCallVariables(secondCallEvent, callVariables);
            logger.debug(
                    "[THIRD_PARTY_HANGUP_STANDARD_CONFERENCE] Conference outbound hangup event for {} and {} has " +
                            "been created for dialog: {}.",
                    conferenceController.getMediaAddress(), thirdParty.getMediaAddress(), dialogId);
            callEventsList.add(secondCallEvent);
        }

        // Unlike the alternative variant, the standard conference also closes the third party's
        // leg to the consult call target, inbound with the Conference tag.
        Collection<String> participantsForThirdCall = FinesseParticipantUtils
                .createParticipantsList(thirdParty, consultCallTarget);
        CallEvent<FinesseCall> thirdCallEvent = new CallEvent<>(finesseCall, participantsForThirdCall);
        FinesseHandlerUtils.setInboundCallParameters(thirdCallEvent, thirdParty, consultCallTarget,
                CallEvent.PSCallStatus.Hangup, CallTag.Conference);
        FinesseHandlerUtils.setCallVariables(thirdCallEvent, callVariables);
        logger.debug(
                "[THIRD_PARTY_HANGUP_STANDARD_CONFERENCE] Conference inbound hangup event for {} and {} has " +
                        "been created for dialog: {}.",
                thirdParty.getMediaAddress(), consultCallTarget.getMediaAddress(), dialogId);
        callEventsList.add(thirdCallEvent);

        if (FinesseParticipantUtils.isInternal(thirdParty)) {
            Collection<String> participantsForFourthCall = FinesseParticipantUtils
                    .createParticipantsList(consultCallTarget, thirdParty);
            CallEvent<FinesseCall> fourthCallEvent = new CallEvent<>(finesseCall, participantsForFourthCall);
            FinesseHandlerUtils.setOutboundCallParameters(fourthCallEvent, consultCallTarget, thirdParty,
                    CallEvent.PSCallStatus.Hangup, CallTag.Conference);
            FinesseHandlerUtils.setCallVariables(fourthCallEvent, callVariables);
            logger.debug(
                    "[THIRD_PARTY_HANGUP_STANDARD_CONFERENCE] Conference outbound hangup event for {} and {} " +
                            "has been created for dialog: {}.",
                    consultCallTarget.getMediaAddress(), thirdParty.getMediaAddress(), dialogId);
            callEventsList.add(fourthCallEvent);
        }

        // The consult call target and the controller stay on the call, so their leg is reported as
        // hung up and then connected again. The two Hangup events have to be added before the two
        // Connected events that follow.
        Collection<String> participantsForFifthCall = FinesseParticipantUtils
                .createParticipantsList(conferenceController, consultCallTarget);
        CallEvent<FinesseCall> fifthCallEvent = new CallEvent<>(finesseCall, participantsForFifthCall);
        FinesseHandlerUtils.setOutboundCallParameters(fifthCallEvent, consultCallTarget, conferenceController,
                CallEvent.PSCallStatus.Hangup);
        FinesseHandlerUtils.setCallVariables(fifthCallEvent, callVariables);
        logger.debug(
                "[THIRD_PARTY_HANGUP_STANDARD_CONFERENCE] Outbound hangup event for {} and {} has been " +
                        "created for dialog: {}.",
                conferenceController.getMediaAddress(), consultCallTarget.getMediaAddress(), dialogId);
        callEventsList.add(fifthCallEvent);

        Collection<String> participantsForInboundHangupCall = FinesseParticipantUtils
                .createParticipantsList(consultCallTarget, conferenceController);
        CallEvent<FinesseCall> inboundHangupCallEvent = new CallEvent<>(finesseCall, participantsForInboundHangupCall);
        FinesseHandlerUtils.setInboundCallParameters(inboundHangupCallEvent, conferenceController, consultCallTarget,
                CallEvent.PSCallStatus.Hangup);
        FinesseHandlerUtils.setCallVariables(inboundHangupCallEvent, callVariables);
        logger.debug(
                "[THIRD_PARTY_HANGUP_STANDARD_CONFERENCE] Inbound hangup event for {} and {} has been " +
                        "created for dialog: {}.",
                consultCallTarget.getMediaAddress(), conferenceController.getMediaAddress(), dialogId);
        callEventsList.add(inboundHangupCallEvent);

        // Connected events for the surviving pair follow both hangups. Counting all of them, an
        // internal third party gives eight events here, an external one six.
        Collection<String> participantsForSixthCall = FinesseParticipantUtils
                .createParticipantsList(conferenceController, consultCallTarget);
        CallEvent<FinesseCall> sixthCallEvent = new CallEvent<>(finesseCall, participantsForSixthCall);
        FinesseHandlerUtils.setOutboundCallParameters(sixthCallEvent, consultCallTarget, conferenceController,
                CallEvent.PSCallStatus.Connected);
        FinesseHandlerUtils.setCallVariables(sixthCallEvent, callVariables);
        logger.debug(
                "[THIRD_PARTY_HANGUP_STANDARD_CONFERENCE] Outbound connected event for {} and {} has been " +
                        "created for dialog: {}.",
                conferenceController.getMediaAddress(), consultCallTarget.getMediaAddress(), dialogId);
        callEventsList.add(sixthCallEvent);

        Collection<String> participantsForSeventhCall = FinesseParticipantUtils
                .createParticipantsList(consultCallTarget, conferenceController);
        CallEvent<FinesseCall> seventhCallEvent = new CallEvent<>(finesseCall, participantsForSeventhCall);
        FinesseHandlerUtils.setInboundCallParameters(seventhCallEvent, conferenceController, consultCallTarget,
                CallEvent.PSCallStatus.Connected);
        FinesseHandlerUtils.setCallVariables(seventhCallEvent, callVariables);
        logger.debug(
                "[THIRD_PARTY_HANGUP_STANDARD_CONFERENCE] Inbound connected event for {} and {} has been " +
                        "created for dialog: {}.",
                consultCallTarget.getMediaAddress(), conferenceController.getMediaAddress(), dialogId);
        callEventsList.add(seventhCallEvent);

        // Only reached after every event is added; the early return on missing participants leaves
        // the stage unchanged.
        helper.changeConferenceStage(dialogId, conferenceDetails, conferenceControllerAddress);

        return callEventsList;
    }

    /**
     * Creates conference hangups after third party's hangup in alternative conference. Conference
     * hangup events are created between the (dropped) third party and the conference controller; the
     * call between the consult call target and the conference controller is reported as hung up and
     * then connected again.
     *
     * @return list of created call events
     */
    protected Collection<PSEvent> createConfHangupEvAfterThirdPartysHangupInAlternativeConf() {
        // Participants are resolved as in the standard variant: DROPPED as third party, controller
        // from the cached address, consult target by its cached number.
        FinesseParticipant thirdParty = FinesseParticipantUtils.findParticipantInGivenState(participants,
                FinesseParticipant.State.DROPPED);
        FinesseParticipant conferenceController =
                FinesseParticipantUtils.fetchCachedConferenceController(participants, conferenceControllerAddress);
        FinesseParticipant consultCallTarget = FinesseParticipantUtils.findParticipantWithMediaAddress(participants,
                conferenceDetails.getConsultCallTargetNumber());

        if (thirdParty == null || conferenceController == null || consultCallTarget == null) {
            logger.error(
                    "[THIRD_PARTY_HANGUP_ALTERNATIVE_CONFERENCE] Failed to create call events for dialog: {}, " +
                            "because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }

        // The third party's leg to the controller is outbound here and its reverse inbound, the
        // opposite of the standard variant; no events link the third party with the consult call
        // target, giving five events, or six with an internal third party.
        Collection<String> participantsForFirstCall = FinesseParticipantUtils
                .createParticipantsList(thirdParty, conferenceController);
        CallEvent<FinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);
        FinesseHandlerUtils.setOutboundCallParameters(firstCallEvent, thirdParty, conferenceController,
                CallEvent.PSCallStatus.Hangup, CallTag.Conference);
        FinesseHandlerUtils.setCallVariables(firstCallEvent, callVariables);
        logger.debug(
                "[THIRD_PARTY_HANGUP_ALTERNATIVE_CONFERENCE] Conference outbound hangup event for {} and {} " +
                        "has been created for dialog: {}.",
                thirdParty.getMediaAddress(), conferenceController.getMediaAddress(), dialogId);
        callEventsList.add(firstCallEvent);

        if (FinesseParticipantUtils.isInternal(thirdParty)) {
            Collection<String> participantsForSecondCall = FinesseParticipantUtils
                    .createParticipantsList(conferenceController, thirdParty);
            CallEvent<FinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForSecondCall);
            FinesseHandlerUtils.setInboundCallParameters(secondCallEvent, conferenceController, thirdParty,
                    CallEvent.PSCallStatus.Hangup, CallTag.Conference);
            FinesseHandlerUtils.setCallVariables(secondCallEvent, callVariables);
            logger.debug(
                    "[THIRD_PARTY_HANGUP_ALTERNATIVE_CONFERENCE] Conference inbound hangup event for {} and {} " +
                            "has been created for dialog: {}.",
                    conferenceController.getMediaAddress(), thirdParty.getMediaAddress(), dialogId);
            callEventsList.add(secondCallEvent);
        }

        // Hangups for both directions of the controller and consult-target pair are added before
        // the Connected events for both directions, the same sequence the standard variant uses.
        Collection<String> participantsForThirdCall = FinesseParticipantUtils
                .createParticipantsList(consultCallTarget, conferenceController);
        CallEvent<FinesseCall> thirdCallEvent = new CallEvent<>(finesseCall, participantsForThirdCall);
        FinesseHandlerUtils.setOutboundCallParameters(thirdCallEvent, consultCallTarget, conferenceController,
                CallEvent.PSCallStatus.Hangup);
        FinesseHandlerUtils.setCallVariables(thirdCallEvent, callVariables);
        logger.debug(
                "[THIRD_PARTY_HANGUP_ALTERNATIVE_CONFERENCE] Outbound hangup event for {} and {} has " +
                        "been created for dialog: {}.",
                consultCallTarget.getMediaAddress(), conferenceController.getMediaAddress(), dialogId);
        callEventsList.add(thirdCallEvent);

        Collection<String> participantsForFourthCall = FinesseParticipantUtils
                .createParticipantsList(conferenceController, consultCallTarget);
        CallEvent<FinesseCall> fourthCallEvent = new CallEvent<>(finesseCall, participantsForFourthCall);
        FinesseHandlerUtils.setInboundCallParameters(fourthCallEvent, conferenceController, consultCallTarget,
                CallEvent.PSCallStatus.Hangup);
        FinesseHandlerUtils.setCallVariables(fourthCallEvent, callVariables);
        logger.debug(
                "[THIRD_PARTY_HANGUP_ALTERNATIVE_CONFERENCE] Inbound hangup event for {} and {} has been " +
                        "created for dialog: {}.",
                conferenceController.getMediaAddress(), consultCallTarget.getMediaAddress(), dialogId);
        callEventsList.add(fourthCallEvent);

        Collection<String> participantsForFifthCall = FinesseParticipantUtils
                .createParticipantsList(conferenceController, consultCallTarget);
        CallEvent<FinesseCall> fifthCallEvent = new CallEvent<>(finesseCall, participantsForFifthCall);
        FinesseHandlerUtils.setOutboundCallParameters(fifthCallEvent, consultCallTarget, conferenceController,
                CallEvent.PSCallStatus.Connected);
        FinesseHandlerUtils.setCallVariables(fifthCallEvent, callVariables);
        logger.debug(
                "[THIRD_PARTY_HANGUP_ALTERNATIVE_CONFERENCE] Outbound connected event for {} and {} has been " +
                        "created for dialog: {}.",
                conferenceController.getMediaAddress(), consultCallTarget.getMediaAddress(), dialogId);
        callEventsList.add(fifthCallEvent);

        Collection<String> participantsForSixthCall = FinesseParticipantUtils
                .createParticipantsList(consultCallTarget, conferenceController);
        CallEvent<FinesseCall> sixthCallEvent = new CallEvent<>(finesseCall, participantsForSixthCall);
        FinesseHandlerUtils.setInboundCallParameters(sixthCallEvent, conferenceController, consultCallTarget,
                CallEvent.PSCallStatus.Connected);
        FinesseHandlerUtils.setCallVariables(sixthCallEvent, callVariables);
        logger.debug(
                "[THIRD_PARTY_HANGUP_ALTERNATIVE_CONFERENCE] Inbound connected event for {} and {} has been " +
                        "created for dialog: {}.",
                consultCallTarget.getMediaAddress(), conferenceController.getMediaAddress(), dialogId);
        callEventsList.add(sixthCallEvent);

        helper.changeConferenceStage(dialogId, conferenceDetails, conferenceControllerAddress);

        return callEventsList;
    }

    /**
     * Creates conference hangups after the consult call target's hangup in standard conference. Hangup
     * events are created between the conference controller and the (dropped) consult call target, and
     * a conference hangup event between the third party and the consult call target.
     *
     * @return list of created call events
     */
    protected Collection<PSEvent> createConfHangupEvAfterConsultCallTargetHangupInStandardConf() {
        // The DROPPED participant is now taken as the consult call target; the third party is
        // matched by the originating caller number and the controller comes from the cached
        // address.
        FinesseParticipant thirdParty = FinesseParticipantUtils.findParticipantWithMediaAddress(participants,
                conferenceDetails.getOriginateCallerNumber());
        FinesseParticipant conferenceController =
                FinesseParticipantUtils.fetchCachedConferenceController(participants, conferenceControllerAddress);
        FinesseParticipant consultCallTarget =
                FinesseParticipantUtils.findParticipantInGivenState(participants, FinesseParticipant.State.DROPPED);

        if (thirdParty == null || conferenceController == null || consultCallTarget == null) {
            logger.error(
                    "[CONSULT_CALL_TARGET_HANGUP_STANDARD_CONFERENCE] Failed to create call events for dialog: {}, " +
                            "because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }

        // The consult leg is closed in both directions with no tag and no isInternal gate.
        Collection<String> participantsForFirstCall = FinesseParticipantUtils
                .createParticipantsList(conferenceController, consultCallTarget);
        CallEvent<FinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);
        FinesseHandlerUtils.setInboundCallParameters(firstCallEvent, conferenceController, consultCallTarget,
                CallEvent.PSCallStatus.Hangup);
        FinesseHandlerUtils.setCallVariables(firstCallEvent, callVariables);
        logger.debug(
                "[CONSULT_CALL_TARGET_HANGUP_STANDARD_CONFERENCE] Hangup inbound event for {} and {} " +
                        "has been created for dialog: {}.",
                conferenceController.getMediaAddress(), consultCallTarget.getMediaAddress(), dialogId);
        callEventsList.add(firstCallEvent);

        Collection<String> participantsForSecondCall = FinesseParticipantUtils
                .createParticipantsList(consultCallTarget, conferenceController);
        CallEvent<FinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForSecondCall);
        FinesseHandlerUtils.setOutboundCallParameters(secondCallEvent, consultCallTarget, conferenceController,
                CallEvent.PSCallStatus.Hangup);
        FinesseHandlerUtils.setCallVariables(secondCallEvent, callVariables);
        logger.debug(
                "[CONSULT_CALL_TARGET_HANGUP_STANDARD_CONFERENCE] Hangup outbound event for {} and {} has " +
                        "been created for dialog: {}.",
                consultCallTarget.getMediaAddress(), conferenceController.getMediaAddress(), dialogId);
        callEventsList.add(secondCallEvent);

        // Only the third party's side of its leg to the departed consult target is reported,
        // tagged Conference, with no reversed event and no isInternal check, so this method always
        // yields exactly three events on success.
        Collection<String> participantsForThirdCall = FinesseParticipantUtils
                .createParticipantsList(thirdParty, consultCallTarget);
        CallEvent<FinesseCall> thirdCallEvent = new CallEvent<>(finesseCall, participantsForThirdCall);
        FinesseHandlerUtils.setInboundCallParameters(thirdCallEvent, thirdParty, consultCallTarget,
                CallEvent.PSCallStatus.Hangup, CallTag.Conference);
        FinesseHandlerUtils.setCallVariables(thirdCallEvent, callVariables);
        logger.debug(
                "[CONSULT_CALL_TARGET_HANGUP_STANDARD_CONFERENCE] Conference hangup inbound event for {} " +
                        "and {} has been created for dialog: {}.",
                thirdParty.getMediaAddress(), consultCallTarget.getMediaAddress(), dialogId);
        callEventsList.add(thirdCallEvent);

        helper.changeConferenceStage(dialogId, conferenceDetails, conferenceControllerAddress);

        return callEventsList;
    }

    /**
     * Creates conference hangups after the consult call target's hangup in alternative conference.
     * Hangup events are created between the conference controller and the (dropped) consult call
     * target.
     *
     * @return list of created call events
     */
    protected Collection<PSEvent> createConfHangupEvAfterConsultCallTargetHangupInAlternativeConf() {
        // thirdParty is resolved only so that its absence aborts the method; neither event below
        // refers to it, so on success this scenario always yields exactly two events.
        FinesseParticipant thirdParty = FinesseParticipantUtils.findParticipantWithMediaAddress(participants,
                conferenceDetails.getOriginateCalledNumber());
        FinesseParticipant conferenceController =
                FinesseParticipantUtils.fetchCachedConferenceController(participants, conferenceControllerAddress);
        FinesseParticipant consultCallTarget =
                FinesseParticipantUtils.findParticipantInGivenState(participants, FinesseParticipant.State.DROPPED);

        if (conferenceController == null || thirdParty == null || consultCallTarget == null) {
            logger.error(
                    "[CONSULT_CALL_TARGET_HANGUP_ALTERNATIVE_CONFERENCE] Failed to create call events for dialog: {}" +
                            ", because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }

        // The pair and directions match the first two events of the standard consult-target
        // variant; the alternative variant adds no Conference-tagged leg for the third party.
        Collection<String> participantsForFirstCall = FinesseParticipantUtils
                .createParticipantsList(conferenceController, consultCallTarget);
        CallEvent<FinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);
        FinesseHandlerUtils.setInboundCallParameters(firstCallEvent, conferenceController, consultCallTarget,
                CallEvent.PSCallStatus.Hangup);
        FinesseHandlerUtils.setCallVariables(firstCallEvent, callVariables);
        logger.debug(
                "[CONSULT_CALL_TARGET_HANGUP_ALTERNATIVE_CONFERENCE] Hangup {} event for {} and {} has " +
                        "been created for dialog: {}.",
                firstCallEvent.getDirection(), conferenceController.getMediaAddress(),
                consultCallTarget.getMediaAddress(), dialogId);
        callEventsList.add(firstCallEvent);

        Collection<String> participantsForSecondCall = FinesseParticipantUtils
                .createParticipantsList(consultCallTarget, conferenceController);
        CallEvent<FinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForSecondCall);
        FinesseHandlerUtils.setOutboundCallParameters(secondCallEvent, consultCallTarget, conferenceController,
                CallEvent.PSCallStatus.Hangup);
        FinesseHandlerUtils.setCallVariables(secondCallEvent, callVariables);
        logger.debug(
                "[CONSULT_CALL_TARGET_HANGUP_ALTERNATIVE_CONFERENCE] Hangup {} event for {} and {} has been " +
                        "created for dialog: {}.",
                secondCallEvent.getDirection(), consultCallTarget.getMediaAddress(),
                conferenceController.getMediaAddress(), dialogId);
        callEventsList.add(secondCallEvent);

        helper.changeConferenceStage(dialogId, conferenceDetails, conferenceControllerAddress);

        return callEventsList;
    }

    /**
     * Creates hangup events between the active and the dropped participant remaining after conference.
     *
     * @return list of created call events
     */
    protected Collection<PSEvent> createHangupEventsForRemainingParticipantsAfterConference() {
        // Pairs the participant the utility returns for ACTIVE with the one it returns for
        // DROPPED; the cached conference data is not used and the conference stage is not changed
        // in this scenario.
        FinesseParticipant activeParticipant = FinesseParticipantUtils.findParticipantInGivenState(participants,
                FinesseParticipant.State.ACTIVE);
        FinesseParticipant droppedParticipant = FinesseParticipantUtils.findParticipantInGivenState(participants,
                FinesseParticipant.State.DROPPED);

        if (activeParticipant == null || droppedParticipant == null) {
            logger.error(
                    "[HANGUP_REMAINING_PARTICIPANTS_AFTER_CONFERENCE] Failed to create call events for " +
                            "dialog: {}, because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }

        Collection<String> participantsForFirstCall = FinesseParticipantUtils
                .createParticipantsList(activeParticipant, droppedParticipant);
        CallEvent<FinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);
        FinesseHandlerUtils.setInboundCallParameters(firstCallEvent, activeParticipant, droppedParticipant,
                CallEvent.PSCallStatus.Hangup);
        FinesseHandlerUtils.setCallVariables(firstCallEvent, callVariables);
        logger.debug(
                "[HANGUP_REMAINING_PARTICIPANTS_AFTER_CONFERENCE] Inbound hangup event for {} and {} has " +
                        "been created for dialog: {}.",
                activeParticipant.getMediaAddress(), droppedParticipant.getMediaAddress(), dialogId);
        callEventsList.add(firstCallEvent);

        // Reverse leg only for an internal active participant, so this method yields one or two
        // events.
        if (FinesseParticipantUtils.isInternal(activeParticipant)) {
            Collection<String> participantsForSecondCall = FinesseParticipantUtils
                    .createParticipantsList(droppedParticipant, activeParticipant);
            CallEvent<FinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForSecondCall);
            FinesseHandlerUtils.setOutboundCallParameters(secondCallEvent, droppedParticipant, activeParticipant,
                    CallEvent.PSCallStatus.Hangup);
            FinesseHandlerUtils.setCallVariables(secondCallEvent, callVariables);
            logger.debug(
                    "[HANGUP_REMAINING_PARTICIPANTS_AFTER_CONFERENCE] Outbound hangup event for {} and {} " +
                            "has been created for dialog: {}.",
                    droppedParticipant.getMediaAddress(), activeParticipant.getMediaAddress(), dialogId);
            callEventsList.add(secondCallEvent);
        }

        return callEventsList;
    }

    /**
     * Creates a hangup event between the caller (the event's from address) and the dropped agent
     * remaining after conference.
     *
     * @param finesseCallEvent event object from Finesse
     * @return list of created call events
     */
    protected Collection<PSEvent> createConferenceHangupEvForLastParticipantAfterConference(
            FinesseCallEvent finesseCallEvent) {
        // The caller is built from the event's from address instead of being looked up in
        // participants, so only the dropped agent can be missing and abort the method.
        FinesseParticipant caller = new FinesseParticipant.ParticipantBuilder(finesseCallEvent.getFromAddress())
                .build();
        FinesseParticipant agent = FinesseParticipantUtils.findParticipantInGivenState(participants,
                FinesseParticipant.State.DROPPED);

        if (agent == null) {
            logger.error(
                    "[HANGUP_LAST_PARTICIPANT_AFTER_CONFERENCE] Failed to create call event for dialog: {}, " +
                            "because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }

        Collection<String> participantsForFirstCall = FinesseParticipantUtils
                .createParticipantsList(caller, agent);
        CallEvent<FinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);
        // A single inbound hangup, with no reversed leg, no isInternal check and no conference
        // stage change.
        FinesseHandlerUtils.setInboundCallParameters(firstCallEvent, caller, agent, CallEvent.PSCallStatus.Hangup);
        FinesseHandlerUtils.setCallVariables(firstCallEvent, callVariables);
        logger.debug(
                "[HANGUP_LAST_PARTICIPANT_AFTER_CONFERENCE] Inbound hangup event for {} and {} has been " +
                        "created for dialog: {}.",
                caller.getMediaAddress(), agent.getMediaAddress(), dialogId);
        callEventsList.add(firstCallEvent);

        return callEventsList;
    }

    /**
     * Creates default conference hangups for up to three participants in active, dropped or wrap up
     * state; events are created for each participant that is dropped or in wrap up.
     *
     * @return list of created call events
     */
    protected Collection<PSEvent> createConferenceHangupEvents() {
        // Up to three participants are picked by position among those in ACTIVE, DROPPED or
        // WRAP_UP: the overload without an index, then indexes 1 and 2.
        List<FinesseParticipant.State> acceptedPartsStatusesForPartsAssignment =
                Arrays.asList(FinesseParticipant.State.ACTIVE, FinesseParticipant.State.DROPPED,
                        FinesseParticipant.State.WRAP_UP);

        FinesseParticipant firstParticipant = FinesseParticipantUtils.findParticipantInOneOfStatuses(
                participants, acceptedPartsStatusesForPartsAssignment);
        FinesseParticipant secondParticipant = FinesseParticipantUtils.findParticipantInOneOfStatuses(
                participants, acceptedPartsStatusesForPartsAssignment, 1);
        FinesseParticipant thirdParticipant = FinesseParticipantUtils.findParticipantInOneOfStatuses(
                participants, acceptedPartsStatusesForPartsAssignment, 2);

        // Two participants are required; a missing third is tolerated because
        // createDefaultHangupEvForParts returns early when its remaining participant is null.
        if (firstParticipant == null || secondParticipant == null) {
            logger.error(
                    "[DEFAULT_CONFERENCE_HANGUP] Failed to create call events for dialog: {}, because of " +
                            "insufficient participants.", dialogId);
            return Collections.emptyList();
        }

        // The state list for event creation leaves out ACTIVE, so the helper is asked whether each
        // picked participant is dropped or in wrap up before any legs to it are built.
        List<FinesseParticipant.State> acceptedPartsStatusesForEvCreation =
                Arrays.asList(FinesseParticipant.State.DROPPED, FinesseParticipant.State.WRAP_UP);

        // Example: first and second both DROPPED, both internal, third null. First's block adds
        // (second, first) and (first, second); each call with the null third returns at once.
        // Second's block builds (first, second) and (second, first) from the same arguments and
        // the same from-address checks as before, which is why createDefaultHangupEvForParts
        // checks contains before adding.
        if (helper.shouldCreateDefaultHangupEvForPart(firstParticipant, acceptedPartsStatusesForEvCreation)) {
            createDefaultHangupEvForParts(firstParticipant, secondParticipant);
            createDefaultHangupEvForParts(firstParticipant, thirdParticipant);
        }
        if (helper.shouldCreateDefaultHangupEvForPart(secondParticipant, acceptedPartsStatusesForEvCreation)) {
            createDefaultHangupEvForParts(secondParticipant, firstParticipant);
            createDefaultHangupEvForParts(secondParticipant, thirdParticipant);
        }
        if (helper.shouldCreateDefaultHangupEvForPart(thirdParticipant, acceptedPartsStatusesForEvCreation)) {
            createDefaultHangupEvForParts(thirdParticipant, firstParticipant);
            createDefaultHangupEvForParts(thirdParticipant, secondParticipant);
        }

        return callEventsList;
    }

    /**
     * Builds the hangup leg with the remaining participant first and the monitored participant
     * second, plus the reversed leg when the remaining participant is internal. A null remaining
     * participant, such as an absent third slot, produces nothing.
     */
    protected void createDefaultHangupEvForParts(FinesseParticipant monitoredParticipant,
                                                 FinesseParticipant remainingParticipant) {
        if (remainingParticipant == null) {
            return;
        }

        Collection<String> participantsForFirstCall = FinesseParticipantUtils
                .createParticipantsList(remainingParticipant, monitoredParticipant);
        CallEvent<FinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);
        FinesseHandlerUtils.setCallVariables(firstCallEvent, callVariables);

        // Direction of the first leg: outbound when isParticipantAsFromAddress holds for the
        // monitored participant, otherwise inbound.
        if (FinesseParticipantUtils.isParticipantAsFromAddress(finesseCall, monitoredParticipant)) {
            FinesseHandlerUtils.setOutboundCallParameters(firstCallEvent, remainingParticipant,
                    monitoredParticipant, CallEvent.PSCallStatus.Hangup);
        } else {
            FinesseHandlerUtils.setInboundCallParameters(firstCallEvent, remainingParticipant,
                    monitoredParticipant, CallEvent.PSCallStatus.Hangup);
        }

        // Duplicates are dropped through List.contains, which relies on CallEvent.equals; both
        // orders of a pair are visited when both participants qualify, so this check keeps
        // repeated legs out of the result.
        if (!callEventsList.contains(firstCallEvent)) {
            logger.debug(
                    "[DEFAULT_CONFERENCE_HANGUP] {} hangup event for {} and {} has been created for dialog: {}.",
                    firstCallEvent.getDirection(), remainingParticipant.getMediaAddress(),
                    monitoredParticipant.getMediaAddress(), dialogId);
            callEventsList.add(firstCallEvent);
        } else {
            logger.debug(
                    "[DEFAULT_CONFERENCE_HANGUP] Omitting adding call event ({} hangup event between {} and " +
                            "{}) for dialog: {} to list, because of already existing object.",
                    firstCallEvent.getDirection(), remainingParticipant.getMediaAddress(),
                    monitoredParticipant.getMediaAddress(), dialogId);
        }

        // Only an internal remaining participant gets the reversed leg; for an external one only
        // the first leg is reported.
        if (FinesseParticipantUtils.isInternal(remainingParticipant)) {
            Collection<String> participantsForSecondCall = FinesseParticipantUtils
                    .createParticipantsList(monitoredParticipant, remainingParticipant);
            CallEvent<FinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForSecondCall);
            FinesseHandlerUtils.setCallVariables(secondCallEvent, callVariables);

            // The from-address test now uses the remaining participant, so both legs take their
            // direction from the same check on the second entry of their participant list.
            if (FinesseParticipantUtils.isParticipantAsFromAddress(finesseCall, remainingParticipant)) {
                FinesseHandlerUtils.setOutboundCallParameters(secondCallEvent, monitoredParticipant,
                        remainingParticipant, CallEvent.PSCallStatus.Hangup);
            } else {
                FinesseHandlerUtils.setInboundCallParameters(secondCallEvent, monitoredParticipant,
                        remainingParticipant, CallEvent.PSCallStatus.Hangup);
            }

            // The same duplicate check as the first leg; this reversed leg is the one most often
            // rebuilt when the other participant's pass creates the matching first leg.
            if (!callEventsList.contains(secondCallEvent)) {
                logger.debug(
                        "[DEFAULT_CONFERENCE_HANGUP] {} hangup event for {} and {} has been created for " +
                                "dialog: {}.", secondCallEvent.getDirection(), monitoredParticipant.getMediaAddress(),
                        remainingParticipant.getMediaAddress(), dialogId);
                callEventsList.add(secondCallEvent);
            } else {
                logger.debug(
                        "[DEFAULT_CONFERENCE_HANGUP] Omitting adding call event ({} hangup event between " +
                                "{} and {}) for dialog: {} to list, because of already existing object.",
                        secondCallEvent.getDirection(), monitoredParticipant.getMediaAddress(),
                        remainingParticipant.getMediaAddress(), dialogId);
            }
        }
    }

}
