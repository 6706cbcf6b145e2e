/*
 * Takes phone-system events off the shared PhoneSystemManager queue one at a time on the thread
 * that runs this Runnable, dispatches each by its runtime type, and publishes the matching cloud
 * event to the organizations that own it. Call events go through CallManager: an existing call is
 * found or a new one created, a parent call is linked, and event call data is merged in before
 * publishing. Consult-parent pairs recorded by SetParentPbxCallIdEvent are read on ringing and
 * removed on hangup. run() must have started before any handler publishes, because it creates the
 * publisher. Stopping also goes through the queue, so events queued earlier are handled first.
 */
package com.evbenex.tcc.manager;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.config.capability.CapabilityEvent;
import com.evbenex.tcc.manager.mapper.OrganizationMapper;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.manager.psevents.AgentStatusEvent;
import com.evbenex.tcc.manager.psevents.CallAttributesChangeEvent;
import com.evbenex.tcc.manager.psevents.CallDataFieldsReportedEvent;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.psevents.EndpointChangedEvent;
import com.evbenex.tcc.manager.psevents.HeartbeatEvent;
import com.evbenex.tcc.manager.psevents.PSProcessorStopEvent;
import com.evbenex.tcc.manager.psevents.ResourceChangeEvent;
import com.evbenex.tcc.manager.psevents.SetParentPbxCallIdEvent;
import com.evbenex.tcc.manager.psevents.SkillAgentExtensionMappingEvent;
import com.evbenex.tcc.manager.psevents.SyncCallsEvent;
import com.evbenex.tcc.metrics.StateTracker;
import com.evbenex.tcc.metrics.TfMetrics;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;
import com.evbenex.tcc.tfcloud.Ccm.Extension;
import com.evbenex.tcc.tfcloud.model.TfAgentAction;
import com.evbenex.tcc.tfcloud.model.TfAgentStatus;
import com.evbenex.tcc.tfcloud.model.TfCallAttributesChange;
import com.evbenex.tcc.tfcloud.model.TfCapabilityEvent;
import com.evbenex.tcc.tfcloud.model.TfEvent;
import com.evbenex.tcc.tfcloud.model.TfHeartbeatEvent;
import com.evbenex.tcc.tfcloud.model.TfResourceChange;
import com.evbenex.tcc.tfcloud.producer.TfPublisherManager;
import com.evbenex.tcc.tfcloud.utils.SleepUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PSEventProcessor implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(PSEventProcessor.class);

    /**
     * Null until run() assigns it after its initial sleep; every handler that publishes
     * dereferences it, so handlers only work once run() has reached the loop.
     */
    private TfPublisherManager publisherManager;
    /**
     * Built once from the application config; processCallEvent uses it to add user call data to
     * each call after its event data is merged.
     */
    private final UserFieldExtractor userFieldExtractor = new UserFieldExtractor(MainVerticle.appConfig);

    /**
     * Only stopPSProcessor writes this, and it runs on the processing thread inside the loop;
     * stop() never sets it directly.
     */
    private boolean stop = false;

    /**
     * The configured phone systems are requested here only for the side effect of initializing
     * them, so they exist before run() starts draining the queue.
     */
    public PSEventProcessor() {
        logger.info("Initializing PSEvent Processor");
        PhoneSystemManager.getInstance().getConfiguredPhoneSystems(); // this will init all PS
    }

    @Override
    public void run() {
        //allow some time to tcc after intialization
        SleepUtil.sleep(1000);
        // The publisher is created on the processing thread after the delay, not in the
        // constructor.
        publisherManager = new TfPublisherManager();

        // Each pass handles exactly one event; _run catches everything, so a failing event never
        // ends the loop and only the stop flag does.
        while (!stop) {
            _run();
        }

        logger.info("Stopped PSEventProcessor");
    }

    /*
     * Takes one event from the queue and dispatches it by type.
     */
    public void _run() {
        try {
            PSEvent event = PhoneSystemManager.getInstance().getFromQueue();

            // A null from the queue is logged and skipped, and the loop simply asks again on the
            // next pass.
            if (event == null) {
                logger.error("Event was null");
                return;
            }

            // Records how long the event waited, measured from its creation timestamp up to this
            // point.
            TfMetrics.recTimer("tcc.app.queue.wait.avg", event.getCreatedTs());

            // Call attribute change events also take this branch, since processCallEvent checks
            // for CallAttributesChangeEvent among the call events it receives.
            if (event instanceof CallEvent) {
                processPSCallEvent((CallEvent) event);
            } else if (event instanceof AgentStatusEvent) {
                processAgentStatusEvent((AgentStatusEvent) event);
            } else if (event instanceof EndpointChangedEvent) {
                processEndpointChangedEvent((EndpointChangedEvent) event);
            } else if (event instanceof SetParentPbxCallIdEvent) {
                processSetParentPbxCallIdEvent((SetParentPbxCallIdEvent) event);
            } else if (event instanceof AgentActionEvent) {
                processAgentActionEvent(event);
            } else if (event instanceof ResourceChangeEvent) {
                processResourceChangeEvent((ResourceChangeEvent) event);
            } else if (event instanceof CallDataFieldsReportedEvent) {
                processCallDataFieldsReportedEvent((CallDataFieldsReportedEvent) event);
            } else if (event instanceof PSProcessorStopEvent) {
                // Only raises the flag; the loop exits after this pass, so events queued behind
                // the stop event are left unprocessed by this instance.
                stopPSProcessor();
            } else if (event instanceof CapabilityEvent) {
                processCapabilityEvent((CapabilityEvent) event);
            } else if (event instanceof HeartbeatEvent) {
                processHeartbeatEvent((HeartbeatEvent) event);
            } else if (event instanceof SyncCallsEvent) {
                syncCalls((SyncCallsEvent) event);
            } else if (event instanceof SkillAgentExtensionMappingEvent) {
                processSkillAgentExtensionMappingEvent((SkillAgentExtensionMappingEvent) event);
            } else {
                logger.warn("Retrieved Unknown event from TCC Internal Queue. Type: {}, event", event);
            }

        } catch (Throwable t) {
            // Throwable is caught rather than Exception, so Errors raised by a handler are logged
            // and the thread keeps running.
            logger.error("Failed to process a Phone System Event. ", t);
        }
    }

    private void processSkillAgentExtensionMappingEvent(SkillAgentExtensionMappingEvent event) {
        PhoneSystemManager.getInstance().getOrgMapper().refreshOrgMapping(event);
    }

    public void stop() {
        // Enqueues a stop marker instead of setting the flag, so the processor finishes every
        // event queued before it and the caller returns at once.
        PhoneSystemManager.getInstance().addToQueue(new PSProcessorStopEvent());
    }

    /**
     * Unlike the other handlers, this receives the plain PSEvent and casts it here. An event whose
     * status or action is null throws on equals, which _run logs before the event is dropped.
     */
    private void processAgentActionEvent(PSEvent event) {
        AgentActionEvent acEvent = (AgentActionEvent) event;

        logger.info("Processing Agent Action Event: {}", acEvent);

        // If successful action got then update agent mapping
        if (acEvent.getStatus().equals("success")) {
            // Runs before the organization lookup below, and only for successful actions.
            PhoneSystemManager.getInstance().refreshUserMappings(acEvent.getUser());
        }

        TfAgentAction tfAcEvent = new TfAgentAction(acEvent);

        OrganizationMapper orgMapper = PhoneSystemManager.getInstance().getOrgMapper();
        Collection<String> orgsByUser = orgMapper.getOrgsForAgentActionEvent(acEvent);

        // Track logged in agents for successful actions of users with extensions
        if (acEvent.getStatus().equals("success") && acEvent.getUser().getExtensionsCount() > 0) {
            for (String org: orgsByUser) {
                if (acEvent.getAction().equals(AgentActionEvent.LOGIN_ACTION)) {
                    StateTracker.addLoggedInAgent(org, acEvent.getUser().getUsername());
                }
                else if (acEvent.getAction().equals(AgentActionEvent.LOGOUT_ACTION)) {
                    StateTracker.removeLoggedInAgent(org, acEvent.getUser().getUsername());
                }
            }
        }

       // The action is published whatever its status, including failures.
       sendEventsForOrgs(tfAcEvent, orgsByUser);
    }

    /**
     * Picks a handler by status: Hangup removes the call, Ringing finds or creates it, Connected
     * and Held find or create it. Any other status yields null, so nothing is merged and
     * processPSCallEvent publishes nothing. A missing status is logged and also returns null.
     */
    private TenfoldCall<?> processCallEvent(CallEvent<?> cEvent) {
        CallEvent.PSCallStatus status = cEvent.getStatus();
        TenfoldCall<?> tfCall = null;

        if (status != null) {

            Collection<Extension> participants = cEvent.getParticipants();
            // Its result is not kept, so the handlers below receive the same participants
            // collection the event holds.
            TenfoldCall.formatParticipants(participants, cEvent.getExtension().getNumber());

            if (status.equals(CallEvent.PSCallStatus.Hangup)) {
                tfCall = handleHangupEvent(cEvent, participants);
            } else if (status.equals(CallEvent.PSCallStatus.Ringing)) {
                tfCall = handleRingingEvent(cEvent, participants);
            } else if (status.equals(CallEvent.PSCallStatus.Connected) || status.equals(CallEvent.PSCallStatus.Held)) {
                tfCall = handleExistingCallEvent(cEvent, participants);
            }

            if (tfCall != null) {
                // A non-Ringing event always sets its status. A Ringing event only does so when
                // the call is still InLimbo or has no status yet, so a repeated Ringing for a call
                // already Connected does not move it back to Ringing.
                if (cEvent.getStatus() != CallEvent.PSCallStatus.Ringing || tfCall.getStatus() == CallEvent.PSCallStatus.InLimbo || tfCall.getStatus() == null) {
                    tfCall.setStatus(status);
                }
                // Parent association runs before the merge because it can replace the call data
                // with the parent's; the merge then lays this event's values over that copy.
                handleParentCallAssociations(cEvent, tfCall);

                mergeCallData(cEvent, tfCall);
                // Runs after the merge so the extractor sees the combined call data.
                userFieldExtractor.addUserCallData(tfCall);
            } else {
                logger.debug("Ignore marking call status: {}", status);
            }
        } else {
            logger.error("Call Event not processed. Reason: Call Status absent: {}", cEvent);
        }
        // afterburning step for call attribute change events
        if (tfCall != null && cEvent instanceof CallAttributesChangeEvent) {
            // Applied last, after the merge and user-field step.
            tfCall.update((CallAttributesChangeEvent) cEvent);
        }
        if (tfCall != null) {
            // Every call that is returned carries the creating timestamp of the event that last
            // touched it.
            tfCall.setEventCreatedTs(cEvent.getCreatedTs());
        }
        return tfCall;
    }

    /**
     * Parent sources are tried in order: the parent call carried by the event, otherwise a
     * reverse-participant match. The phone-system connection id is used only if no parent id was
     * set by then.
     */
    private void handleParentCallAssociations(CallEvent<?> cEvent, TenfoldCall<?> tfCall) {
        if (cEvent.getParentCall() != null) {
            handleParentCallMetadata(cEvent, tfCall);
        } else {
            tryToAssignParentCall(tfCall);
        }
        if (StringUtils.isEmpty(tfCall.getParentConnectionId()) && StringUtils.isNotEmpty(cEvent.getParentPhoneSystemConnectionId())) {
            tryToAssignParentCallFromConnectionId(cEvent, tfCall);
        }

        // For non-Genesys hangups whose parent sits on the same extension and is tagged
        // Conference, the parent is retagged Consult and republished. For example, extension 101
        // hangs up a consult leg while its parent call on 101 is tagged Conference; the parent
        // becomes Consult and its orgs are notified.
        if (cEvent.getPhoneSystem() != PhoneSystem.PHONE_SYSTEM.GENESYS && StringUtils.isNotEmpty(tfCall.getParentConnectionId()) && cEvent.getStatus() == CallEvent.PSCallStatus.Hangup) {
            TenfoldCall<?> parentCall = CallManager.getInstance().findCallById(tfCall.getParentConnectionId());
            if (parentCall != null) {
                String mainCallExtension = tfCall.getExtension().getNumber();
                String parentCallExtension = parentCall.getExtension().getNumber();
                if (mainCallExtension.equals(parentCallExtension) && parentCall.getCallTag() == CallTag.Conference) {
                    parentCall.setCallTag(CallTag.Consult);

                    OrganizationMapper orgMapper = PhoneSystemManager.getInstance().getOrgMapper();
                    Collection<String> orgsByExtension = orgMapper.getOrgsByExtension(Optional.of(parentCall.getExtension()));
                    sendEventsForOrgs(parentCall, orgsByExtension);
                }
            }
        }
    }

    /**
     * Matches event entries to existing ones by key. A match gets the event's source and value in
     * place, and a new key is appended. For example, existing {A=1} plus event {A=2, B=3} gives
     * {A=2, B=3}. A call with no data takes the event's list as is, and a null or empty event list
     * changes nothing.
     */
    private void mergeCallData(CallEvent<?> cEvent, TenfoldCall<?> tfCall) {
        if (cEvent.getCallDataList() != null && cEvent.getCallDataList().size() > 0 ) {
            if (tfCall.getCallData() != null) {
                for (CallData callData: cEvent.getCallDataList()) {
                    Optional<CallData> optionalCallData = tfCall.getCallData().stream().filter(tfData -> tfData.getKey().equals(callData.getKey())).findAny();
                    if (optionalCallData.isPresent()) {
                        optionalCallData.get().setSource(callData.getSource());
                        optionalCallData.get().setValue(callData.getValue());
                    } else {
                        tfCall.getCallData().add(callData);
                    }
                }
            } else {
                tfCall.setCallData(cEvent.getCallDataList());
            }
        }
    }

    // drops the parent connection id from inbound consult calls
    private void removeParentFromConsultInboundCall(TenfoldCall tfCall) {
        // Called for non-Genesys events after all parent association, so inbound consult calls are
        // published without a parent id.
        if (tfCall != null && tfCall.getCallTag() == CallTag.Consult && tfCall.getDirection() == CallEvent.PSCallDirection.Inbound) {
            logger.info("Removing parent pbx call id from {}", tfCall.getConnectionId());
            tfCall.setParentConnectionId(null);
        }
    }

    /**
     * Looks for the same call seen from the other side: participants [101, 102] are searched as
     * [102, 101]. A match counts only if it already has a parent id, and then its parent id, call
     * data and tag are all copied.
     */
    private void tryToAssignParentCall(TenfoldCall<?> tfCall) {
        // if parent call missing in event assign parent and copy call data from call found with same participants in reverse order
        logger.info("Searching for parent call for {}", tfCall.printParticipantsInfo());
        // A copy is reversed so the call's own participant order is left unchanged.
        ArrayList<Extension> participants = new ArrayList <> (tfCall.getParticipants());
        Collections.reverse(participants);
        TenfoldCall<?> callThatCanHaveParent = CallManager.getInstance().findCallByExtensions(participants);
        if (callThatCanHaveParent != null && StringUtils.isNotEmpty(callThatCanHaveParent.getParentConnectionId())) {
            logger.info("Copying parent connection id {} and call tag {} from call {} to {}", callThatCanHaveParent.getParentConnectionId(), callThatCanHaveParent.getCallTag(), callThatCanHaveParent.getConnectionId(), tfCall.getConnectionId());
            tfCall.setParentConnectionId(callThatCanHaveParent.getParentConnectionId());
            tfCall.setCallData(callThatCanHaveParent.getCallData());
            tfCall.setCallTag(callThatCanHaveParent.getCallTag());
        } else {
            logger.info("Parent call for {} was not found", tfCall.printParticipantsInfo());
        }
    }

    private void handleParentCallMetadata(CallEvent<?> cEvent, TenfoldCall<?> tfCall) {
        TenfoldCall<?> parentCall = cEvent.getParentCall();
        // A parent with fewer than two participants is ignored. The lookup variant used here also
        // includes last removed calls.
        if (parentCall.getParticipants() != null && parentCall.getParticipants().size() >= 2) {
            Collection<Extension> parentCallParticipants = TenfoldCall.formatAllParticipants(parentCall.getParticipants());
            TenfoldCall<?> parentCallFromManager = CallManager.getInstance().findCallByExtensionsIncludingLastRemovedCalls(parentCallParticipants);
            if (parentCallFromManager != null) {
                tfCall.setParentConnectionId(parentCallFromManager.getConnectionId());
                // Call data is replaced by the parent's; mergeCallData later overlays the event's
                // own entries.
                tfCall.setCallData(parentCallFromManager.getCallData());
                if (! (parentCallFromManager.getCallTag() == CallTag.BlindTransfer && tfCall.getCallTag() != null)) {
                    // A BlindTransfer parent tag does not override a call tag that is already set
                    tfCall.setCallTag(parentCallFromManager.getCallTag());
                }
            }
        }
    }

    /**
     * The parent's call data replaces this call's, while its tag is copied only when the parent
     * has one, so a null parent tag never clears an existing tag. A miss is logged as an error and
     * leaves the call unchanged.
     */
    private void tryToAssignParentCallFromConnectionId(CallEvent<?> cEvent, TenfoldCall<?> tfCall) {
        String parentPhoneSystemConnectionId = cEvent.getParentPhoneSystemConnectionId();
        logger.debug("Searching for parent call using phone system connection id: {}", parentPhoneSystemConnectionId);
        TenfoldCall<?> parentCallFromManager = CallManager.getInstance().findParentCallByPsConnectionId(parentPhoneSystemConnectionId);
        if (parentCallFromManager != null) {
            tfCall.setParentConnectionId(parentCallFromManager.getConnectionId());
            tfCall.setCallData(parentCallFromManager.getCallData());
            if (parentCallFromManager.getCallTag() != null) {
                tfCall.setCallTag(parentCallFromManager.getCallTag());
            }
            logger.info("Assigned parent pbx call id: {} to {}", tfCall.getParentConnectionId(), tfCall.getConnectionId());
        } else {
            logger.error("Parent call with phone system connection id {} not found", parentPhoneSystemConnectionId);
        }
    }

    /**
     * Unless the event forces creation, the call is looked up first by participants, then by
     * phone-system connection id plus extension. A found call takes the event's tag when that tag
     * differs and is non-null, and always takes the event's call type.
     */
    private TenfoldCall<?> handleExistingCallEvent(CallEvent<?> cEvent, Collection<Extension> callParticipants) {
        TenfoldCall<?> tfCall = null;
        if (cEvent.forceNewCallCreation() == false) {
            tfCall = CallManager.getInstance().findCallByExtensions(callParticipants);
            if (tfCall == null && StringUtils.isNotEmpty(cEvent.getPhoneSystemConnectionId())) {
                tfCall = CallManager.getInstance().findCallByPsConnectionIdAndExt(cEvent.getExtension().getNumber(), cEvent.getPhoneSystemConnectionId());
            }
            if (tfCall != null) {
                if (cEvent.getCallTag() != null && !cEvent.getCallTag().equals(tfCall.getCallTag())) {
                    logger.warn("An existing call to associate Connected Event found. Updating new call tag to: {}", cEvent.getCallTag());
                    tfCall.setCallTag(cEvent.getCallTag());
                }
                tfCall.setType(cEvent.getCallType());
            }
        }

        // Covers both a forced creation and a failed lookup; the new call is registered in
        // CallManager before it is returned.
        if (cEvent.forceNewCallCreation() || tfCall == null) {
            logger.warn("Failed to find an existing call to associate Connected Event. Creating new call: {}", cEvent);
            tfCall = new TenfoldCall<>(cEvent, callParticipants);
            CallManager.getInstance().addCall(tfCall);
        }
        return tfCall;
    }

    private TenfoldCall<?> handleRingingEvent(CallEvent<?> cEvent, Collection<Extension> callParticipants) {
        TenfoldCall<?> tfCall;
        // A first match by participants counts as a duplicate ringing event and reuses the
        // existing call.
        tfCall = CallManager.getInstance().findCallByExtensions(callParticipants);
        if (tfCall == null) {
            // short circuit late event
            tfCall = CallManager.getInstance().findInSecondaryCache(callParticipants, cEvent.getCallId());
            if (tfCall != null) {
                logger.warn("Received late event for {}", cEvent.getExtension().getNumber());
                // Replaces call data with the event's list even when that list is null;
                // processCallEvent then merges the same list again.
                tfCall.setCallData(cEvent.getCallDataList());
                return tfCall;
            }
        }

        if (tfCall == null && StringUtils.isNotEmpty(cEvent.getPhoneSystemConnectionId())) {
            tfCall = CallManager.getInstance().findCallByPsConnectionIdAndExt(cEvent.getExtension().getNumber(), cEvent.getPhoneSystemConnectionId());
        }
        if (tfCall == null) {
            tfCall = new TenfoldCall<>(cEvent, callParticipants);
            CallManager.getInstance().addCall(tfCall);
        } else {
            logger.info("Duplicate Call Ringing Event as an existing call found: {}", cEvent);
        }

        // A call brought back from Held takes the event status here, even when it was found as a
        // duplicate.
        if (tfCall.getStatus() == CallEvent.PSCallStatus.Held) {
            logger.debug("Retrieve event from held to ringing status");
            tfCall.setStatus(cEvent.getStatus());
        }

        if (cEvent.needsParentCall()) {
            // Reads the consult-parent pair stored earlier by processSetParentPbxCallIdEvent.
            setParentConnectionId(tfCall, cEvent, callParticipants);
        }
        return tfCall;
    }

    private TenfoldCall<?> handleHangupEvent(CallEvent<?> cEvent, Collection<Extension> callParticipants) {
        logger.info("Processing Hangup Call Event");
        if (cEvent.needsParentCall()) {
            // The consult mapping is removed before the call, so a later ringing between the same
            // two extensions finds no stale parent.
            removeConsultCallFromMapping(cEvent, callParticipants);
        }
        // Whatever CallManager returns is what gets published; a null means processCallEvent
        // returns null.
        return CallManager.getInstance().removeCall(cEvent, callParticipants);
    }

    /**
     * Returns the last participant whose number differs from the event's own extension. For
     * participants [101, 102, 103] with extension 101 it returns 103; with no differing
     * participant it returns null.
     */
    private String getOtherExtension(CallEvent<?> cEvent, Collection<Extension> participants) {
        String otherExtension = null;
        for (Extension participantExtension : participants) {
            if (!participantExtension.getNumber().equals(cEvent.getExtension().getNumber())) {
                otherExtension = participantExtension.getNumber();
            }
        }
        return otherExtension;
    }

    private void removeConsultCallFromMapping(CallEvent<?> cEvent, Collection<Extension> participants) {
        String otherExtension = getOtherExtension(cEvent, participants);
        if (otherExtension != null) {
            CallManager.getInstance().removeConsultParent(cEvent.getExtension().getNumber(), otherExtension);
        }
    }

    /**
     * Sets only the parent id, never call data. When no pair was stored, whatever getConsultParent
     * returns, possibly null, is still assigned.
     */
    private void setParentConnectionId(TenfoldCall tfCall, CallEvent<?> cEvent, Collection<Extension> participants) {
        String otherExtension = getOtherExtension(cEvent, participants);
        if (otherExtension != null) {
            String parentPbxCallId = CallManager.getInstance().getConsultParent(cEvent.getExtension().getNumber(), otherExtension);
            tfCall.setParentConnectionId(parentPbxCallId);
            logger.info("Setting parent Call but no calldata.");
        }
    }

    /*
    * Apply organization list into event and send it to the cloud
    * */
    private void sendEventsForOrgs(TfEvent tfEvent, Collection<String> orgs) {
        // A null event or org collection is logged and nothing is sent. An empty collection is not
        // rejected here, so callers that care check emptiness themselves.
        if (tfEvent == null) {
            logger.error("Failed to send event to cloud for organizations {}. Reason: event is null", orgs);
            return;
        }
        if (orgs == null) {
            logger.error("Failed to send event {} to cloud for organizations. Reason: organization collection is null", tfEvent);
            return;
        }

        // The org ids are written onto the event object itself before publishing.
        tfEvent.setOrgIds(orgs);
        publisherManager.sendEventToTenfoldCloud(tfEvent);
    }

    /*
     * Call event are processed and sent to the cloud for the extension's organizations
    * */
    private void processPSCallEvent(CallEvent cEvent) {
        logger.info("Processing Call Event: {}", cEvent);

        TenfoldCall tfCall = processCallEvent(cEvent);
        if (cEvent.getPhoneSystem() != PhoneSystem.PHONE_SYSTEM.GENESYS) {
            removeParentFromConsultInboundCall(tfCall);
        }

        // An empty Optional results when processCallEvent returned null.
        Optional<Extension> extension = Optional.ofNullable(tfCall).map(TenfoldCall::getExtension);

        OrganizationMapper orgMapper = PhoneSystemManager.getInstance().getOrgMapper();
        Collection<String> orgsByExtension = orgMapper.getOrgsByExtension(extension);

        // No call event is sent when no organization is found.
        if(!orgsByExtension.isEmpty()){
            sendEventsForOrgs(tfCall, orgsByExtension);
            if (tfCall != null && tfCall.getStatus() == CallEvent.PSCallStatus.Hangup) {
                // The processed-calls counter grows by one per organization for each published
                // hangup.
                orgsByExtension.forEach(org -> TfMetrics.incCounter("tcc.calls.processed", org));
            }
        }else{
            logger.error("Failed send events for orgs. Reason: Can't get number (from TenfoldCall) or/and phone system (from CallEvent)");
        }
    }

    private void processAgentStatusEvent(AgentStatusEvent asEvent) {
        logger.info("Processing Agent Status Event: {}", asEvent);
        TfAgentStatus agentStatusEvent = new TfAgentStatus(asEvent);

        OrganizationMapper orgMapper = PhoneSystemManager.getInstance().getOrgMapper();
        // Organizations are resolved from the user carried by the converted event, not the raw
        // one.
        Collection<String> orgsByUser = orgMapper.getOrgsByUser(agentStatusEvent.getUser());

       sendEventsForOrgs(agentStatusEvent, orgsByUser);
    }

    private void processEndpointChangedEvent(EndpointChangedEvent eEvent) {
        // Only updates call tracking; nothing is published.
        CallManager.getInstance().updateOtherExtension(eEvent.getMainExtension(), eEvent.getOldEndpoint(), eEvent.getNewEndpoint());
    }

    private void processSetParentPbxCallIdEvent(SetParentPbxCallIdEvent sEvent) {
        // Stores the parent id keyed by main extension and other number, for use by the next
        // matching ringing event.
        CallManager.getInstance().addConsultParent(sEvent.getMainExtension(), sEvent.getOtherDn(), sEvent.getParentPbxCallId());
    }

    private void processResourceChangeEvent(ResourceChangeEvent resourceChangeEvent){
        logger.info("Processing Resource change Event: {}", resourceChangeEvent);
        TfResourceChange tfResourceChange = new TfResourceChange(resourceChangeEvent);
        // Published without setting any org ids, unlike call and agent events.
        publisherManager.sendEventToTenfoldCloud(tfResourceChange);
    }

    private void processCallDataFieldsReportedEvent(CallDataFieldsReportedEvent callDataFieldsReportedEvent){
        logger.info("Processing AllowedCallDataEvent: {}", callDataFieldsReportedEvent);
        TfCallAttributesChange tfAllowedCallDataEvent = new TfCallAttributesChange(callDataFieldsReportedEvent);
        // Sent to every configured organization, not to those of a particular extension or user.
        Collection<String> orgs = OrganizationAffiliationConfigParser.getAllOrganizations();
        sendEventsForOrgs(tfAllowedCallDataEvent, orgs);
    }

    private void stopPSProcessor(){
        logger.info("Stopping PSEventProcessor");
        // Takes effect when the loop re-checks the flag after this pass.
        stop = true;
    }

    private void processCapabilityEvent(CapabilityEvent capabilityEvent) {
        TfCapabilityEvent tfCapabilityEvent = new TfCapabilityEvent(capabilityEvent);
        Collection<String> orgs = OrganizationAffiliationConfigParser.getAllOrganizations();
        // Like reported call-data fields, this goes to all configured organizations.
        sendEventsForOrgs(tfCapabilityEvent, orgs);
    }

    private void processHeartbeatEvent(HeartbeatEvent heartbeatEvent) {
        TfHeartbeatEvent tfHeartbeatEvent = new TfHeartbeatEvent(heartbeatEvent);
        // Published with no org ids set.
        publisherManager.sendEventToTenfoldCloud(tfHeartbeatEvent);
    }

    /**
     * Each tracked call on the extension that shares no participant number with the phone system's
     * active numbers is treated as ended. It is marked Hangup, stamped with the sync event's time,
     * removed and published. For example, active {555} and participants [101, 777] do not
     * intersect, so that call is removed. An empty active set removes every call.
     */
    private void syncCalls(SyncCallsEvent syncCallsEvent) {
        String extension = syncCallsEvent.getExtension();
        Collection<String> activePhoneNumbers = syncCallsEvent.getFormattedActivePhoneNumbers();
        logger.info("Synchronising calls for: {}", extension);
        Collection<TenfoldCall> callsFromManager = CallManager.getInstance().getCallsForExtension(extension);
        for (TenfoldCall<?> tfCall: callsFromManager) {
            // Participant numbers are compared as plain strings against the formatted active
            // numbers.
            Collection<String> participants = tfCall.getParticipants().stream().map(Extension::getNumber).collect(Collectors.toList());
            if (CollectionUtils.intersection(activePhoneNumbers, participants).isEmpty()) {
                logger.info("Found call to be removed: {}", tfCall);
                tfCall.setStatus(CallEvent.PSCallStatus.Hangup);
                tfCall.setEventCreatedTs(syncCallsEvent.getCreatedTs());
                // Removal uses the call's own participants.
                CallManager.getInstance().removeCall(tfCall.getParticipants());
                OrganizationMapper orgMapper = PhoneSystemManager.getInstance().getOrgMapper();
                // Organizations come from the synced extension, not from each call's own
                // extension.
                Collection<String> orgsByExtension = orgMapper.getOrgsByExtension(Optional.of(Extension.newBuilder().setNumber(extension).build()));
                if(!orgsByExtension.isEmpty()){
                    sendEventsForOrgs(tfCall, orgsByExtension);
                    orgsByExtension.forEach(org -> TfMetrics.incCounter("tcc.calls.processed", org));
                }
            }
        }
    }
}
