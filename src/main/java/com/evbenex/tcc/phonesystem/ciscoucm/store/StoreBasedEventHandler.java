/*
 * Turns JTAPI call events seen by one extension into two-party CallEvent objects and keeps each
 * call in a CiscoStore keyed by its JTAPI call id. handle runs createEvents and then
 * deduplicateEvents. createEvents branches on the event type. Call-control events give Ringing,
 * Connected or Held and create the store entry if none exists. CallObservationEndedEv removes the
 * entry and gives Hangup, or holds back a merged call until its parent ends. ConnDisconnectedEv
 * goes to handleCallParticipantDisconnect, which rewrites conference participants through
 * recreateCall. The store and the one-minute event cache persist between calls of handle, so the
 * result for each event depends on the events handled before it.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.store;

import com.cisco.jtapi.extensions.CiscoCall;
import com.cisco.jtapi.extensions.CiscoCallEv;
import com.cisco.jtapi.extensions.CiscoHuntConnection;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.PhoneNumberComparer;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.CallStatusFinder;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.CiscoCallUtils;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.consult.UCMConsultTagHandler;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.parentCall.UCMParentCallLinker;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.voicelinkGenerator.UCMVoicelinkConnectionIdGenerator;
import com.evbenex.tcc.phonesystem.ciscoucm.login.AxlData;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.telephony.Call;
import javax.telephony.callcontrol.events.CallCtlCallEv;
import javax.telephony.events.CallEv;
import javax.telephony.events.CallObservationEndedEv;
import javax.telephony.events.ConnDisconnectedEv;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The UCM CallEv is converted to a {@link CallEvent}
 */
public class StoreBasedEventHandler {
    private static final Logger logger = LoggerFactory.getLogger(StoreBasedEventHandler.class);

    /**
     * The monitored extension's number; every address comparison below uses it to tell this side
     * of a call from the remote side.
     */
    private final String extension;
    /**
     * One store per handler instance, so tracked calls, their consult links and connection ids
     * belong to this extension only.
     */
    private final CiscoStore store = new CiscoStore();
    private final UCMConsultTagHandler consultTagHandler;
    private final UCMParentCallLinker parentCallLinkerBase;
    private final UCMVoicelinkConnectionIdGenerator connectionIdGeneratorBase;
    private final CallStatusFinder callStatusFinder;
    private final AxlData axlData;

    /**
     * Maps a participants key to the toString text of the last CallEvent emitted for it, so that
     * an identical repeat can be dropped.
     */
    private final Cache<String, String> eventsCache;

