package com.evbenex.tcc.phonesystem.ciscofinesse.event.conference;

import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseConferenceDetails;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseConferenceStage;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Predicates that decide which supplementary hangup events a conference call event calls for, plus
 * the one write to the shared conference state. conferenceData is keyed by conference controller
 * address, and in this class only changeConferenceStage writes to it.
 */
public abstract class FinesseConfHangupEvHelperBase {

    private static final Logger logger = LoggerFactory.getLogger(FinesseConfHangupEvHelperBase.class);

    protected final Map<String, FinesseConferenceDetails> conferenceData;
    protected final String queueCtiRoutePointRegex;

    /**
     * Keeps the caller's map itself rather than a copy, so a stage change made here is seen by
     * every holder of the same map.
     */
    public FinesseConfHangupEvHelperBase(Map<String, FinesseConferenceDetails> conferenceData, String queueCtiRoutePointRegex) {
        this.conferenceData = conferenceData;
        this.queueCtiRoutePointRegex = queueCtiRoutePointRegex;
    }

    /**
     * Supplementary hangup events for an ongoing conference are generated only when:
     * - there are still three participants (conference controller and two other parties),
     * - the event was sent with PUT or DELETE method,
     * - the conference has been created before (CREATED conference stage).
     */
    private boolean shouldCreateHangupEvForOngoingConf(FinesseCallEvent finesseCallEvent, FinesseConferenceDetails conferenceDetails) {
        // The count of three includes the participant being dropped, so this matches the event
        // where one party leaves and two stay. Because of short-circuiting the stage is read last;
        // a null stage throws only once count and method already match.
        boolean shouldCreateHangupEvForOngoingConf = (finesseCallEvent.getParticipants().size() == 3) &&
                (FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.PUT)
                        || FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.DELETE)) &&
                (conferenceDetails.getConferenceStage().equals(FinesseConferenceStage.CREATED));

        logger.debug("Checking if hangup events for ongoing conference should be created " +
                "for dialog: {} - {}.", finesseCallEvent.getId(), shouldCreateHangupEvForOngoingConf);

        return shouldCreateHangupEvForOngoingConf;
    }


    /**
     * Check if conference controller has handed over a standard conference.
     * <p>
     * In standard conference:
     * - conference controller is the originate called party.
     * <p>
     * Therefore, in the particular call event originating in standard conference we should have:
     * - conference's originate called party, which is also the conference controller, being dropped.
     */
    protected boolean doesConfControllerHandOverStandardConference(FinesseCallEvent finesseCallEvent,
                                                                   FinesseConferenceDetails conferenceDetails,
                                                                   String conferenceControllerAddress) {
        Collection<FinesseParticipant> eventParticipants = finesseCallEvent.getParticipants();
        String originateCalledNumber = conferenceDetails.getOriginateCalledNumber();

        // Null when no participant in the event is DROPPED. Only this one returned participant is
        // compared below, even if the event lists more.
        FinesseParticipant droppedParticipant = FinesseParticipantUtils.findParticipantInGivenState(eventParticipants, FinesseParticipant.State.DROPPED);

        // The null test must stay first, since the address comparisons below call getMediaAddress
        // on it. Requiring both the originate called number and the controller address means the
        // controller itself left. Example: called 2001, controller 2001, dropped 2001 gives true;
        // dropped 3001 gives false.
        boolean doesConfControllerHandOverStandardConference = (droppedParticipant != null) &&
                (shouldCreateHangupEvForOngoingConf(finesseCallEvent, conferenceDetails)) &&
                (droppedParticipant.getMediaAddress().equals(originateCalledNumber)) &&
                (droppedParticipant.getMediaAddress().equals(conferenceControllerAddress));

        logger.debug("Checking if conference handover events after standard conference should be created " +
                "for dialog: {} - {}.", finesseCallEvent.getId(), doesConfControllerHandOverStandardConference);

        return doesConfControllerHandOverStandardConference;
    }

    /**
     * Check if conference controller has handed over an alternative conference.
     * <p>
     * In alternative conference:
     * - conference controller is the originate caller party.
     * <p>
     * Therefore, in the particular call event originating in alternative conference we should have:
     * - conference's originate caller party, which is also the conference controller, being dropped.
     */
    protected boolean doesConfControllerHandOverAlternativeConference(FinesseCallEvent finesseCallEvent,
                                                                      FinesseConferenceDetails conferenceDetails,
                                                                      String conferenceControllerAddress) {
        Collection<FinesseParticipant> eventParticipants = finesseCallEvent.getParticipants();
        String originateCallerNumber = conferenceDetails.getOriginateCallerNumber();

        FinesseParticipant droppedParticipant = FinesseParticipantUtils.findParticipantInGivenState(eventParticipants, FinesseParticipant.State.DROPPED);

        // Same shape as the standard check, but compared against the originate caller number,
        // which is the controller's role in an alternative conference.
        boolean doesConfControllerHandOverAlternativeConference = (droppedParticipant != null) &&
                (shouldCreateHangupEvForOngoingConf(finesseCallEvent, conferenceDetails)) &&
                (droppedParticipant.getMediaAddress().equals(originateCallerNumber)) &&
                (droppedParticipant.getMediaAddress().equals(conferenceControllerAddress));

        logger.debug("Checking if conference handover events after alternative conference should be created " +
                "for dialog: {} - {}.", finesseCallEvent.getId(), doesConfControllerHandOverAlternativeConference);

        return doesConfControllerHandOverAlternativeConference;
    }

    /**
     * Check if third party hung up call while in standard conference.
     * <p>
     * In standard conference:
     * - conference controller is the originate called party.
     * <p>
     * Therefore, in the particular call event originating in standard conference we should have:
     * - conference's originate caller party, which is not the conference controller, being dropped.
     */
    protected boolean doesThirdPartyHangupCallWhileInStandardConference(FinesseCallEvent finesseCallEvent,
                                                                        FinesseConferenceDetails conferenceDetails,
                                                                        String conferenceControllerAddress) {
        Collection<FinesseParticipant> eventParticipants = finesseCallEvent.getParticipants();
        String originateCallerNumber = conferenceDetails.getOriginateCallerNumber();

        FinesseParticipant droppedParticipant = FinesseParticipantUtils.findParticipantInGivenState(eventParticipants, FinesseParticipant.State.DROPPED);

        // Only requires the dropped party to be the originate caller and not the controller. It
        // does not check that the controller is the originate called party, so the standard case
        // is inferred from who dropped.
        boolean doesThirdPartyHangupCallWhileInStandardConference = (droppedParticipant != null) &&
                (shouldCreateHangupEvForOngoingConf(finesseCallEvent, conferenceDetails)) &&
                (droppedParticipant.getMediaAddress().equals(originateCallerNumber)) &&
                (!droppedParticipant.getMediaAddress().equals(conferenceControllerAddress));

        logger.debug("Checking if conference hangup events after third party's hangup in standard conference should be created " +
                "for dialog: {} - {}.", finesseCallEvent.getId(), doesThirdPartyHangupCallWhileInStandardConference);

        return doesThirdPartyHangupCallWhileInStandardConference;
    }

    /**
     * Check if third party hung up call while in alternative conference.
     * <p>
     * In alternative conference:
     * - conference controller is the originate caller party.
     * <p>
     * Therefore, in the particular call event originating in alternative conference we should have:
     * - conference's originate called party, which is not the conference controller, being dropped.
     */
    protected boolean doesThirdPartyHangupCallWhileInAlternativeConference(FinesseCallEvent finesseCallEvent,
                                                                           FinesseConferenceDetails conferenceDetails,
                                                                           String conferenceControllerAddress) {
        Collection<FinesseParticipant> eventParticipants = finesseCallEvent.getParticipants();
        String originateCalledNumber = conferenceDetails.getOriginateCalledNumber();

        FinesseParticipant droppedParticipant = FinesseParticipantUtils.findParticipantInGivenState(eventParticipants, FinesseParticipant.State.DROPPED);

        // Mirror of the standard third-party check with caller and called numbers swapped.
        boolean doesThirdPartyHangupCallWhileInAlternativeConference = (droppedParticipant != null) &&
                (shouldCreateHangupEvForOngoingConf(finesseCallEvent, conferenceDetails)) &&
                (droppedParticipant.getMediaAddress().equals(originateCalledNumber)) &&
                (!droppedParticipant.getMediaAddress().equals(conferenceControllerAddress));

        logger.debug("Checking if conference hangup events after third party's hangup in alternative conference should be created " +
                "for dialog: {} - {}.", finesseCallEvent.getId(), doesThirdPartyHangupCallWhileInAlternativeConference);

        return doesThirdPartyHangupCallWhileInAlternativeConference;
    }

    /**
     * Check if consult call target hung up call while in (standard or alternative) conference.
     * <p>
     * In the particular call event we should have:
     * - consult call target of a conference controller (party in conference that is not the conference controller),
     * being dropped.
     */
    protected boolean doesConsultCallTargetHangupCallWhileInConference(FinesseCallEvent finesseCallEvent,
                                                                       FinesseConferenceDetails conferenceDetails,
                                                                       String conferenceControllerAddress) {
        Collection<FinesseParticipant> eventParticipants = finesseCallEvent.getParticipants();
        String consultCallTargetNumber = conferenceDetails.getConsultCallTargetNumber();

        FinesseParticipant droppedParticipant = FinesseParticipantUtils.findParticipantInGivenState(eventParticipants, FinesseParticipant.State.DROPPED);

        // Makes no standard or alternative distinction. The two methods below narrow it by
        // comparing the controller address with one originate number.
        boolean doesConsultCallTargetHangupCallWhileInConference = (droppedParticipant != null) &&
                (shouldCreateHangupEvForOngoingConf(finesseCallEvent, conferenceDetails)) &&
                (droppedParticipant.getMediaAddress().equals(consultCallTargetNumber)) &&
                (!droppedParticipant.getMediaAddress().equals(conferenceControllerAddress));

        logger.debug("Checking if conference hangup events after consult call target's hangup in conference should be created " +
                "for dialog: {} - {}.", finesseCallEvent.getId(), doesConsultCallTargetHangupCallWhileInConference);

        return doesConsultCallTargetHangupCallWhileInConference;
    }

    /**
     * Check if consult call target hung up call while in standard conference.
     * <p>
     * In standard conference:
     * - conference controller is the originate called party.
     */
    protected boolean doesConsultCallTargetHangupCallWhileInStandardConference(FinesseCallEvent finesseCallEvent,
                                                                               FinesseConferenceDetails conferenceDetails,
                                                                               String conferenceControllerAddress) {
        String originateCalledNumber = conferenceDetails.getOriginateCalledNumber();

        // originateCalledNumber is dereferenced only after the general check is true, so a null
        // number throws only in that case.
        boolean doesConsultCallTargetHangupCallWhileInStandardConference = doesConsultCallTargetHangupCallWhileInConference(finesseCallEvent, conferenceDetails, conferenceControllerAddress) &&
                (originateCalledNumber.equals(conferenceControllerAddress));

        logger.debug("Checking if conference hangup events after consult call target's hangup in standard conference should be created " +
                "for dialog: {} - {}.", finesseCallEvent.getId(), doesConsultCallTargetHangupCallWhileInStandardConference);

        return doesConsultCallTargetHangupCallWhileInStandardConference;
    }

    /**
     * Check if consult call target hung up call while in alternative conference.
     * <p>
     * In alternative conference:
     * - conference controller is the originate caller party.
     */
    protected boolean doesConsultCallTargetHangupCallWhileInAlternativeConference(FinesseCallEvent finesseCallEvent,
                                                                                  FinesseConferenceDetails conferenceDetails,
                                                                                  String conferenceControllerAddress) {
        String originateCallerNumber = conferenceDetails.getOriginateCallerNumber();

        // Same as the standard variant, using the originate caller number instead.
        boolean doesConsultCallTargetHangupCallWhileInAlternativeConference = doesConsultCallTargetHangupCallWhileInConference(finesseCallEvent, conferenceDetails, conferenceControllerAddress) &&
                (originateCallerNumber.equals(conferenceControllerAddress));

        logger.debug("Checking if conference hangup events after consult call target's hangup in alternative conference should be created " +
                "for dialog: {} - {}.", finesseCallEvent.getId(), doesConsultCallTargetHangupCallWhileInAlternativeConference);

        return doesConsultCallTargetHangupCallWhileInAlternativeConference;
    }

    /**
     * True when a dropped participant is present, the event was sent with PUT or DELETE method
     * and there are only two remaining participants.
     */
    protected boolean shouldCreateHangupEventsForRemainingParticipantsAfterConference(FinesseCallEvent finesseCallEvent) {
        Collection<FinesseParticipant> eventParticipants = finesseCallEvent.getParticipants();
        FinesseParticipant participant = FinesseParticipantUtils.findParticipantInGivenState(eventParticipants, FinesseParticipant.State.DROPPED);

        // Unlike the ongoing-conference check, the conference stage is not consulted here. Exactly
        // two participants, one of them dropped, is the event that ends the conference for the
        // remaining parties.
        boolean shouldCreateHangupEventsForRemainingParticipantsAfterConference = (participant != null) &&
                (FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.PUT) ||
                        FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.DELETE)) &&
                (finesseCallEvent.getParticipants().size() == 2);

        logger.debug("Checking if hangup events for remaining participants after conference should be created " +
                "for dialog: {} - {}.", finesseCallEvent.getId(), shouldCreateHangupEventsForRemainingParticipantsAfterConference);

        return shouldCreateHangupEventsForRemainingParticipantsAfterConference;
    }

    /**
     * True only for a DELETE event whose single listed participant is DROPPED. PUT is accepted by
     * the two-participant check but not here.
     */
    protected boolean shouldCreateHangupEventForLastParticipantAfterConference(FinesseCallEvent finesseCallEvent) {
        Collection<FinesseParticipant> eventParticipants = finesseCallEvent.getParticipants();
        FinesseParticipant participant = FinesseParticipantUtils.findParticipantInGivenState(eventParticipants, FinesseParticipant.State.DROPPED);

        boolean isOneParticipantAndIsDropped = participant != null &&
                (FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.DELETE)) &&
                (eventParticipants.size() == 1);

        logger.debug("Checking if conference hangup event for last participant after conference should be created " +
                "for dialog: {} - {}", finesseCallEvent.getId(), isOneParticipantAndIsDropped);

        return isOneParticipantAndIsDropped;
    }

    /**
     * Change stage of conference controlled by conference controller's address to ENDED.
     *
     * @param dialogId contains data about to which call conversation stage of conference should be changed.
     * @param conferenceDetails - conference object containing information about stage of conference.
     */
    protected void changeConferenceStage(String dialogId,
                                         FinesseConferenceDetails conferenceDetails,
                                         String conferenceControllerAddress) {
        String originateCallerNumber = conferenceDetails.getOriginateCallerNumber();
        String originateCalledNumber = conferenceDetails.getOriginateCalledNumber();
        String consultCallTargetNumber = conferenceDetails.getConsultCallTargetNumber();
        // getConferenceStage() must be non-null here, or this line throws. The empty check below
        // only covers a stage whose name is null or empty, and in that case the map is left
        // untouched.
        String conferenceStage = conferenceDetails.getConferenceStage().getName();

        if (StringUtils.isEmpty(conferenceStage)) {
            logger.debug("Cannot retrieve information about stage of conference controlled by: {} for dialog: {}.",
                    conferenceControllerAddress, dialogId);
            return;
        }

        logger.debug("In dialog: {}, in conference controlled by: {} stage value is: {}.",
                dialogId, conferenceControllerAddress, conferenceStage);

        // Rebinds the parameter to a new object, so the caller's instance keeps its old stage.
        // Only the three numbers and the ENDED stage are carried into the replacement.
        conferenceDetails = new FinesseConferenceDetails.FinesseConferenceDetailsBuilder()
                .buildOriginateCallerNumber(originateCallerNumber)
                .buildOriginateCalledNumber(originateCalledNumber)
                .buildConsultCallTargetNumber(consultCallTargetNumber)
                .buildConferenceStage(FinesseConferenceStage.ENDED)
                .build();

        logger.debug("Conference details object (dialog ID: {}) has been overwritten " +
                        "using following data: originate caller number: {}, originate called number: {}, " +
                        "consult call target number: {}, conference stage: {}.",
                dialogId, originateCallerNumber, originateCalledNumber, consultCallTargetNumber, FinesseConferenceStage.ENDED.getName());

        // Replaces any entry stored under this controller address; later lookups by that address
        // see ENDED.
        conferenceData.put(conferenceControllerAddress, conferenceDetails);

        logger.debug("Changed information about conference controlled by: {} (dialog ID: {}) - stage has been changed to: {}.",
                conferenceControllerAddress, dialogId, FinesseConferenceStage.ENDED.getName());
    }

    /**
     * @param participant           participant to check.
     * @param acceptedPartsStatuses list with statuses which are accepted for creating default hangup events.
     * @return true - if participant is an agent in one of accepted statuses,
     * false - otherwise.
     */
    protected boolean shouldCreateDefaultHangupEvForPart(FinesseParticipant participant, List<FinesseParticipant.State> acceptedPartsStatuses) {

        // The checks run in order: null, then agent, then state. Each failure returns false with
        // its own debug line, and the null test must stay first because the later ones read the
        // participant.
        if (participant == null) {
            logger.debug("shouldCreateDefaultHangupEvForPart(): participant is null, cannot proceed with creating default conference hangup events.");
            return false;
        }

        if (!FinesseParticipantUtils.isInternal(participant)) {
            logger.debug("shouldCreateDefaultHangupEvForPart(): participant with address: {} is not an agent, cannot proceed with creating default conference hangup events.", participant.getMediaAddress());
            return false;
        }

        if (!FinesseParticipantUtils.isParticipantInOneOfStatuses(participant, acceptedPartsStatuses)) {
            logger.debug("shouldCreateDefaultHangupEvForPart(): participant with address: {} is not in one of listed statuses: {}, cannot proceed with creating default conference hangup events.", participant.getMediaAddress(), acceptedPartsStatuses);
            return false;
        }

        logger.debug("shouldCreateDefaultHangupEvForPart(): participant with address: {} is an agent and is in one of listed statuses: {}, proceeding with creating default conference hangup events.", participant.getMediaAddress(), acceptedPartsStatuses);
        return true;
    }
}
