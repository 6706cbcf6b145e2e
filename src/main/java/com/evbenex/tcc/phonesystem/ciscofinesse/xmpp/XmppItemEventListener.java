/*
 * Receives the pubsub items Finesse publishes over XMPP for one user and turns each one into
 * events for the phone-system layer. Each item's XML is parsed into a FinesseEvent: some API
 * errors log the user out, agent events become PSEvents through CiscoFinesseAgentEvHandler, and
 * call events go through a UCCE or UCCX converter chosen from the adapter's environment version.
 * Converted call events are stored in the agent's calls cache and then passed to the agent data's
 * PSEvent listener. After that, the code prunes the static consult call data on
 * CiscoFinesseAdapter, which every listener instance shares, and the agent's own conference data
 * once the dialog shows that the consult or conference has ended.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.xmpp;

import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseConfig;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseConferenceDetails;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseConferenceStage;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseEnvironmentVersion;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseEventConverterData;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.CiscoFinesseAdapter;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.FinesseAgentData;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.FinesseAuthenticationHandler;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.CiscoFinesseAgentEvHandler;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.FinesseEventConverter;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.FinesseParentCallFinder;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.UcceEventConverter;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.UccxEventConverter;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseAgent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseAgentEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseApiErrorNotification;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseCallEventUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseModelsUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smackx.pubsub.Item;
import org.jivesoftware.smackx.pubsub.ItemPublishEvent;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.listener.ItemEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the authentication handler, the user and the current host. The handler's agent data
 * supplies the caches, config and listener. The user is passed to logout calls and named in log
 * messages.
 */
public class XmppItemEventListener implements ItemEventListener {
    private static final Logger logger = LoggerFactory.getLogger(XmppItemEventListener.class);

    private final FinesseAuthenticationHandler authHandler;
    private final Ccm.User user;
    private final String currentHost;

    public XmppItemEventListener(FinesseAuthenticationHandler authHandler, Ccm.User user) {
        this.authHandler = authHandler;
        this.user = user;
        // The host is read once here, so the agent data and its config must already be set when
        // the listener is built. Later changes to the configured host are not picked up.
        this.currentHost = authHandler.getAgentData().getCiscoFinesseConfig().getCurrentHost();
    }

    /**
     * Builds the cache key as extension, colon, dialog id. For example, extension 1001 and id 42
     * give the key "1001:42". A key that is not in the cache yields whatever the cache returns for
     * an absent key.
     */
    public FinesseCall getCall(String userExtension, String id) {
        logger.debug("Retrieving call: {} from calls cache for extension: {}.", id, userExtension);
        return authHandler.getAgentData().getCallsCache().get(userExtension + ":" + id);
    }

