/*
 * Turns Finesse consult dialog events for UCCE into phone-system call events, putting three
 * special cases ahead of the base-class handling and replacing how held or connected consult
 * events are built. getCallEvents resets the per-event state inherited from the base class, then
 * tests the cases in a fixed order: outbound ringing, a consult ringing event to drop during a
 * blind transfer, and consult ringing toward an extension outside agentExtensions; anything else
 * goes to the base class. The blind-transfer check reads and rewrites a map of transfer details
 * keyed by the initiator's number, and keeps the last entry it read in a field across events.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.consult;

import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.ProxyData;
import com.evbenex.tcc.phonesystem.ciscofinesse.UcceBlindTransferDetails;
import com.evbenex.tcc.phonesystem.ciscofinesse.UcceConsultEvHandlerData;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.RestClient;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseMediaProperties;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.RestClientProvider;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.evbenex.tcc.manager.psevents.CallEvent.PSCallStatus.Ringing;
import static com.evbenex.tcc.phonesystem.ciscofinesse.adapter.CiscoFinesseAdapter.agentExtensions;
import static com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant.State.ACTIVE;
import static com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant.State.ALERTING;
import static com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant.State.HELD;
import static com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant.State.INITIATED;
import static com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant.State.INITIATING;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseCallEventUtils.isQueuedAgentsCall;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils.setCallVariables;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils.setOutboundCallParameters;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.createParticipantsList;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.findAgentInGivenState;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.findParticipantInGivenState;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.findParticipantInOneOfStatuses;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.findParticipantWithMediaAddress;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.isInternal;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.isParticipantAsFromAddress;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.isParticipantInGivenStatus;

/**
 * Handles UCCE consult events; the events are built in the shared base-class fields, which each
 * call to getCallEvents overwrites, so one handler serves one event at a time.
 */
public class UcceConsultEvHandler extends FinesseConsultEvHandlerBase {
    private static final Logger logger = LoggerFactory.getLogger(UcceConsultEvHandler.class);

    private final String currentHost;
    private final Ccm.User adminUser;
    private final ProxyData proxyData;
    private final Map<String, Ccm.User> extensionCache;
    /**
     * Blind transfer details keyed by the transfer initiator's number: lookups use the event's
     * from-address, and overwriteBlindTransferDetails writes back under the same key. It may be
     * null, in which case no lookup is attempted.
     */
    private final Map<String, UcceBlindTransferDetails> ucceBlindTransferData;
    private final RestClientProvider restClientProvider;

    /**
     * Unlike the base-class fields, this is not reset by getCallEvents: it is replaced only when
     * the retrieval conditions hold or when the entry is overwritten, so otherwise the value read
     * for an earlier event stays in use.
     */
    private UcceBlindTransferDetails cachedBlindTransferDetails;

    public UcceConsultEvHandler(UcceConsultEvHandlerData consultEvHandlerData) {
        super(consultEvHandlerData);
        this.currentHost = consultEvHandlerData.getCurrentHost();
        this.adminUser = consultEvHandlerData.getAdminUser();
        this.proxyData = consultEvHandlerData.getProxyData();
        this.extensionCache = consultEvHandlerData.getExtensionCache();
        this.ucceBlindTransferData = consultEvHandlerData.getUcceBlindTransferData();
        // Each handler builds its own provider; a REST client is requested from it on every state
        // check in createConsultHeldOrConnectedEvents rather than being held.
        this.restClientProvider = new RestClientProvider();
    }

    @Override
    public Collection<? extends PSEvent> getCallEvents(FinesseCallEvent finesseCallEvent, Collection<FinesseParticipant> participants) {
        // Fresh state for this event; the create methods append to callEventsList and return it,
        // so events from an earlier call never leak into this result.
        callEventsList = new ArrayList<>();
        finesseCall = new FinesseCall(finesseCallEvent);
        dialogId = finesseCallEvent.getId();
        callVariables = finesseCallEvent.getMediaProperties().getCallVariables();
        this.participants = participants;

        // The blind-transfer check runs for every event that is not outbound ringing, because
        // besides answering it loads and may rewrite the cached transfer details. If it returns
        // true, the not-monitored-extension check and the base class are skipped.
        if (shouldCreateOutboundRingingEvent(finesseCallEvent)) {
            logger.debug("Creating outbound ringing event for dialog: {}.", dialogId);
            return createOutboundRingingEvent(finesseCallEvent);
        } else if (shouldIgnoreConsultRingingEvInBlindTransfer(finesseCallEvent)) {
            logger.debug("Ignoring consult ringing event in blind transfer for dialog: {}.", dialogId);
            return Collections.emptyList();
        } else if (shouldCreateConsultRingingEvWithNotMonitoredExtension(finesseCallEvent)) {
            logger.debug("Creating consult ringing event with not monitored extension for dialog: {}.", dialogId);
            return createConsultRingingEvWithNotMonitoredExtension();
        } else {
            return super.getCallEvents(finesseCallEvent, participants);
        }
    }

