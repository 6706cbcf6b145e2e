/*
 * Static helpers that turn Cisco Finesse dialog events into platform call events. They choose a
 * converter for the UCCE or UCCX environment and map dialog and agent states to a call status.
 * They also fill number, extension, direction and tag on a CallEvent, and test events by REST
 * method, dialog state, call type and participant shape. ensureIfCallEventIsInCorrectState makes
 * several REST calls to find the opposite agent's copy of the same call, then overwrites the
 * event's status when that agent's participant state gives a different one. The class keeps no
 * state of its own; the only shared value it reads is CiscoFinesseAdapter.environmentVersion.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.utils;

import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseCallEventUtils.isConference;

import com.evbenex.tcc.manager.CallData.CallDataSource;
import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallDirection;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallStatus;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseConferenceDetails;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseEnvironmentVersion;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.CiscoFinesseAdapter;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.RestClient;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent.CallState;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallVariable;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseEvent.Method;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseMediaProperties.CallType;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant;
import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.Ccm.User;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

@SuppressWarnings("deprecation")
public class FinesseHandlerUtils {

    private static final Logger logger = LoggerFactory.getLogger(FinesseHandlerUtils.class);

    /**
     * A new converter is created on every call, chosen by the prefix of the static
     * CiscoFinesseAdapter.environmentVersion, which must already be set. Any version string that
     * does not start with the UCCE name gets the UCCX converter, so an unknown environment is
     * treated as UCCX.
     */
    public static FinesseConverterUtils getFinesseConverterUtils() {
        if (CiscoFinesseAdapter.environmentVersion.startsWith(FinesseEnvironmentVersion.UCCE_ENV.getName())) { // if is UCCE env
            return new UcceConverterUtils();
        } else { // if not UCCE then deduce it is UCCX
            return new UccxConverterUtils();
        }
    }

    /**
     * The order of the checks decides the result. The agent's own state comes first, then the REST
     * method, then the dialog state. For example, a dialog in ACTIVE whose agent state is HELD
     * gives Held, and a DELETE event whose dialog state is ACTIVE gives Hangup.
     */
    public static PSCallStatus parseCallStatus(FinesseCallEvent finesseCallEvent) {
        String dialogId = finesseCallEvent.getId();

        // the agent's own call state is checked first, so that a held agent is reported as held
        String agentCallStatus = FinesseCallEventUtils.getAgentCallState(finesseCallEvent);
        if (agentCallStatus.equals("HELD")) {
            return PSCallStatus.Held;
        }

        // A DELETE event always maps to Hangup, whatever state the dialog reports, because this
        // test runs before the switch.
        if (FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, Method.DELETE)) { // if event is aborted or terminated
            return PSCallStatus.Hangup;
        }

        switch (finesseCallEvent.getState()) {

            case INITIATING:
            case INITIATED:
            case ALERTING:

                logger.info("Parsed call status for dialog: {} - returning ringing call status.", dialogId);
                return PSCallStatus.Ringing;

            case ACCEPTED:
            // A dialog-level HELD is reported as Connected, because hold is judged only from the
            // agent's own state above.
            case HELD:
            case ACTIVE:

                logger.info("Parsed call status for dialog: {} - returning connected call status.", dialogId);
                return PSCallStatus.Connected;

            case FAILED:
            case DROPPED:

                logger.info("Parsed call status for dialog: {} - returning hangup call status.", dialogId);
                return PSCallStatus.Hangup;

            // Any other dialog state yields null. setBasicCallParameters ignores a null status, so
            // the event keeps its previous status.
            default:

                return null;
        }
    }

    /**
     * Each value overwrites the event only when it is present. A null or empty number, a null or
     * empty extension, or a null status leaves the existing field untouched. The extension is
     * stored as a Ccm.Extension that holds only the number.
     */
    public static void setBasicCallParameters(CallEvent<FinesseCall> callEvent, String originatingPhoneNumber, String extensionNr, PSCallStatus callStatus) {
        if (StringUtils.isNotEmpty(originatingPhoneNumber)) {
            callEvent.setOriginatingPhoneNumber(originatingPhoneNumber);
        }
        if (StringUtils.isNotEmpty(extensionNr)) {
            callEvent.setExtension(Ccm.Extension.newBuilder().setNumber(extensionNr).build());
        }
        if (callStatus != null) {
            callEvent.setStatus(callStatus);
        }
    }

    /**
     * Delegates to the four-argument overload and then sets the tag only when it is non-null, so a
     * null tag keeps any tag already on the event.
     */
    public static void setInboundCallParameters(CallEvent<FinesseCall> callEvent, FinesseParticipant originatingParticipant, FinesseParticipant extensionNr, PSCallStatus callStatus, CallTag callTag) {
        setInboundCallParameters(callEvent, originatingParticipant, extensionNr, callStatus);
        if (callTag != null) {
            callEvent.setCallTag(callTag);
        }
    }

    /**
     * Numbers and status are copied only when both participants are non-null. If either is
     * missing, the status passed in is dropped as well, and only the Inbound direction is set.
     */
    public static void setInboundCallParameters(CallEvent<FinesseCall> callEvent, FinesseParticipant originatingParticipant, FinesseParticipant extensionNr, PSCallStatus callStatus) {
        if (originatingParticipant != null && extensionNr != null) {
            setBasicCallParameters(callEvent, originatingParticipant.getMediaAddress(), extensionNr.getMediaAddress(), callStatus);
        }
        callEvent.setDirection(PSCallDirection.Inbound);
    }

    /**
     * The string variant applies the tag before the direction. Empty or null numbers are filtered
     * inside setBasicCallParameters, not here.
     */
    public static void setInboundCallParameters(CallEvent<FinesseCall> callEvent, String originatingPhoneNumber, String extensionNr, PSCallStatus callStatus, CallTag callTag) {
        setBasicCallParameters(callEvent, originatingPhoneNumber, extensionNr, callStatus);
        if (callTag != null) {
            callEvent.setCallTag(callTag);
        }
        callEvent.setDirection(PSCallDirection.Inbound);
    }

    /**
     * Outbound counterpart of the participant-based overload with a tag; a null tag is skipped.
     */
    public static void setOutboundCallParameters(CallEvent<FinesseCall> callEvent, FinesseParticipant originatingParticipant, FinesseParticipant extensionNr, PSCallStatus callStatus, CallTag callTag) {
        setOutboundCallParameters(callEvent, originatingParticipant, extensionNr, callStatus);
        if (callTag != null) {
            callEvent.setCallTag(callTag);
        }
    }

    /**
     * As with the inbound variant, both participants must be non-null for numbers and status to be
     * set; the Outbound direction is set in every case.
     */
    public static void setOutboundCallParameters(CallEvent<FinesseCall> callEvent, FinesseParticipant originatingParticipant, FinesseParticipant extensionNr, PSCallStatus callStatus) {
        if (originatingParticipant != null && extensionNr != null) {
            setBasicCallParameters(callEvent, originatingParticipant.getMediaAddress(), extensionNr.getMediaAddress(), callStatus);
        }
        callEvent.setDirection(PSCallDirection.Outbound);
    }

    /**
     * Outbound counterpart of the string-based overload; only the direction differs from the
     * inbound version.
     */
    public static void setOutboundCallParameters(CallEvent<FinesseCall> callEvent, String originatingPhoneNumber, String extensionNr, PSCallStatus callStatus, CallTag callTag) {
        setBasicCallParameters(callEvent, originatingPhoneNumber, extensionNr, callStatus);
        if (callTag != null) {
            callEvent.setCallTag(callTag);
        }
        callEvent.setDirection(PSCallDirection.Outbound);
    }



    /**
     * Every Finesse call variable is added by name and value, marked with the CUSTOM source, in
     * the collection's iteration order.
     */
    public static void setCallVariables(CallEvent<FinesseCall> callEvent, Collection<FinesseCallVariable> callVariables) {
        callVariables.forEach(e -> callEvent.addCallData(e.name(), e.value(), CallDataSource.CUSTOM));
        logger.debug("Call variables have been set for dialog: {}.", callEvent.getCallId());
    }

    /**
     * Compares the event's REST method (getEvent) with the one requested, with the event's value
     * on the left of equals.
     */
    public static boolean isEventWithRestMethod(FinesseCallEvent finesseCallEvent, Method method) {
        boolean isEventWithRestMethod = finesseCallEvent.getEvent().equals(method);
        logger.debug("Checking if event's (dialog ID: {}) method is {} - {}", finesseCallEvent.getId(), method, isEventWithRestMethod);
        return isEventWithRestMethod;
    }

    /**
     * Same pattern as the method check, applied to the dialog state.
     */
    public static boolean isEventWithCallState(FinesseCallEvent finesseCallEvent, CallState state) {
        boolean isEventWithCallState = finesseCallEvent.getState().equals(state);
        logger.debug("Checking if event's (dialog ID: {}) state is {} - {}", finesseCallEvent.getId(), state, isEventWithCallState);
        return isEventWithCallState;
    }

    /**
     * True only when both the REST method and the dialog state match, for example a PUT event
     * whose dialog is ACTIVE.
     */
    public static boolean isEventWithRestMethodAndCallState(FinesseCallEvent finesseCallEvent, Method method, CallState state) {
        boolean isEventWithRestMethodAndCallState = finesseCallEvent.getEvent().equals(method) && finesseCallEvent.getState().equals(state);
        logger.debug("Checking if event's (dialog ID: {}) method is {} and state is {} - {}", finesseCallEvent.getId(), method, state, isEventWithRestMethodAndCallState);
        return isEventWithRestMethodAndCallState;
    }

    /**
     * Reads the call type from the event's media properties.
     */
    public static boolean isEventWithCallType(FinesseCallEvent finesseCallEvent, CallType callType) {
        boolean isEventWithCallType = finesseCallEvent.getMediaProperties().getCallType().equals(callType);
        logger.debug("Checking if event's (dialog ID: {}) call type is {} - {}", finesseCallEvent.getId(), callType, isEventWithCallType);
        return isEventWithCallType;
    }

    /**
     * Both ACD_IN and PREROUTE_ACD_IN count as ACD calls.
     */
    public static boolean checkIfEventWithCallTypeACD(FinesseCallEvent finesseCallEvent) {
        return FinesseHandlerUtils.isEventWithCallType(finesseCallEvent, CallType.ACD_IN)
                    || FinesseHandlerUtils.isEventWithCallType(finesseCallEvent, CallType.PREROUTE_ACD_IN);
    }

    /**
     * True only when the participants collection has exactly two entries, both a from-address
     * participant and a queue participant (matched by the CTI port regex) are found, and their
     * media addresses differ, ignoring case. For example, a caller and a queue port gives true,
     * and a third participant gives false. A single participant that matches both lookups also
     * gives false, because its address is compared with itself.
     */
    public static boolean isEventWithFromAddressAndQueueAsParticipantsOnly(FinesseCallEvent finesseCallEvent, Collection<FinesseParticipant> participants, String queueCtiPortsRegex) {
        FinesseParticipant fromAddress = FinesseParticipantUtils.findParticipantAsFromAddress(finesseCallEvent, participants);
        FinesseParticipant queue = FinesseParticipantUtils.findQueueParticipant(participants, queueCtiPortsRegex);
        boolean isEventWithFromAddressAndQueueAsParticipantsOnly = fromAddress != null && queue != null && participants.size() == 2
                && !fromAddress.getMediaAddress().equalsIgnoreCase(queue.getMediaAddress());
        logger.debug("Checking if in processed event (dialog ID: {}) there are only fromAddress and queue participants - {}", finesseCallEvent.getId(), isEventWithFromAddressAndQueueAsParticipantsOnly);
        return isEventWithFromAddressAndQueueAsParticipantsOnly;
    }

    /**
     * Collects the original caller, the original called number and the consult target from the
     * conference details into one set. When the details are null, an immutable empty set is
     * returned.
     */
    public static Set<String> createCachedMediaAddressesSet(FinesseConferenceDetails conferenceDetails) {
        if (conferenceDetails == null) {
            logger.debug("Conference details object is null, cannot proceed with creating cached media addresses set. Returning empty set.");
            return Collections.emptySet();
        }
        String originateCallerNumber = conferenceDetails.getOriginateCallerNumber();
        String originateCalledNumber = conferenceDetails.getOriginateCalledNumber();
        String consultCallTargetNumber = conferenceDetails.getConsultCallTargetNumber();
        // Duplicates collapse and null numbers are kept, so the set holds one to three entries.
        // For example, caller 100, called 200 and consult target 200 give {100, 200}.
        Set<String> cachedMediaAddresses = new HashSet<>(Arrays.asList(originateCallerNumber, originateCalledNumber, consultCallTargetNumber));
        logger.debug("Created cached media address set: {}", cachedMediaAddresses);
        return cachedMediaAddresses;
    }

    /**
     * Gives the distinct media addresses of the event's participants. When the participant
     * collection is null, an immutable empty set is returned.
     */
    public static Set<String> createEventMediaAddressesSet(FinesseCallEvent finesseCallEvent) {
        Collection<FinesseParticipant> eventParticipants = finesseCallEvent.getParticipants();
        if (eventParticipants == null) {
            logger.debug("There are no participants in event, cannot proceed with creating event media addresses set. Returning empty list.");
            return Collections.emptySet();
        }
        Set<String> eventParticipantsAddresses = finesseCallEvent.getParticipants().stream().map(FinesseParticipant::getMediaAddress).collect(Collectors.toSet());
        logger.debug("Created event media addresses set: {}", eventParticipantsAddresses);
        return eventParticipantsAddresses;
    }

    /**
     * Every condition must hold. The dialog must be a conference with exactly three participants,
     * at least one of them DROPPED or in WRAP_UP. The event must be a PUT or DELETE, and the
     * dialog state must still be ACTIVE. For example, a PUT on an ACTIVE conference where one of
     * three parties has dropped gives true.
     */
    public static boolean isEndOfConferenceEventProcessed(FinesseCallEvent finesseCallEvent) {
        Collection<FinesseParticipant> participants = finesseCallEvent.getParticipants();
        boolean isEndOfConferenceEventProcessed = isConference(finesseCallEvent)
                && participants.size() == 3
                && participants.stream().anyMatch(p ->
                    p.getState().equals(FinesseParticipant.State.DROPPED) || p.getState().equals(FinesseParticipant.State.WRAP_UP))
                && (isEventWithRestMethod(finesseCallEvent, Method.PUT) || isEventWithRestMethod(finesseCallEvent, Method.DELETE))
                && isEventWithCallState(finesseCallEvent, CallState.ACTIVE);
        logger.debug("Checking if event (dialog ID: {}) is end-of-conference event: {}", finesseCallEvent.getId(), isEndOfConferenceEventProcessed);
        return isEndOfConferenceEventProcessed;
    }



    /**
     * Compares the status of the call event with the status parsed from the opposite agent's participant state,
     * taken from the Dialog API, and updates the call event status when they differ.
     */
    public static void ensureIfCallEventIsInCorrectState(RestClient restClient, CallEvent<FinesseCall> callEvent, User oppositeAgent, Collection<FinesseParticipant> callParticipants)
            throws IOException, ParserConfigurationException, SAXException {

        // Each check below returns early and leaves the call event's status unchanged, so a failed
        // lookup never alters the event.
        if (restClient == null) {
            logger.info("REST Client object is null - cannot proceed with ensuring if call event is in correct state.");
            return;
        }

        if (oppositeAgent == null) {
            logger.info("There is no user object with provided extension number - cannot proceed with ensuring if call event is in correct state.");
            return;
        }

        // The status is captured before any REST call, so the comparison at the end uses the value
        // the event held on entry.
        PSCallStatus callStatusBasedOnCallEvent = callEvent.getStatus();

        // Only the agent's first extension is used. It later selects the agent's own entry among
        // the dialog's participants.
        String extensionNr = oppositeAgent.getExtensions(0).getNumber();
        if (StringUtils.isEmpty(extensionNr)) {
            logger.info("Cannot get agent's extension number - cannot proceed with ensuring if call event is in correct state.");
            return;
        }

        // Fetches every dialog ID of the opposite agent. IO and XML parsing exceptions from these
        // REST calls propagate to the caller.
        List<String> dialogIdsList = restClient.getDialogIdsList(oppositeAgent);

        if (CollectionUtils.isEmpty(dialogIdsList)) {
            logger.info("Cannot get list of dialog IDs for agent: {} with extension number: {} - cannot proceed with ensuring if call event is in correct state.",
                    oppositeAgent.getUsername(), extensionNr);
            return;
        }

        // The media addresses of the current call's participants serve as a fingerprint for
        // finding the same call among the opposite agent's dialogs.
        Set<String> participantsAddresses = callParticipants.stream()
                .map(FinesseParticipant::getMediaAddress)
                .collect(Collectors.toSet());

        if (CollectionUtils.isEmpty(participantsAddresses)) {
            logger.info("Cannot get set of participants addresses - cannot proceed with ensuring if call event is in correct state.");
            return;
        }

        // The REST client matches each dialog's participants against the fingerprint and returns
        // the matching dialog's ID, or an empty value when none matches.
        String oppositeParticipantDialogId = restClient.findDialogIdByMatchingPartsLists(oppositeAgent, dialogIdsList, participantsAddresses);

        if (StringUtils.isEmpty(oppositeParticipantDialogId)) {
            logger.info("Cannot get opposite participant dialog ID - cannot proceed with ensuring if call event is in correct state.");
            return;
        }

        Collection<FinesseParticipant> partsOfOppositePartDialog = restClient.getParticipantsBasedOnDialogApi(oppositeAgent, oppositeParticipantDialogId);

        if (partsOfOppositePartDialog == null) {
            logger.info("Cannot get participants of opposite participant's dialog - cannot proceed with ensuring if call event is in correct state.");
            return;
        }

        // The agent is found by exact, case-sensitive equality between media address and
        // extension, unlike the case-insensitive match used for queue participants.
        FinesseParticipant oppositeParticipantFromDialogApi = partsOfOppositePartDialog.stream()
                .filter(p -> p.getMediaAddress().equals(extensionNr))
                .findFirst()
                .orElse(null);

        if (oppositeParticipantFromDialogApi == null) {
            logger.info("Cannot find opposite participant on the basis of opposite participant's dialog from Dialog API - cannot proceed with ensuring if call event is in correct state.");
            return;
        }

        PSCallStatus callStatusParsedFromParticipantState = FinesseParticipantUtils.parseParticipantStatus(oppositeParticipantFromDialogApi);

        // Only a differing status is written back. For example, an event held as Connected whose
        // opposite participant parses as Held is switched to Held.
        if (!callStatusBasedOnCallEvent.equals(callStatusParsedFromParticipantState)) {
            logger.info("Call status parsed from opposite participant state taken from Dialog API (status: {}), is not equal to call status determined on" +
                            " the basis of processed Finesse call event (status: {}) - updating call event status to: {}.",
                            callStatusParsedFromParticipantState, callStatusBasedOnCallEvent, callStatusParsedFromParticipantState);
            callEvent.setStatus(callStatusParsedFromParticipantState);
        } else {
            logger.info("Call statuses are equal - call event is in correct state.");
        }

    }

}