    public StoreBasedEventHandler(Ccm.Extension extension, AxlData axlData) {
        this.extension = extension.getNumber();
        this.axlData = axlData;
        this.consultTagHandler = new UCMConsultTagHandler();
        this.parentCallLinkerBase = new UCMParentCallLinker(extension);
        this.connectionIdGeneratorBase = new UCMVoicelinkConnectionIdGenerator(extension, new ArrayList<>());
        this.callStatusFinder = new CallStatusFinder(extension);

        // Entries expire one minute after they are written, so an identical event that arrives
        // later than that is emitted again.
        eventsCache = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES).build();
    }

    /**
     * @param call CiscoCall
     * @return phonenumber for call that is not the extension.
     */
    private String getPhoneNumber(CiscoCall call) {
        String callingExtension = CiscoCallUtils.getAddress(call.getCallingAddress());
        String calledExtension = CiscoCallUtils.getAddress(call.getCalledAddress());

        // A non-empty last-redirected address means the call was transferred or forwarded, and the
        // remote party is then chosen by the rules below.
        String lastRedirectedExtension = CiscoCallUtils.getAddress(call.getLastRedirectedAddress());
        logger.info("callingExtension: {}, calledExtension: {}, lastRedirectedExtension: {}", callingExtension, calledExtension, lastRedirectedExtension);

        // The branches below are kept explicit; the merge cases depend on them.
        if (StringUtils.isEmpty(lastRedirectedExtension)) {
            // Without a redirect, the remote party is whichever of calling or called is not this
            // extension, e.g. extension 100 calling 200 gives 200, and 300 calling 100 gives 300.
            if (extension.equals(callingExtension)) {
                return calledExtension;
            }
            return callingExtension;
        }

        // If the redirecting party is also the caller and the called side is not this extension,
        // the called side is the remote party. For example, with extension 100, calling 300, last
        // redirected 300 and called 400, the result is 400.
        if (lastRedirectedExtension.equals(callingExtension) && !extension.equals(calledExtension)) {
            return calledExtension;
        }

        // Other redirected calls fall back to the plain rule, e.g. extension 100, calling 200,
        // called 100, last redirected 200 gives 200.
        if (extension.equals(callingExtension)) {
            return calledExtension;
        }

        return callingExtension;
    }

    /**
     * Builds a complete event for a stored call other than the current one, copying its remote
     * number, direction and both connection ids; createEvents uses it to hang up the consult leg
     * when agent 1 ends a merged call.
     */
    private CallEvent<Call> createCallEvent(CiscoStoreCall consultCall, CallEvent.PSCallStatus status) {
        Collection<String> participants = new ArrayList<>();
        participants.add(extension);
        participants.add(consultCall.getPhoneNumber());
        CallEvent<Call> consultHangupEvent = new CallEvent<>(consultCall.getCall(), participants);

        consultHangupEvent.setExtension(Ccm.Extension.newBuilder().setNumber(extension).build());
        consultHangupEvent.setStatus(status);
        consultHangupEvent.setCallType(CallEvent.PSCallType.External);
        consultHangupEvent.setDirection(consultCall.getDirection());
        consultHangupEvent.setPhoneSystemConnectionId(consultCall.getConnectionId());
        consultHangupEvent.setParentPhoneSystemConnectionId(consultCall.getParentConnectionId());
        return consultHangupEvent;
    }

    /**
     * Works out the remote number and the direction once, when the call is first seen, and
     * registers the call so that later events with the same call id find it.
     */
    private CiscoStoreCall createNewCiscoStoreCall(CiscoCall call, String callId) {
        String phoneNumber = getPhoneNumber(call);
        CallEvent.PSCallDirection direction = CiscoCallUtils.getCallDirection(call, extension);
        CiscoStoreCall ciscoStoreCall = new CiscoStoreCall(call, extension, phoneNumber, callId, direction);
        store.addCall(ciscoStoreCall);
        return ciscoStoreCall;
    }

    /**
     * With the same number as both old and new, the result is a Hangup followed by a Connected for
     * the same pair, which re-announces the call after its customer leaves a transfer.
     */
    private Collection<PSEvent> recreateCall(CiscoStoreCall ciscoStoreCall) {
        return recreateCall(ciscoStoreCall, ciscoStoreCall.getPhoneNumber(), ciscoStoreCall.getPhoneNumber());
    }

    /**
     * Returns a Hangup for (extension, oldPhoneNumber) followed by a Connected for (extension,
     * newPhoneNumber), both on the same JTAPI call and connection id. Consumers therefore see the
     * old pair close before the new one opens. Only the hangup carries the parent connection id.
     */
    private Collection<PSEvent> recreateCall(CiscoStoreCall ciscoStoreCall, String oldPhoneNumber, String newPhoneNumber) {
        Collection<PSEvent> callEvents = new ArrayList<>();

        // Drop the old Parent call
        List<String> oldParticipants = new ArrayList<>();
        oldParticipants.add(extension);
        oldParticipants.add(oldPhoneNumber);
        CallEvent<Call> childHangupEvent = new CallEvent<>(ciscoStoreCall.getCall(), oldParticipants);
        childHangupEvent.setDirection(ciscoStoreCall.getDirection());
        childHangupEvent.setStatus(CallEvent.PSCallStatus.Hangup);
        childHangupEvent.setExtension(extension);
        childHangupEvent.setPhoneSystemConnectionId(ciscoStoreCall.getConnectionId());
        childHangupEvent.setParentPhoneSystemConnectionId(ciscoStoreCall.getParentConnectionId());
        callEvents.add(childHangupEvent);

        // Connect the call again with the new participant
        List<String> newParticipants = new ArrayList<>();
        newParticipants.add(extension);
        newParticipants.add(newPhoneNumber);
        CallEvent<Call> childNewEvent = new CallEvent<>(ciscoStoreCall.getCall(), newParticipants);
        childNewEvent.setDirection(ciscoStoreCall.getDirection());
        childNewEvent.setStatus(CallEvent.PSCallStatus.Connected);
        childNewEvent.setExtension(extension);
        childNewEvent.setPhoneSystemConnectionId(ciscoStoreCall.getConnectionId());
        callEvents.add(childNewEvent);

        return callEvents;
    }

    private Collection<PSEvent> handleCallParticipantDisconnect(CiscoStoreCall ciscoStoreCall, CiscoCall call, ConnDisconnectedEv callEv) {
        Collection<PSEvent> callEvents = new ArrayList<>();
        // Disconnects on calls that never got a store entry (for example ring group calls that
        // were dropped) give no events.
        if (ciscoStoreCall == null) {
            logger.info("Call was not tracked");
            return callEvents;
        }

        CiscoStoreCall consultCall = ciscoStoreCall.getConsultCall();
        String lastRedirectedAddress = CiscoCallUtils.getAddress(call.getLastRedirectedAddress());
        String disconnectedExtension = CiscoCallUtils.getAddress(callEv.getConnection());
        // The cast requires the disconnect event to be a Cisco event, because the feature reason
        // is read from it.
        int featureReason = ((CiscoCallEv) callEv).getCiscoFeatureReason();
        // Feature reason 9 marks a conference
        boolean isConference = (featureReason == 9) || call.isConference();

        // This part focusses on agent1-agent2 conferences
        if (featureReason == 9 && ciscoStoreCall.getDirection() == CallEvent.PSCallDirection.Outbound) {
            logger.info("Call for {} was merged", extension);
            // Read in createEvents when this call's observation ends, so the merged call is
            // attached to its parent as a consult call instead of being hung up. It is set before
            // the hunt and meta code filters, so an event those filters drop still marks the
            // merge.
            ciscoStoreCall.setMerged(true);
        }

        // This step focusses on customer - agent1/agent2 conferences

        if (callEv.getConnection() instanceof CiscoHuntConnection) {
            logger.info("Ignoring hunt connection disconnect");
            return callEvents;
        }

        // Only meta code 131 is handled
        if (callEv.getMetaCode() != 131) {
            return callEvents;
        }

        // Requires a conference with no consult call, a disconnected party that is neither this
        // extension nor the redirecting party, and a match with the stored remote number. Example:
        // agent 2 is 102 with stored number 555, the last redirect is 101 and 555 disconnects;
        // this emits Hangup(102,555) and Connected(102,101) and stores 101.
        if (isConference && consultCall == null &&
                !extension.equals(disconnectedExtension) &&
                !extension.equals(lastRedirectedAddress) &&
                !disconnectedExtension.equals(lastRedirectedAddress) && // Ignore disconnects from last redirected address
                PhoneNumberComparer.areNumbersMatching(disconnectedExtension, ciscoStoreCall.getPhoneNumber())) {
            // The customer left the conference between agent 1 and agent 2
            // agent 1 and agent 2 are now talking

            logger.info("Handle customer leaving merged call: {} (agent 2)", extension);

            callEvents.addAll(recreateCall(ciscoStoreCall, ciscoStoreCall.getPhoneNumber(), lastRedirectedAddress));
            // The store is updated after recreateCall, because recreateCall still needs the old
            // number for the hangup event.
            ciscoStoreCall.setPhoneNumber(lastRedirectedAddress);
        }

        if (isConference && consultCall != null) {
            // A conference between agent 1, customer and consult call (agent 2)

            if (extension.equals(disconnectedExtension)) {
                // This extension's own disconnect gives no events here; its leg ends through the
                // observation-ended path in createEvents.
                return callEvents;
            }
            CiscoStoreCall callWithAgent2 = ciscoStoreCall.getConsultCall();

            // Here this extension made the redirect, which makes it agent 1, and a consult leg to
            // agent 2 exists.
            if (extension.equals(lastRedirectedAddress) && callWithAgent2 != null) {
                // The three cases:
                // - agent 2 disconnected from conference
                // - customer disconnected from conference
                // - any other participant disconnected from conference

                if (PhoneNumberComparer.areNumbersMatching(disconnectedExtension, callWithAgent2.getPhoneNumber())) {
                    logger.info("Handle merge participant hangup for: {} (agent 1 - agent 2) {}", extension, disconnectedExtension);

                    // Drop the call between agent 1 and agent 2
                    List<String> participants = new ArrayList<>();
                    participants.add(extension);
                    participants.add(callWithAgent2.getPhoneNumber());
                    CallEvent<Call> hangupEvent = new CallEvent<>(ciscoStoreCall.getCall(), participants);
                    // The hangup uses the consult leg's direction, because it ends the agent 1 -
                    // agent 2 pair and not the customer leg.
                    hangupEvent.setDirection(callWithAgent2.getDirection());
                    hangupEvent.setStatus(CallEvent.PSCallStatus.Hangup);
                    hangupEvent.setExtension(extension);
                    callEvents.add(hangupEvent);
                } else if (PhoneNumberComparer.areNumbersMatching(disconnectedExtension, ciscoStoreCall.getPhoneNumber())) {
                    logger.info("Handle merge participant hangup for: {} (agent 1 - customer)", extension);

                    // Drop the call between agent 1 and customer
                    List<String> parentParticipants = new ArrayList<>();
                    parentParticipants.add(extension);
                    parentParticipants.add(ciscoStoreCall.getPhoneNumber());
                    CallEvent<Call> parentHangupEvent = new CallEvent<>(ciscoStoreCall.getCall(), parentParticipants);
                    parentHangupEvent.setDirection(ciscoStoreCall.getDirection());
                    parentHangupEvent.setStatus(CallEvent.PSCallStatus.Hangup);
                    parentHangupEvent.setExtension(extension);
                    callEvents.add(parentHangupEvent);

                    // agent1 and agent 2 are now talking
                    callEvents.addAll(recreateCall(ciscoStoreCall, consultCall.getPhoneNumber(), consultCall.getPhoneNumber()));
                } else {
                    logger.info("Handle merge child hangup for: {} (agent 1)", extension);

                    // Drop the call between agent 1 and agent 2
                    List<String> oldParticipants = new ArrayList<>();
                    oldParticipants.add(extension);
                    oldParticipants.add(consultCall.getPhoneNumber());
                    CallEvent<Call> childHangupEvent = new CallEvent<>(ciscoStoreCall.getCall(), oldParticipants);
                    childHangupEvent.setDirection(ciscoStoreCall.getDirection());
                    childHangupEvent.setStatus(CallEvent.PSCallStatus.Hangup);
                    childHangupEvent.setExtension(extension);
                    callEvents.add(childHangupEvent);
                    // The consult is removed from the store and its link cleared, so the later
                    // observation end of this call does not hang up the consult again through
                    // createCallEvent.
                    store.removeCall(consultCall.getCallId());

                    ciscoStoreCall.setConsultCall(null);
                }
            } else if (StringUtils.isNotEmpty(lastRedirectedAddress)) {
                logger.info("Handle merge participant hangup for: {} (agent 2)", extension);

                // agent1 and customer are now talking. This is the same as a transfer
                callEvents.addAll(recreateCall(ciscoStoreCall, ciscoStoreCall.getPhoneNumber(), lastRedirectedAddress));
                ciscoStoreCall.setPhoneNumber(lastRedirectedAddress);
            } else {
                logger.info("Ignoring ConnDisconnectedEv event");
            }
            // Returning here keeps handled conference cases out of the final "Ignoring event" log.
            return callEvents;
        }

        logger.info("Ignoring event: isConference: {}, consultCall: {}", isConference, consultCall);
        return callEvents;
    }

    /**
     * @param call the call to check
     * @return TRUE when it is a call on a ring group
     */
    private boolean isRingGroupCall(CiscoCall call) {
        String calledAddress = CiscoCallUtils.getAddress(call.getCalledAddress());
        String currentCalledAddress = CiscoCallUtils.getAddress(call.getCurrentCalledAddress());
        String callingAddress = CiscoCallUtils.getAddress(call.getCallingAddress());

        // The filter is on unless the config sets the flag to false; when it is off, no call
        // counts as a ring group call.
        if (!MainVerticle.appConfig.getBoolean("ciscoucm.event.ringgroups.ignore", true)) {
            return false;
        }

        Set<String> ringGroups = axlData.getRingGroups();

        // Both the original and the current called address must be ring groups, and the call must
        // not come from this extension. For example, a call from 555 to ring group 800 still
        // addressed to 800 is filtered, but a call this extension places to 800 is kept.
        if (ringGroups.contains(calledAddress) && ringGroups.contains(currentCalledAddress)) {
            if (!extension.equals(callingAddress)) {
                logger.info("Filtered ring group call from {} to {}", calledAddress, extension);
                return true;
            }
        }
        return false;
    }

    public Collection<PSEvent> handle(CallEv callEv) {
        // Events are built first and deduplicated afterwards, so the store still changes for
        // events that the cache later drops.
        Collection<PSEvent> events = createEvents(callEv);
        events = deduplicateEvents(events);
        return events;
    }

    private Collection<PSEvent> deduplicateEvents(Collection<PSEvent> events) {
        Collection<PSEvent> deduplicatedEvents = new ArrayList<>();
        for (PSEvent event : events) {
            if (event instanceof CallEvent) {
                String cacheKey = ((CallEvent) event).getParticipantsKey();
                String lastEvent = eventsCache.getIfPresent(cacheKey);
                String currentEvent = event.toString();

                // getIfPresent returns null for an absent or expired key, which isEmpty treats as
                // new. The cache is written only when an event is emitted, so a run of identical
                // events keeps only the first one.
                if (StringUtils.isEmpty(lastEvent) || !lastEvent.equals(currentEvent)) {
                    eventsCache.put(cacheKey, currentEvent);
                    deduplicatedEvents.add(event);
                } else {
                    logger.debug("Deduplicated event for: {}", cacheKey);
                }

            } else {
                // Events other than CallEvent are never deduplicated.
                deduplicatedEvents.add(event);
            }
        }
        return deduplicatedEvents;
    }

    public Collection<PSEvent> createEvents(CallEv callEv) {
        Collection<PSEvent> callEvents = new ArrayList<>();

        // Every event is cast to CiscoCall, so only Cisco JTAPI calls can pass through here.
        CiscoCall call = (CiscoCall) callEv.getCall();
        if (call == null) {
            logger.info("Ignoring call event without call object");
            return callEvents;
        }

        // The call id string is the store key for every lookup in this method.
        String callId = call.getCallID().toString();
        CiscoStoreCall ciscoStoreCall = store.getCall(callId);

        CallEvent.PSCallStatus status;
        if (callEv instanceof CallCtlCallEv) {
            CallCtlCallEv callCtlCallEv = (CallCtlCallEv) callEv;

            // Ringing is reported only for calls not yet tracked; a ringing event on a known call
            // falls through to the connected and held checks, and is ignored if neither matches.
            if (callStatusFinder.isRinging(callCtlCallEv) && ciscoStoreCall == null) {
                // The ring group check runs before a store entry is created, so a dropped ringing
                // event leaves nothing in the store.
                if (isRingGroupCall(call)) {
                    return callEvents; // Drop ring group calls
                }
                status = CallEvent.PSCallStatus.Ringing;
            } else if (callStatusFinder.isConnected(callCtlCallEv)) {
                status = CallEvent.PSCallStatus.Connected;
            } else if (callStatusFinder.isHeld(callCtlCallEv)) {
                status = CallEvent.PSCallStatus.Held;
            } else {
                logger.info("Ignored event: {}", callEv.getClass());
                return callEvents;
            }

            // A store entry is created only after a status has been found, so ignored call-control
            // events never start tracking a call.
            if (ciscoStoreCall == null) {
                ciscoStoreCall = createNewCiscoStoreCall(call, callId);
            }
        } else if (callEv instanceof CallObservationEndedEv) {
            // The entry is removed before the null check, while the local variable still holds it
            // for building the final hangup.
            store.removeCall(callId);

            if (ciscoStoreCall == null) {
                logger.info("Call was not tracked");
                return callEvents;
            }
            status = CallEvent.PSCallStatus.Hangup;

            String parentCallId = CiscoCallUtils.getConsultCallId(call);
            // A merged call whose parent is still tracked becomes the parent's consult call and
            // emits nothing; its hangup is emitted later through createCallEvent, when the
            // parent's observation ends.
            if (ciscoStoreCall.isMerged() && StringUtils.isNotEmpty(parentCallId) && store.contains(parentCallId)) {
                logger.info("Merge finished - parent call id: {}, this call id: {}", parentCallId, callId);

                // Attach this merged call to its parent call as consult call
                CiscoStoreCall parentCall = store.getCall(parentCallId);

                parentCall.setConsultCall(ciscoStoreCall);
                return new ArrayList<>(); // Wait with the disconnect until the other conversation has ended
            }

            CiscoStoreCall consultCall = ciscoStoreCall.getConsultCall();
            // The child is looked up by this call's connection id, which finds a transferred call
            // that names this call as its parent.
            CiscoStoreCall childCall = store.getCallByParentConnectionId(ciscoStoreCall.getConnectionId());
            if (consultCall != null) {
                logger.info("Disconnect all merge participants");
                // Agent 1 leaves the merged call (conference)
                callEvents.add(createCallEvent(consultCall, CallEvent.PSCallStatus.Hangup));
            } else if (childCall != null) {
                logger.info("Handle customer disconnecting for: {}", extension);
                // A customer disconnects from a transferred call
                callEvents.addAll(recreateCall(childCall));
            }
        } else if (callEv instanceof ConnDisconnectedEv) {
            // Disconnect handling builds its own events and skips the shared event construction
            // below.
            return handleCallParticipantDisconnect(ciscoStoreCall, call, (ConnDisconnectedEv) callEv);
        } else {
            logger.info("Ignored event: {}", callEv.getClass());
            return callEvents;
        }

        // Shared tail for the status branches. On observation end, this adds this call's own
        // Hangup after any consult or child events added above.
        Collection<String> participants = new ArrayList<>();
        participants.add(extension);
        participants.add(ciscoStoreCall.getPhoneNumber());
        CallEvent<Call> callEvent = new CallEvent<>(call, participants);
        callEvent.setExtension(Ccm.Extension.newBuilder().setNumber(extension).build());
        callEvent.setStatus(status);
        callEvent.setCallType(CallEvent.PSCallType.External);
        callEvent.setDirection(ciscoStoreCall.getDirection());
        addConnectionIds(callEvent, callEv, ciscoStoreCall);

        callEvents.add(callEvent);

        return callEvents;
    }

    /**
     * For call-control events, the helpers fill in ids on the event first and the ids are then
     * synced both ways: an id on the event is saved to the store, and otherwise the stored id is
     * copied onto the event. Other events take only the stored ids.
     */
    private void addConnectionIds(CallEvent<Call> callEvent, CallEv callEv, CiscoStoreCall ciscoStoreCall) {
        if (callEv instanceof CallCtlCallEv callCtlCallEv) {
            connectionIdGeneratorBase.addVoicelinkConnectionIdToEventUsingEvent(callEvent, callCtlCallEv, false);
            parentCallLinkerBase.linkParentCall(callEvent, callCtlCallEv);
            // Conference and consult tagging exclude each other, so a call detected as a
            // conference never gets a consult tag.
            if (isConference(callEvent.getStatus(), callCtlCallEv)) {
                callEvent.setCallTag(CallTag.Conference);
            } else {
                consultTagHandler.addConsultTag(callEvent, callCtlCallEv, callCtlCallEv.getCallingAddress());
            }

            if (StringUtils.isNotEmpty(callEvent.getPhoneSystemConnectionId())) {
                ciscoStoreCall.setConnectionId(callEvent.getPhoneSystemConnectionId());
            } else if (StringUtils.isNotEmpty(ciscoStoreCall.getConnectionId())) {
                callEvent.setPhoneSystemConnectionId(ciscoStoreCall.getConnectionId());
            }

            if (StringUtils.isNotEmpty(callEvent.getParentPhoneSystemConnectionId())) {
                ciscoStoreCall.setParentConnectionId(callEvent.getParentPhoneSystemConnectionId());
            } else if (StringUtils.isNotEmpty(ciscoStoreCall.getParentConnectionId())) {
                callEvent.setParentPhoneSystemConnectionId(ciscoStoreCall.getParentConnectionId());
            }
        } else {
            callEvent.setPhoneSystemConnectionId(ciscoStoreCall.getConnectionId());
            callEvent.setParentPhoneSystemConnectionId(ciscoStoreCall.getParentConnectionId());
        }

        // Without a parent connection id on the event, fall back to the one known in the store
        if (StringUtils.isEmpty(callEvent.getParentPhoneSystemConnectionId())) {
            // The lookup uses the connection id settled above, which can be empty if neither the
            // event nor the store had one.
            Optional<String> optionalParentConnectionId = store.getParentConnectionIdByConnectionId(callEvent.getPhoneSystemConnectionId());
            optionalParentConnectionId.ifPresent(parentConnectionId -> {
                callEvent.setParentPhoneSystemConnectionId(parentConnectionId);
                ciscoStoreCall.setParentConnectionId(parentConnectionId);
            });
        }
    }

    /**
     * Applies only to connected call-control events; it is separate from the feature reason 9
     * check that disconnect handling uses to detect conferences.
     */
    private boolean isConference(CallEvent.PSCallStatus callStatus, CallCtlCallEv callEv) {
        // Connected with meta code 133 and call control cause 207 marks a conference
        return (callStatus == CallEvent.PSCallStatus.Connected &&
                callEv.getMetaCode() == 133 &&
                callEv.getCallControlCause() == 207);
    }
}