    /**
     * Each published item is handled inside its own try block. An exception, including a
     * ClassCastException from an item that is not a PayloadItem, is logged and the loop moves on
     * to the next item.
     */
    @Override
    public void handlePublishedItems(ItemPublishEvent itemsPublished) {
        FinesseAgentData<?> agentData = authHandler.getAgentData();
        List<? extends Item> items = itemsPublished.getItems();
        for(Item item : items) {
            try {
                PayloadItem payloadItem = (PayloadItem) item;
                String xml = payloadItem.toXML();
                // The parser can return null, and such an item is skipped before anything reads
                // its type.
                FinesseEvent finesseEvent = FinesseModelsUtils.parseFinesseEventXml(xml);
                String username = agentData.getUserUsername();

                if (finesseEvent == null) {
                    logger.error("Cannot proceed with handling Finesse event, because event object is null.");
                    continue;
                }

                // Only the invalid-device and login-rejected errors mark the handler as failed and
                // log the user out. Other error notifications are only logged. In every case the
                // event then continues to the type checks below.
                if (FinesseModelsUtils.isValidErrorEvent(finesseEvent)) {
                    FinesseApiErrorNotification apiError = FinesseModelsUtils.buildApiError(finesseEvent);

                    if(apiError == null) continue;

                    logger.debug("User: {} has received API error event from Finesse: {}.", username, apiError);

                    if (FinesseModelsUtils.isInvalidDeviceError(apiError)) {
                        logger.error("User: {} has received invalid device error. User logged into extension that is not configured for itself. Logging out user.", username);
                        authHandler.errorHasOccurred();
                        authHandler.logoutInvalidUser(user);
                    } else if (FinesseModelsUtils.isLoginRejectedError(apiError)) {
                        logger.error("User: {} has received generic unable to login error. Logging out user.", username);
                        authHandler.errorHasOccurred();
                        authHandler.logoutInvalidUser(user);
                    }
                }

                logger.debug("User: {} has received new event from Finesse: {}.", username, xml);

                // Any event that is not a call is either converted as an agent event or logged as
                // unknown, and then the loop goes on to the next item.
                if (!finesseEvent.getType().equals(FinesseEvent.EventType.CALL)) {
                    if (finesseEvent.getType().equals(FinesseEvent.EventType.AGENT)) {
                        logger.debug("Event received by: {} is agent event.", username);
                        FinesseAgentEvent finesseAgentEvent = new FinesseAgentEvent(finesseEvent);
                        FinesseAgent finesseAgent = finesseAgentEvent.getUser();
                        // An agent event without a user payload produces no PSEvents.
                        if (finesseAgent != null) {
                            logger.debug("Agent event is user event for: {}.", finesseAgent);
                            // A new handler is built for each agent event from the current login
                            // mapper and config. Its events are handed to the listener in the
                            // order the returned collection gives them.
                            CiscoFinesseAgentEvHandler agentEvHandler = new CiscoFinesseAgentEvHandler(agentData.getUserLoginMapper(), agentData.getCiscoFinesseConfig());
                            Collection<PSEvent> agentEvents = agentEvHandler.createAgentEvents(finesseAgentEvent);
                            for (PSEvent agentEvent : agentEvents) {
                                agentData.getPsEventListener().handleEvent(agentEvent);
                            }
                        }
                    } else {
                        logger.debug("Skipping Finesse event received by: {}, because of unknown type: {}", username, xml);
                    }
                    continue;
                }

                logger.debug("Event received by: {} is call event.", username);

                // The builder may return null. The check below handles that case after the
                // converter has been created.
                FinesseCallEvent finesseCallEvent = FinesseCallEventUtils.build(finesseEvent);

                CiscoFinesseConfig config = agentData.getCiscoFinesseConfig();
                // Gathers the host, admin user, conference and blind-transfer data, queue regexes,
                // proxy data and extension cache that the converter needs. The conference data
                // passed here is the same map that removeConferenceDataEntry later prunes.
                FinesseEventConverterData converterData = new FinesseEventConverterData<>(currentHost, agentData.getAdminUser(),
                        agentData.getConferenceData(), agentData.getFinesseBlindTransferData(),
                        config.getQueueCtiPortsRegex(), config.getQueueCtiRoutePointRegex(),
                        config.getTranslatedDialedNumberRegex(), authHandler.getProxyData(),
                        agentData.getExtensionCache());
                FinesseEventConverter<?> eventConverter = getFinesseEventConverter(converterData);

                if (finesseCallEvent != null) {
                    Collection<? extends PSEvent> callEvents = eventConverter.createCallEvents(finesseCallEvent);

                    // Parent call participants are filled only for consult, transfer or outbound
                    // calls. This happens before dispatch, so listeners see the filled events.
                    if(shouldFillParentCallParticipants(finesseCallEvent)) {
                        FinesseParentCallFinder parentCallFinder = new FinesseParentCallFinder();
                        parentCallFinder.fillParentCallParticipants(callEvents, finesseCallEvent,
                                config.getQueueCtiRoutePointRegex(), config.getVoicemailRegex());
                    }

                    for(PSEvent callEvent : callEvents) {
                        // Only CallEvent instances are cached, keyed by the extension number with
                        // the call handle as the value. The handle is stored before handleEvent
                        // runs, so it is already in the cache while the listener processes the
                        // event.
                        if(callEvent instanceof CallEvent) {
                            CallEvent<FinesseCall> finesseCall = (CallEvent<FinesseCall>) callEvent;
                            agentData.getCallsCache().put(finesseCall.getExtension().getNumber(), finesseCall.getCallHandle());
                        }

                        agentData.getPsEventListener().handleEvent(callEvent);
                    }

                    // Cleanup of the consult and conference data runs after all events of this
                    // dialog have been dispatched, so the converter and the listeners still see
                    // the entries while handling this event.
                    if(FinesseParticipantUtils.isAnyParticipantDropped(finesseCallEvent)) {
                        removeConsultCallDataEntry(finesseCallEvent);
                    }

                    if(FinesseHandlerUtils.isEndOfConferenceEventProcessed(finesseCallEvent)) {
                        removeConferenceDataEntry(finesseCallEvent);
                    }

                } else {
                    logger.warn("Call event object is null. Cannot proceed with processing event for user: {}.", username);

                    // A null call event ends processing of the whole batch, so any items after it
                    // in this publish event are not handled.
                    break;
                }
            } catch (Exception e) {
                logger.error("Failed to process Finesse event: {} for user: {} - ", item, user.getUsername(), e);
            }
        }
    }