    /**
     * Returns null when the event has no from-address, when the details map is null, or when no
     * entry exists for that number; only the first two cases are logged as errors.
     */
    private UcceBlindTransferDetails getCachedBlindTransferDetails(final FinesseCallEvent finesseCallEvent) {
        final String transferInitiatorNumber = finesseCallEvent.getFromAddress();

        UcceBlindTransferDetails cachedBlindTransferDetails = null;

        if (StringUtils.isNotEmpty(transferInitiatorNumber) && ucceBlindTransferData != null) {
            cachedBlindTransferDetails = ucceBlindTransferData.get(transferInitiatorNumber);
        } else {
            logger.error("Cannot find blind transfer details in cache based on dialog: {}, because there is no information about transfer initiator.", dialogId);
        }

        logger.debug("Retrieved cached blind transfer details: {} based on dialog: {}.", cachedBlindTransferDetails, dialogId);

        return cachedBlindTransferDetails;
    }

    /**
     * Example: agent 1001 in INITIATING dials 5551234; the result is one Ringing outbound event
     * whose participant list holds the target and 1001. With no INITIATING agent an empty list is
     * returned.
     */
    private Collection<PSEvent> createOutboundRingingEvent(final FinesseCallEvent finesseCallEvent) {
        FinesseParticipant callingAgent = findAgentInGivenState(participants, INITIATING);
        if (callingAgent == null) {
            logger.error("Failed to create outbound ringing event for dialog: {}, because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }
        // The far end is not among the participants (the guard requires exactly one), so it is
        // built from the event's to-address alone.
        FinesseParticipant targetParticipant = new FinesseParticipant.ParticipantBuilder(finesseCallEvent.getToAddress()).build();
        Collection<String> participantsForCall = createParticipantsList(targetParticipant, callingAgent);

        CallEvent<FinesseCall> callEvent = new CallEvent<>(finesseCall, participantsForCall);
        setOutboundCallParameters(callEvent, targetParticipant, callingAgent, Ringing, null);
        setCallVariables(callEvent, callVariables);
        logger.debug("Ringing outbound event for {} and {} has been created for dialog: {}.", targetParticipant.getMediaAddress(),
                callingAgent.getMediaAddress(), dialogId);
        callEventsList.add(callEvent);

        return callEventsList;
    }

    /**
     * Builds a ringing event for a consult toward an extension outside agentExtensions, with the
     * INITIATED participant as caller and the ALERTING one as called.
     */
    private Collection<PSEvent> createConsultRingingEvWithNotMonitoredExtension() {
        FinesseParticipant caller = findParticipantInGivenState(participants, INITIATED);
        FinesseParticipant called = findParticipantInGivenState(participants, ALERTING);

        if (caller == null || called == null) {
            logger.error("Failed to create consult ringing event with not monitored extension for dialog: {}, because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }

        // Only an internal caller gets an event; for an external caller the empty list is
        // returned, so nothing is emitted and the base class is not consulted either.
        if (isInternal(caller)) {
            Collection<String> participantsForCall = createParticipantsList(caller, called);
            CallEvent<FinesseCall> callEvent = new CallEvent<>(finesseCall, participantsForCall);
            setOutboundCallParameters(callEvent, called, caller, CallEvent.PSCallStatus.Ringing);
            setCallVariables(callEvent, callVariables);
            logger.debug("Outbound ringing event for {} and {} has been created for dialog: {}.", called.getMediaAddress(),
                    caller.getMediaAddress(), dialogId);
            callEventsList.add(callEvent);
        }
        return callEventsList;
    }

    @Override
    protected Collection<PSEvent> createConsultHeldOrConnectedEvents(FinesseCallEvent finesseCallEvent) {
        // Both ACTIVE and HELD count, so the same pairing is found whether the consult leg is
        // connected or one side is on hold.
        final List<FinesseParticipant.State> acceptedParticipantStatuses = Arrays.asList(ACTIVE, HELD);
        final FinesseParticipant firstParticipant = findParticipantInOneOfStatuses(participants, acceptedParticipantStatuses);
        // The two lookups differ only by the extra argument 1; both must find a participant or
        // nothing is built.
        final FinesseParticipant secondParticipant = findParticipantInOneOfStatuses(participants, acceptedParticipantStatuses, 1);

        if (firstParticipant == null || secondParticipant == null) {
            logger.error("Failed to create consult held or connected events for dialog: {}, because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }

        // Each internal participant gets its own event, built from its side with the other as the
        // opposite party, so a consult between two internal agents yields two events and one
        // between two external parties yields none.
        if (isInternal(firstParticipant)) {
            final CallEvent<FinesseCall> firstCallEvent = createCallEventForInternalParticipant(finesseCallEvent, firstParticipant, secondParticipant);

            // The REST state check runs only for queued-agent calls where this participant matches
            // the call's from-address.
            if (isQueuedAgentsCall(finesseCallEvent) && isParticipantAsFromAddress(finesseCall, firstParticipant)) {
                try {
                    final RestClient restClient = restClientProvider.getRestClient(currentHost, adminUser, proxyData);
                    final String oppositeParticipantAddress = firstParticipant.getMediaAddress();
                    // The agent is looked up in extensionCache by the media address of the
                    // participant the event is built for; it may be null if that address is not
                    // cached.
                    final Ccm.User oppositeAgent = extensionCache.get(oppositeParticipantAddress);

                    logger.info("Checking if created call event for dialog: {} is in correct state for opposite participant with address: {}.",
                            dialogId, oppositeParticipantAddress);

                    FinesseHandlerUtils.ensureIfCallEventIsInCorrectState(restClient, firstCallEvent, oppositeAgent, participants);
                } catch (Exception e) {
                    logger.error("Error occurred while trying to check if created call event for dialog: {} is in correct state: ", dialogId, e);
                }
            }

            logger.debug("{} {} event for {} and {} has been created for dialog: {}.", firstCallEvent.getStatus(),
                    firstCallEvent.getDirection(), secondParticipant.getMediaAddress(), firstParticipant.getMediaAddress(), dialogId);
            callEventsList.add(firstCallEvent);
        }

        if (isInternal(secondParticipant)) {
            final CallEvent<FinesseCall> secondCallEvent = createCallEventForInternalParticipant(finesseCallEvent, secondParticipant, firstParticipant);

            // This gate tests secondParticipant, as the first block tests the participant its
            // event is created for.
            if (isQueuedAgentsCall(finesseCallEvent) && isParticipantAsFromAddress(finesseCall, secondParticipant)) {
                try {
                    final RestClient restClient = restClientProvider.getRestClient(currentHost, adminUser, proxyData);
                    final String oppositeParticipantAddress = secondParticipant.getMediaAddress();
                    final Ccm.User oppositeAgent = extensionCache.get(oppositeParticipantAddress);

                    logger.info("Checking if created call event for dialog: {} is in correct state for opposite participant with address: {}.",
                            dialogId, oppositeParticipantAddress);

                    FinesseHandlerUtils.ensureIfCallEventIsInCorrectState(restClient, secondCallEvent, oppositeAgent, participants);
                } catch (Exception e) {
                    logger.error("Error occurred while trying to check if created call event for dialog: {} is in correct state: ", dialogId, e);
                }
            }

            logger.debug("{} {} event for {} and {} has been created for dialog: {}.", secondCallEvent.getStatus(),
                    secondCallEvent.getDirection(), firstParticipant.getMediaAddress(), secondParticipant.getMediaAddress(), dialogId);
            callEventsList.add(secondCallEvent);
        }
        return callEventsList;
    }

    /**
     * True only when all of the following hold: an agent is in INITIATING, the call type is not
     * CONSULT, the method is PUT, the call state is INITIATING, the to-address does not match
     * queueCtiRoutePointRegex, and exactly one participant exists.
     */
    private boolean shouldCreateOutboundRingingEvent(final FinesseCallEvent finesseCallEvent) {
        FinesseParticipant agent = findAgentInGivenState(participants, INITIATING);
        String toAddressNumber = finesseCallEvent.getToAddress();
        boolean shouldCreateOutboundRingingEvent = (agent != null) &&
                !FinesseHandlerUtils.isEventWithCallType(finesseCallEvent, FinesseMediaProperties.CallType.CONSULT) &&
                FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.PUT) &&
                FinesseHandlerUtils.isEventWithCallState(finesseCallEvent, FinesseCallEvent.CallState.INITIATING) &&
                !Pattern.matches(queueCtiRoutePointRegex, toAddressNumber) &&
                participants.size() == 1;

        logger.debug("Checking if outbound ringing event should be created for dialog: {} - {}.", dialogId, shouldCreateOutboundRingingEvent);

        return shouldCreateOutboundRingingEvent;
    }

    /**
     * True for a POST event in ALERTING state of CONSULT type with exactly two participants, one
     * INITIATED and one ALERTING; only then is the cache read.
     */
    private boolean shouldRetrieveCachedBlindTransferDetails(final FinesseCallEvent finesseCallEvent) {
        final FinesseParticipant participantInInitiatedState = findParticipantInGivenState(participants, INITIATED);
        final FinesseParticipant participantInAlertingState = findParticipantInGivenState(participants, ALERTING);

        boolean shouldRetrieveCachedBlindTransferDetails = (participantInInitiatedState != null) &&
                (participantInAlertingState != null) &&
                FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.POST) &&
                FinesseHandlerUtils.isEventWithCallState(finesseCallEvent, FinesseCallEvent.CallState.ALERTING) &&
                FinesseHandlerUtils.isEventWithCallType(finesseCallEvent, FinesseMediaProperties.CallType.CONSULT) &&
                participants.size() == 2;

        logger.debug("Checking if cached blind transfer details should be retrieved for dialog: {} - {}.", dialogId, shouldRetrieveCachedBlindTransferDetails);

        return shouldRetrieveCachedBlindTransferDetails;
    }

    /**
     * Example: the first qualifying event for dialog d1 from initiator 1001 to target 2002, with
     * 1001 INITIATED and 2002 ALERTING, is ignored and the entry is rewritten with d1 and the
     * processed flag. A later event for d1 in the same states is ignored again, while one for d2
     * is not and falls through to the later checks.
     */
    private boolean shouldIgnoreConsultRingingEvInBlindTransfer(final FinesseCallEvent finesseCallEvent) {
        if (shouldRetrieveCachedBlindTransferDetails(finesseCallEvent)) {
            logger.debug("Trying to retrieve cached blind transfer details for dialog: {}.", dialogId);
            cachedBlindTransferDetails = getCachedBlindTransferDetails(finesseCallEvent);
        }

        // Null means either that the retrieval conditions failed with nothing cached from before,
        // or that the lookup found no entry.
        if (cachedBlindTransferDetails == null) {
            logger.debug("Cached blind transfer details are empty, cannot proceed with checking if event is consult ringing event in blind transfer and " +
                    "should be ignored for dialog: {}.", dialogId);
            return false;
        }

        String cachedTransferInitiatorNumber = cachedBlindTransferDetails.getTransferInitiatorNumber();
        String cachedTransferTargetNumber = cachedBlindTransferDetails.getTransferTargetNumber();
        // Both cached numbers must appear among the current participants by media address;
        // otherwise the event is not ignored.
        final FinesseParticipant transferInitiator = findParticipantWithMediaAddress(participants, cachedTransferInitiatorNumber);
        final FinesseParticipant participantInAlertingState = findParticipantWithMediaAddress(participants, cachedTransferTargetNumber);

        if (transferInitiator == null || participantInAlertingState == null) {
            logger.debug("At least one of participants has not been found, cannot proceed with checking if event is consult ringing event in blind transfer and " +
                    "should be ignored for dialog: {}.", dialogId);
            return false;
        }

        boolean shouldIgnoreConsultRingingEvInBlindTransfer;

        // Once the first event has been processed, only events carrying the recorded dialog ID are
        // ignored, so other dialogs between the same two numbers get through.
        if (cachedBlindTransferDetails.hasFirstEvBeenProcessed()) {
            String consultTypeEvDialogId = finesseCallEvent.getId();
            shouldIgnoreConsultRingingEvInBlindTransfer = isParticipantInGivenStatus(transferInitiator, INITIATED) &&
                    isParticipantInGivenStatus(participantInAlertingState, ALERTING) &&
                    cachedBlindTransferDetails.getIgnoredConsultTypeDialogId().equals(consultTypeEvDialogId);
        } else {
            shouldIgnoreConsultRingingEvInBlindTransfer = isParticipantInGivenStatus(transferInitiator, INITIATED) &&
                    isParticipantInGivenStatus(participantInAlertingState, ALERTING);
        }

        // The entry is rewritten only on the first ignored event; later ignored events leave the
        // recorded dialog ID unchanged.
        if (shouldIgnoreConsultRingingEvInBlindTransfer && !cachedBlindTransferDetails.hasFirstEvBeenProcessed()) {
            overwriteBlindTransferDetails(finesseCallEvent.getId());
        }

        logger.debug("Checking if event is consult ringing event in blind transfer and should be ignored for dialog: {} - {}.", dialogId,
                shouldIgnoreConsultRingingEvInBlindTransfer);

        return shouldIgnoreConsultRingingEvInBlindTransfer;
    }

    /**
     * Requires cachedBlindTransferDetails to be set, since its numbers are copied into the
     * replacement.
     */
    protected void overwriteBlindTransferDetails(final String consultTypeEvDialogId) {
        final String cachedTransferInitiatorNumber = cachedBlindTransferDetails.getTransferInitiatorNumber();
        final String cachedTransferTargetNumber = cachedBlindTransferDetails.getTransferTargetNumber();
        boolean hasFirstEvBeenProcessed = true;

        // A new details object is built instead of changing the old one, keeping the initiator and
        // target numbers and setting the processed flag and the ignored dialog ID.
        cachedBlindTransferDetails = new UcceBlindTransferDetails.UcceBlindTransferDetailsBuilder()
                .buildTransferInitiatorNumber(cachedTransferInitiatorNumber)
                .buildTransferTargetNumber(cachedTransferTargetNumber)
                .buildHasFirstEvBeenProcessed(hasFirstEvBeenProcessed)
                .buildIgnoredConsultTypeDialogId(consultTypeEvDialogId)
                .build();

        logger.debug("Blind transfer details object has been overwritten using following data: transfer initiator number: {}, transfer target number: {}, " +
                "has-first-event-been-processed flag: {}, ignored consult type dialog ID: {}.", cachedTransferInitiatorNumber, cachedTransferTargetNumber,
                hasFirstEvBeenProcessed, consultTypeEvDialogId);

        // Writing under the initiator number replaces the entry that the next lookup by that
        // from-address will return.
        ucceBlindTransferData.put(cachedTransferInitiatorNumber, cachedBlindTransferDetails);
    }

    /**
     * Differs from the retrieval check in needing PUT rather than POST and in requiring that the
     * ALERTING participant's media address is not in agentExtensions.
     */
    private boolean shouldCreateConsultRingingEvWithNotMonitoredExtension(final FinesseCallEvent finesseCallEvent) {
        final FinesseParticipant participantInInitiatedState = findParticipantInGivenState(participants, INITIATED);
        final FinesseParticipant participantInAlertingState = findParticipantInGivenState(participants, ALERTING);

        boolean shouldRetrieveCachedBlindTransferDetails = (participantInInitiatedState != null) &&
                (participantInAlertingState != null) &&
                FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.PUT) &&
                FinesseHandlerUtils.isEventWithCallState(finesseCallEvent, FinesseCallEvent.CallState.ALERTING) &&
                FinesseHandlerUtils.isEventWithCallType(finesseCallEvent, FinesseMediaProperties.CallType.CONSULT) &&
                participants.size() == 2 &&
                !agentExtensions.contains(participantInAlertingState.getMediaAddress());

        logger.debug("Checking if consult ringing event with not monitored extension should be created for dialog: {} - {}.", dialogId, shouldRetrieveCachedBlindTransferDetails);

        return shouldRetrieveCachedBlindTransferDetails;
    }

}