    /**
     * The static environment version is compared by prefix. A value starting with the UCCE name
     * selects the UCCE converter, and every other value falls through to UCCX.
     */
    public FinesseEventConverter<?> getFinesseEventConverter(FinesseEventConverterData converterData) {
        if(CiscoFinesseAdapter.environmentVersion.startsWith(FinesseEnvironmentVersion.UCCE_ENV.getName())) {
            return new UcceEventConverter(converterData);
        } else {
            return new UccxEventConverter(converterData);
        }
    }

    /**
     * True when the dialog is a consult, transfer or outbound call. Any one of these is enough.
     */
    private boolean shouldFillParentCallParticipants(FinesseCallEvent finesseCallEvent) {
        return FinesseCallEventUtils.isConsult(finesseCallEvent) || FinesseCallEventUtils.isTransfer(finesseCallEvent)
                || FinesseCallEventUtils.isOutbound(finesseCallEvent);
    }

    /**
     * Removes the consult call entry from the shared consult call data, and only when its source
     * and its target are both in this dialog and at least one of them is DROPPED. A failed check
     * on an entry moves on to the next entry without changing anything.
     */
    private void removeConsultCallDataEntry(FinesseCallEvent finesseCallEvent) {
        // The method returns early, with nothing removed, when the shared consult data is empty,
        // the dialog has no participants, or no usable source and target pair can be derived.
        String username = user.getUsername();
        String dialogId = finesseCallEvent.getId();

        if(MapUtils.isEmpty(CiscoFinesseAdapter.consultCallData)) {
            logger.debug("Consult call data cache of user: {} is empty, cannot proceed with removing data while processing dialog: {}.", username, dialogId);

            return;
        }

        Collection<FinesseParticipant> dialogParticipants = finesseCallEvent.getParticipants();
        if(CollectionUtils.isEmpty(dialogParticipants)) {
            logger.warn("There is no participants in dialog: {} processed by: {}. Cannot proceed with removing data.", dialogId, username);

            return;
        }

        // The map pairs each consult source address with one target address taken from the shared
        // consult data. Entries without a target are left out.
        Map<String, String> consultCallParticipants = createConsultCallParticipantsMap();

        if(MapUtils.isEmpty(consultCallParticipants)) {
            logger.warn("Consult call participants map of user: {} is empty, cannot proceed with removing data while processing dialog: {}.", username, dialogId);

            return;
        }

        // Entries are examined in turn until one is removed.
        for(Map.Entry<String, String> entry : consultCallParticipants.entrySet()) {
            String consultCallSourceAddress = entry.getKey();
            String consultCallTargetAddress = entry.getValue();

            // The source must appear as an exact media address among the dialog's participants.
            boolean isConsultCallSourcePresentInDialog = dialogParticipants.stream()
                    .map(FinesseParticipant::getMediaAddress)
                    .anyMatch(a -> a.equals(consultCallSourceAddress));

            if(!isConsultCallSourcePresentInDialog) {
                logger.debug("Consult call source: {} is not present in dialog: {} processed by user: {}. Cannot proceed with removing data.",
                        consultCallSourceAddress, dialogId, username);

                continue;
            }

            logger.debug("Consult call source: {} is present in dialog: {} processed by user: {}.", consultCallSourceAddress, dialogId, username);

            // The target check allows a CTI route point target to be matched through a CTI port
            // participant, so it is not a plain equality test like the source check.
            boolean isConsultCallTargetPresentInDialog = isConsultCallTargetPresentInDialog(dialogId, dialogParticipants, consultCallTargetAddress);

            if(!isConsultCallTargetPresentInDialog) {
                logger.debug("Consult call target: {} is not present in dialog: {} processed by user: {}. Cannot proceed with removing data.",
                        consultCallTargetAddress, dialogId, username);

                continue;
            }

            logger.debug("Consult call target: {} is present in dialog: {} processed by user: {}.", consultCallTargetAddress, dialogId, username);

            // The DROPPED test looks only at participants whose address equals the source or the
            // target exactly. When the target was matched through a CTI port, that port counts
            // here only if its address also equals the target.
            boolean isConsultCallParticipantDropped = dialogParticipants.stream()
                    .anyMatch(p -> (p.getMediaAddress().equals(consultCallSourceAddress)
                            || p.getMediaAddress().equals(consultCallTargetAddress)) && p.getState().equals(FinesseParticipant.State.DROPPED));

            if(!isConsultCallParticipantDropped) {
                logger.debug("None of consult call participants is in DROPPED state in dialog: {} processed by user: {}. Cannot proceed with removing data.", dialogId, username);

                continue;
            }

            logger.debug("At least one of consult call participants is in DROPPED state in dialog: {} processed by user: {}.", dialogId, username);


            logger.debug("Consult call source: {} and consult call target: {} are present in dialog: {}. Moreover at least one of consult call participants is in DROPPED state. " +
                            "That means that consult call data cache entry should be removed for user: {}.",
                    consultCallSourceAddress, consultCallTargetAddress, dialogId, username);
            // The entry is removed by its source address, which is the key of the shared map. The
            // break limits this to at most one entry per event.
            CiscoFinesseAdapter.consultCallData.remove(consultCallSourceAddress);
            break;
        }
    }

    /**
     * Pattern.matches needs the whole address to match. If the target matches the route point
     * pattern, the target counts as present when any participant's address matches the CTI port
     * pattern. For example, with a route point pattern matching 7001 and a port pattern matching
     * 8001, a target of 7001 is present when some participant has address 8001. Any other target
     * must appear among the participants' addresses exactly.
     */
    private boolean isConsultCallTargetPresentInDialog(String dialogId, Collection<FinesseParticipant> dialogParticipants, String consultCallTargetAddress) {
        String queueCtiPortRegex = authHandler.getAgentData().getCiscoFinesseConfig().getQueueCtiPortsRegex();
        String queueCtiRoutePointRegex = authHandler.getAgentData().getCiscoFinesseConfig().getQueueCtiRoutePointRegex();

        boolean isConsultCallTargetPresentInDialog;
        if(java.util.regex.Pattern.matches(queueCtiRoutePointRegex, consultCallTargetAddress)) {
            logger.debug("In dialog: {} consult call target is CTI route point - checking if participant is CTI port.", dialogId);
            isConsultCallTargetPresentInDialog = dialogParticipants.stream()
                    .map(FinesseParticipant::getMediaAddress)
                    .anyMatch(a -> java.util.regex.Pattern.matches(queueCtiPortRegex, a));
        } else {
            isConsultCallTargetPresentInDialog = dialogParticipants.stream()
                    .map(FinesseParticipant::getMediaAddress)
                    .anyMatch(a -> a.equals(consultCallTargetAddress));
        }

        logger.debug("Checking if consult call target: {} is present in dialog: {} - {}", consultCallTargetAddress, dialogId, isConsultCallTargetPresentInDialog);

        return isConsultCallTargetPresentInDialog;
    }

    /**
     * Each entry of the shared consult data maps a source address to an inner map keyed by target
     * addresses. Only the first key the inner map's iteration yields is used as the target.
     * Entries with an empty inner map or an empty first key are skipped.
     */
    private Map<String,String> createConsultCallParticipantsMap() {
        Map<String, String> consultCallParticipants = new HashMap<>();

        for(Map.Entry<String, Map<String, Collection<FinesseParticipant>>> entry : CiscoFinesseAdapter.consultCallData.entrySet()) {
            String consultCallSourceAddress = entry.getKey();
            String username = user.getUsername();
            Map<String, Collection<FinesseParticipant>> conferenceCallParticipants = entry.getValue();

            if(MapUtils.isEmpty(conferenceCallParticipants)) {
                logger.warn("Cannot proceed with creating consult call participants map for user: {} without conference call participants data, " +
                        "continuing with iterating over map.", user.getUsername());

                continue;
            }

            String consultCallTargetAddress = entry.getValue().keySet().stream()
                    .findFirst()
                    .orElse("");

            if(StringUtils.isEmpty(consultCallTargetAddress)) {
                logger.warn("Cannot proceed with creating consult call participants map for user: {} without consult call target address, " +
                        "continuing with iterating over map.", username);

                continue;
            }

            logger.debug("Consult call source: {} and consult call target: {} have been added to map for user: {}.", consultCallSourceAddress, consultCallTargetAddress, username);
            consultCallParticipants.put(consultCallSourceAddress, consultCallTargetAddress);
        }

        return consultCallParticipants;
    }

    /**
     * Every key of the agent's conference data is tested against this dialog. Each key that passes
     * is removed.
     */
    private void removeConferenceDataEntry(FinesseCallEvent finesseCallEvent) {
        Map<String, FinesseConferenceDetails> conferenceData = authHandler.getAgentData().getConferenceData();

        for(String confControllerAddress : conferenceData.keySet()) {
            if(shouldRemoveConfDataEntry(finesseCallEvent, conferenceData, confControllerAddress)) {
                conferenceData.remove(confControllerAddress);
                logger.debug("Removing key: {} from conference data cache of user: {} as at least one of three participants entered DROPPED or WRAP_UP state in conference type call (dialog ID: {}).",
                        confControllerAddress, user.getUsername(), finesseCallEvent.getId());
            }
        }
    }

    /**
     * An entry is removed only when its conference stage is ENDED and every media address in the
     * event is among the addresses cached for that conference. With cached addresses 1001, 1002
     * and 1003 and event addresses 1001 and 1003, an ENDED entry is removed. An event that also
     * contains 1004 keeps it. An event with no addresses satisfies containsAll, so then the stage
     * alone decides.
     */
    private boolean shouldRemoveConfDataEntry(FinesseCallEvent finesseCallEvent, Map<String, FinesseConferenceDetails> conferenceData, String confControllerAddress) {
        String username = user.getUsername();
        String dialogId = finesseCallEvent.getId();

        FinesseConferenceDetails conferenceDetails = conferenceData.get(confControllerAddress);

        // A key whose details are null is kept, because there are no cached addresses to compare
        // against.
        if(conferenceDetails == null) {
            logger.debug("Conference details object is null. Cannot proceed with comparing participants addresses. Conference data entry should not be removed for user: {} based on dialog: {}.",
                    username, dialogId);

            return false;
        }

        Set<String> cachedMediaAddresses = FinesseHandlerUtils.createCachedMediaAddressesSet(conferenceDetails);
        Set<String> conferenceParticipantsAddresses = FinesseHandlerUtils.createEventMediaAddressesSet(finesseCallEvent);
        FinesseConferenceStage conferenceStage = conferenceDetails.getConferenceStage();

        boolean shouldRemoveConfDataEntry = cachedMediaAddresses.containsAll(conferenceParticipantsAddresses)
        && conferenceStage.equals(FinesseConferenceStage.ENDED);
        logger.debug("Checking if conference data entry should be removed for user: {} based on dialog: {} - {}.", username, dialogId, shouldRemoveConfDataEntry);

        return shouldRemoveConfDataEntry;

    }

}
