/*
 * Turns CSTA call-control events for one monitored extension into the station's AvayaCall records
 * and into CallEvents passed on to the rest of the system. Most callbacks look up the call by the
 * call id in the event, then create, update or re-key the record, and raise an event either
 * through call.raiseEvent or straight to the adapter's event listener. The station's call map and
 * established-event map are shared state, and both are keyed by call id, so transfers and
 * conferences move entries to new ids. Hold, retrieve and conference flags set by one callback
 * decide how later ConnectionCleared events are routed. Failed events are replayed as synthetic
 * Delivered and Established events, and monitor termination queues the extension for reconnection.
 */
package com.evbenex.tcc.phonesystem.avaya;

import ch.ecma.csta.CastorObject;
import ch.ecma.csta.binding.BridgedEvent;
import ch.ecma.csta.binding.CallClearedEvent;
import ch.ecma.csta.binding.ConferencedEvent;
import ch.ecma.csta.binding.ConnectionClearedEvent;
import ch.ecma.csta.binding.ConnectionID;
import ch.ecma.csta.binding.ConnectionList;
import ch.ecma.csta.binding.ConnectionListItem;
import ch.ecma.csta.binding.DeliveredEvent;
import ch.ecma.csta.binding.DigitsDialedEvent;
import ch.ecma.csta.binding.DivertedEvent;
import ch.ecma.csta.binding.EstablishedEvent;
import ch.ecma.csta.binding.FailedEvent;
import ch.ecma.csta.binding.HeldEvent;
import ch.ecma.csta.binding.NetworkCapabilitiesChangedEvent;
import ch.ecma.csta.binding.NetworkReachedEvent;
import ch.ecma.csta.binding.OfferedEvent;
import ch.ecma.csta.binding.OriginatedEvent;
import ch.ecma.csta.binding.QueuedEvent;
import ch.ecma.csta.binding.RetrievedEvent;
import ch.ecma.csta.binding.ServiceInitiatedEvent;
import ch.ecma.csta.binding.TransferedEvent;
import ch.ecma.csta.binding.types.EventCause;
import ch.ecma.csta.binding.types.LocalConnectionState;
import ch.ecma.csta.callcontrol.CallControlAdapter;

import com.avaya.csta.binding.EnteredDigitsEvent;
import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.psevents.EndpointChangedEvent;
import com.evbenex.tcc.metrics.StateTracker;
import com.evbenex.tcc.phonesystem.avaya.reconnection.ReconnectionHandler;
import com.evbenex.tcc.phonesystem.avaya.station.AvayaStation;
import com.evbenex.tcc.phonesystem.avaya.station.AvayaTenfoldEventController;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves one station; the extension is read from that station once, and every device
 * comparison in the callbacks uses it.
 */
public class AvayaCallControlListener extends CallControlAdapter {
    private final String extension;
    private final AvayaStation station;
    private final AvayaAdapter adapter;
    /**
     * Builds every CallEvent raised here from the raw CSTA events; it is bound to the cloud
     * extension passed to the constructor.
     */
    private final AvayaTenfoldEventController avayaTenfoldeventController;
    private final static Logger logger = LoggerFactory.getLogger(AvayaCallControlListener.class);
    /**
     * Shared handler from ReconnectionHandler.getInstance(); terminated() hands this extension to
     * it.
     */
    private final ReconnectionHandler reconnectionHandler;

    /**
     * Each new listener calls init on the shared reconnection handler with its own adapter, so
     * construction is not free of side effects.
     */
    public AvayaCallControlListener(AvayaStation station, AvayaAdapter adapter, Ccm.Extension ccm_extension) {
        this.extension = station.getExtension();
        this.station = station;
        this.adapter = adapter;
        this.avayaTenfoldeventController = new AvayaTenfoldEventController(ccm_extension);
        this.reconnectionHandler = ReconnectionHandler.getInstance();
        reconnectionHandler.init(adapter);
    }

    public String getExtension() {
        return extension;
    }

    @Override
    public void connectionCleared(ConnectionClearedEvent event) {
        try {
            logger.debug("Received ConnectionCleared Event {} {}", extension, AvayaUtil.logObjStr(event));
            // The dropped connection's call id is the key for the station's call map.
            String callId = event.getDroppedConnection().getCallID();
            AvayaCall call = station.getCall(callId);

            if (call == null) {
                logger.error("Call not found for extension: {} callId {}", extension, callId);
                return;
            }

            // The call is not conferenced and another device released. If the call is part of a
            // conference, this listener reports a Hangup for the remaining leg; otherwise the
            // event does not concern this station.
            if (!call.getConferenced() && !event.getReleasingDevice().getDeviceIdentifier().getExtension().equals(extension)) {
                if (call.isIfInConference()) {
                    String droppedExtension = AvayaUtil.getExtension(event.getDroppedConnection());
                    hangupRemainingCallFromConference(call, droppedExtension);
                    return;
                }
                logger.debug("Ignoring ConnectionCleared Event for extension {}", extension);
                return;
            }

            // Only a conferenced call released by this extension takes the handover path. Both
            // remaining cases go to the normal hangup path: a conferenced call released by another
            // device, and a non-conferenced call released by this extension.
            if (call.getConferenced() && event.getReleasingDevice().getDeviceIdentifier().getExtension().equals(extension)) {
                connectionClearedForHandOverButton(event);
            } else {
                connectionClearedForNormalHangup(event);
            }

        } catch (Exception e) {
            logger.error("Exception in connectionCleared", e);
        }
    }

    /**
     * Builds a Hangup CallEvent whose participants are this extension and the dropped one, tags it
     * with this extension, and sends it straight to the adapter's listener instead of through
     * call.raiseEvent. The call stays in the station's map.
     */
    protected void hangupRemainingCallFromConference(AvayaCall call, String droppedExtension) {
        logger.debug("Hangup remaining call from conference");
        ArrayList<String> participants = new ArrayList<>();
        participants.add(extension);
        participants.add(droppedExtension);
        CallEvent<AvayaCall> callEvent = new CallEvent<>(call, participants);
        callEvent.setExtension(Ccm.Extension.newBuilder().setNumber(extension).build());
        callEvent.setStatus(CallEvent.PSCallStatus.Hangup);
        adapter.getEventListener().handleEvent(callEvent);
    }

    /**
     * Handles the release of a conferenced call by this extension. In the connected case the
     * hangup goes directly to the adapter's listener. Otherwise the call record, and possibly its
     * conference or handover parent, is cleared from the station.
     */
    private void connectionClearedForHandOverButton(ConnectionClearedEvent event) {
        try {
            AvayaCall call = station.getCall(event.getDroppedConnection().getCallID());
            logger.debug("Call is {}", call);
            if (call != null) {

                // For connection-info type CONNECTED, the event is passed straight to the adapter's
                // listener, and the call is not removed from the station in this branch.
                if (event.getLocalConnectionInfo().getType() == LocalConnectionState.CONNECTED.getType()) {
                    if (event.getReleasingDevice().getDeviceIdentifier().getExtension().equals(extension)) {
                        logger.info("Processing ConnectionCleared event as Hangup Event. Hangup event will be sent to cloud for {}", station.getExtension());
                        adapter.getEventListener().handleEvent(avayaTenfoldeventController.createCallEvent(call, event));
                    } else {
                        logger.info("Ignore ConnectionCleared event for {} because call is still connected with other party", station.getExtension());
                        // The handover parent is repaired here rather than hung up: its old entry
                        // is removed, its established event is pointed back at its own connection,
                        // and it is raised again as a Consult call.
                        if (call.getParentCallToBeRemovedAfterHandover() != null) {
                            AvayaCall parentCall = call.getParentCallToBeRemovedAfterHandover();
                            call.raiseEvent(station, avayaTenfoldeventController.createCallEvent(call, event));
                            station.removeCall(parentCall.getCallID());

                            logger.info("Updating up parent call in UI {}", AvayaUtil.logObjStr(parentCall));
                            EstablishedEvent establishedEvent = station.getEstablishedCall(parentCall.getCallID());
                            establishedEvent.setEstablishedConnection(parentCall.getConnection());
                            parentCall.setIfInConference(false);
                            // If the parent had joined a conference, it takes over the conference
                            // connection and call id. The addToCall below then registers it under
                            // that new id.
                            if (parentCall.getConnConference() != null) {
                                establishedEvent.setEstablishedConnection(parentCall.getConnConference());
                                parentCall.setCallID(parentCall.getConnConference().getCallID());
                            }
                            parentCall.raiseEvent(station, avayaTenfoldeventController.createCallEvent(parentCall, establishedEvent, CallTag.Consult));
                            station.addToCall(parentCall.getCallID(), parentCall);
                        }
                    }
                } else {
                    // The cleared event is raised for this call first, whatever happens to the
                    // station maps afterwards.
                    call.raiseEvent(station, avayaTenfoldeventController.createCallEvent(call, event));
                    if (call.isIfInConference()) {
                        // When all parties are to be disconnected, the conference leg is looked up
                        // by the id of its conference connection and cleared too. Without
                        // disconnect-all, neither leg is removed from the maps here.
                        if (call.isDisconnectAll()) {
                            logger.debug("Call is also in conference, and clear all parties send a disconnect event ");
                            // The variable now holds the conference leg; null means that leg is
                            // already gone from the station.
                            call = station.getCall(call.getConnConference().getCallID());
                            if (call != null) {
                                call.raiseEvent(station, avayaTenfoldeventController.createCallEvent(call, event));
                                station.removeEstablishedCalls(call.getCallID());
                                station.removeCall(call.getCallID());
                            } else {
                                logger.debug("Call is also in conference, only drop 1 party");
                            }

                        }
                    } else {
                        // Both maps are cleared under the same id so a later Established for a
                        // reused id is not treated as a duplicate.
                        station.removeEstablishedCalls(call.getCallID());
                        station.removeCall(call.getCallID());

                        // A call that replaced a parent during handover takes the parent down with
                        // it, so the parent gets its own cleared event and map removal.
                        if (call.getParentCallToBeRemovedAfterHandover() != null) {
                            AvayaCall parentCall = call.getParentCallToBeRemovedAfterHandover();
                            logger.info("Hanging up parent call in UI {}", AvayaUtil.logObjStr(parentCall));
                            parentCall.raiseEvent(station, avayaTenfoldeventController.createCallEvent(parentCall, event));
                            station.removeCall(parentCall.getCallID());
                        }
                    }
                }
            } else {
                logger.debug("no active call, ignore ConnectionClearedEvent");
            }
        } catch (Exception e) {
            logger.error("Error processing ConnectionClearedEvent event", e);
        }
    }

    /**
     * Handles a cleared connection for a call that is either conferenced and released by another
     * device, or not conferenced and released by this extension.
     */
    private void connectionClearedForNormalHangup(ConnectionClearedEvent event) {
        try {
            AvayaCall call = station.getCall(event.getDroppedConnection().getCallID());
            logger.debug("Call is {}", call);
            if (call != null) {
                // Active parties decide whether the hangup applies to this call or to its handover
                // parent.
                List<String> activeParties = call.getActiveParties();
                String releasingDeviceExtension = event.getReleasingDevice().getDeviceIdentifier().getExtension();
                if (!(event.getLocalConnectionInfo().equals(LocalConnectionState.HOLD) && !activeParties.contains(releasingDeviceExtension))) {
                    // Connected state: one event goes straight to the adapter's listener, and no
                    // record is removed in this branch.
                    if (event.getLocalConnectionInfo().getType() == LocalConnectionState.CONNECTED.getType()) {
                        if (event.getReleasingDevice().getDeviceIdentifier().getExtension().equals(extension)) {
                            logger.info("Processing ConnectionCleared event as Hangup Event. Hangup event will be sent to cloud for {}", station.getExtension());
                        } else {
                            logger.info("Processing ConnectionCleared event for {} after middle button hangup", station.getExtension());
                            // Middle-button hangup on a conferenced call whose parent is still in
                            // conference. The parent takes this call's id and replaces the entry
                            // under that id, so later events for this id resolve to the parent.
                            if (call.getConferenced() && call.getParentCallToBeRemovedAfterHandover() != null
                                && call.getParentCallToBeRemovedAfterHandover().isIfInConference()) {
                                //recover the mapping to conference call
                                call.getParentCallToBeRemovedAfterHandover().setCallID(call.getCallID());
                                station.putCall(call.getCallID(), call.getParentCallToBeRemovedAfterHandover());
                            }
                        }
                        // A releasing device that is not one of this call's active parties ends
                        // the parent's leg instead. For example, with active parties ["5001"] and
                        // releaser "5002", the event is built for the parent call.
                        if (!activeParties.contains(releasingDeviceExtension) && call.getParentCallToBeRemovedAfterHandover() != null) {
                            logger.debug("Ending call between {} and {}", extension, releasingDeviceExtension);
                            call = call.getParentCallToBeRemovedAfterHandover();
                        }
                        adapter.getEventListener().handleEvent(avayaTenfoldeventController.createCallEvent(call, event));

                    } else {
                        // Not connected: the event is raised through the call, then the maps are
                        // cleared the same way as on the handover path, except that no parent is
                        // hung up.
                        call.raiseEvent(station, avayaTenfoldeventController.createCallEvent(call, event));
                        if (call.isIfInConference()) {
                            if (call.isDisconnectAll()) {
                                logger.debug("Call is also in conference, and clear all parties send a disconnect event ");
                                call = station.getCall(call.getConnConference().getCallID());
                                if (call != null) {
                                    call.raiseEvent(station, avayaTenfoldeventController.createCallEvent(call, event));
                                    station.removeEstablishedCalls(call.getCallID());
                                    station.removeCall(call.getCallID());
                                } else {
                                    logger.debug("Call is also in conference, only drop 1 party");
                                }
                            }
                        } else {
                            station.removeEstablishedCalls(call.getCallID());
                            station.removeCall(call.getCallID());
                        }

                    }
                }
            } else {
                logger.debug("no active call, ignore ConnectionClearedEvent");
            }
        } catch (Exception e) {
            logger.error("Error processing ConnectionClearedEvent event", e);
        }
    }

    /**
     * Replaces a record marked failed with a new call built from the Delivered event. The old call
     * is handed to the converter as its original call. The old entry is removed by the event's
     * call id before the new call is added under its own id.
     */
    private AvayaCall handleDeliveredEventForFailedCall(DeliveredEvent event, AvayaCall originalCall) {
        station.removeCall(event.getConnection().getCallID());
        AvayaCallConverter avayaCallConverter = new AvayaCallConverter(event, this, extension);
        avayaCallConverter.setOriginalCall(originalCall);
        AvayaCall newCall = avayaCallConverter.createAvayaCallForDeliveredEvent();
        station.addToCall(newCall.getCallID(), newCall);
        return newCall;
    }

    @Override
    public void delivered(DeliveredEvent event) {
        logger.debug("Received Delivered {}  {}", extension, AvayaUtil.logObjStr(event));
        // May be null for the first event of a call; the branches below create the record in that
        // case.
        AvayaCall call = station.getCall(event.getConnection().getCallID());

        // For cause type CALLPICKUP, a Delivered event whose alerting device is another extension
        // is reported as a hangup and the call is dropped here.
        if (event.getCause().getType() == EventCause.CALLPICKUP.getType()) {
            // A pickup answered at this extension falls through to normal processing.
            if (!event.getAlertingDevice().getDeviceIdentifier().getExtension().equals(extension)) {
                if (call != null) {
                    call.raiseEvent(station, avayaTenfoldeventController.createCallHangupEvent(call));
                }
                // The removal runs even when no record existed, which leaves the map with no entry
                // for this call id.
                station.removeCall(event.getConnection().getCallID());
                return;
            }
        }
        try {
            //if this Event has triggered a new call, then ring an event
            if (call == null) {
                AvayaCallConverter avayaCallConverter = new AvayaCallConverter(event, this, extension);
                // Cause type SINGLESTEPTRANSFER builds the call as a single-step transfer; any other
                // cause builds an ordinary delivered call.
                if (event.getCause().getType() == EventCause.SINGLESTEPTRANSFER.getType()) {
                    call = avayaCallConverter.createSingleStepTransferCallForDeliveredEvent();
                } else {
                    call = avayaCallConverter.createAvayaCallForDeliveredEvent();
                }
                station.addToCall(call.getCallID(), call);
            } else {
                // A record set failed by failed() reaches this branch when failed() replays the
                // Delivered event. It is rebuilt here so the replay does not reuse the failed
                // record.
                if (call.isFailedCall()) {
                    call = handleDeliveredEventForFailedCall(event, call);
                }
            }

            // Registers this delivered event with the station as its current ringing call, before
            // the call is raised.
            station.setCurrentRinging(event);
            try {
                // Any missing link in this chain throws. The exception is caught right here, so
                // the call is still raised, just without a UCID.
                String ucid = event.getCallLinkageData().getGlobalCallData().getGlobalCallLinkageID().getGloballyUniqueCallLinkageID();
                call.setUCID(ucid);
            } catch (Exception exception) {
                logger.error("Exception occurred while trying to get UCID", exception);
            }
            // The CallEvent is built from the record after the UCID has been set, so it can carry
            // that UCID.
            CallEvent<AvayaCall> callEvent = avayaTenfoldeventController.createCallEvent(call, event);
            call.raiseEvent(station, callEvent);
        } catch (Exception e) {
            logger.error("Error processing delivered event", e);
        }
        logger.debug("Delivered Event exit");
    }

    @Override
    public void established(EstablishedEvent event) {
        logger.debug("Received Established {} {}", extension, AvayaUtil.logObjStr(event));
        try {
            AvayaCall call = station.getCall(event.getEstablishedConnection().getCallID());
            if (call == null) {
                logger.debug("No ringing event found, creating new call");
                call = AvayaCall.createFromEstablishedEvent(extension, event);
                station.addToCall(call.getCallID(), call);
            }
            // retrieved() reads this flag to choose between Connected and Ringing.
            call.setCallConnected(true);
            call.setDid(event);

            //if this Event has triggered new call, then ring an event
            if (station.getEstablishedCall(event.getEstablishedConnection().getCallID()) == null) {
                station.addToEstablishedCalls(event.getEstablishedConnection().getCallID(), event);
                call.raiseEvent(station, avayaTenfoldeventController.createCallEvent(call, event));
            } else {
                logger.debug("established call already added, ignore");
            }
        } catch (Exception e) {
            logger.error("Error processing EstablishedEvent event", e);
        }
        logger.debug("EstablishedEvent Events exit");
    }

    @Override
    public void serviceInitiated(ServiceInitiatedEvent event) {
        logger.debug("Received serviceInitiated Event: {}, {}", AvayaUtil.logObjStr(event), extension);
        AvayaCall call = station.getCall(event.getInitiatedConnection().getCallID());
        if (call == null) {
            call = AvayaCall.createFromEvent(event, extension);
            station.addToCall(call.getCallID(), call);
        }
    }

    @Override
    public void originated(OriginatedEvent event) {
        logger.debug("Received OriginatedEvent Event {} {}", extension, AvayaUtil.logObjStr(event));
        try {
            AvayaCall call = station.getCall(event.getOriginatedConnection().getCallID());
            if (call == null) {
                call = AvayaCall.createFromEvent(event, extension);
                station.addToCall(call.getCallID(), call);
            }else{
                // A record from serviceInitiated is updated in place rather than replaced, so
                // references other code holds stay valid.
                call.updateFromOriginatedEvent(event, extension);
            }

            // The dialed number is matched against the station's consult calls. The result is
            // stored as the handover parent, which connectionCleared, held and retrieved later
            // consult.
            if (event.getCalledDevice() != null) {
                String phoneNumber = event.getCalledDevice().getDeviceIdentifier().getExtension();
                AvayaCall parentCall = station.getConsultCallBasedOnExtension(phoneNumber);
                logger.info("Parent call is {} for phone number {}", parentCall, phoneNumber);
                call.setParentCallToBeRemovedAfterHandover(parentCall);
            }
            call.raiseEvent(station, avayaTenfoldeventController.createCallEvent(call, event));
        } catch (Exception e) {
            logger.error("Error processing originated event", e);
        }

        logger.debug(" OriginatedEvent Events exit");
    }


    @Override
    public void bridged(BridgedEvent event) {
        logger.debug("Received bridged Event, x" + AvayaUtil.logObjStr(event));
    }

    @Override
    public void callCleared(CallClearedEvent event) {
        logger.debug("Received callCleared Event, x" + AvayaUtil.logObjStr(event));

        try {
            AvayaCall call = station.getCall(event.getClearedCall().getCallID());
            call.raiseEvent(station, avayaTenfoldeventController.createCallEvent(call, event));
        } catch (Exception e) {
            logger.error("Error processing CallClearedEvent event", e);
        }
        logger.debug(" CallClearedEvent Events exit");
    }

    /**
     * Inbound calls use the original network calling number from the event's private data, and
     * outbound calls use the original network called number. A missing or empty value gives null.
     */
    private String getParentPhoneNumberFromNetworkDevice(ConferencedEvent event) {

        if (isInbound(event)) {
            String networkCallingDevicekey = "_extensions._privateData._choiceValue._anyObject._originalCallInfo._networkCallingDevice._deviceIdentifier.extension";

            String networkCalling = AvayaUtil.getJsonString(event, networkCallingDevicekey);
            if (null != networkCalling && !networkCalling.isEmpty()) {
                return networkCalling;
            }
        } else {
            String networkCalledDevicekey = "_extensions._privateData._choiceValue._anyObject._originalCallInfo._networkCalledDevice._deviceIdentifier.extension";
            String networkCalled = AvayaUtil.getJsonString(event, networkCalledDevicekey);
            if (null != networkCalled && !networkCalled.isEmpty()) {
                return networkCalled;
            }
        }
        return null;
    }

    /**
     * Returns the first conference connection whose extension is neither the call's agent
     * extension nor its calling party. For example, with agent 5001, caller 5002 and connections
     * 5001, 5002, 5003, it returns 5003. The local variable named extension shadows the field, so
     * this listener's own extension plays no part here.
     */
    private String getParentPhoneNumberFromConnectionList(AvayaCall call, ConferencedEvent event) {
        ConnectionList confConnections = event.getConferenceConnections();
        for (int connIndex = 0; connIndex < confConnections.getConnectionListItemCount(); connIndex++) {
            String extension = confConnections.getConnectionListItem(connIndex).getEndpoint().getDeviceID().getExtension();
            if (!extension.equals(call.getAgent_extension())
                && !extension.equals(call.getCallingParty())) {
                logger.info("Extracted parent phone number for second agent: {}", extension);
                return extension;
            }
        }
        logger.error("Parent phone number not found in event: {}", event.getMonitorCrossRefID());
        return null;
    }

    /**
     * Returns the new connection of the first list item whose endpoint is this extension. The list
     * must contain such an item, or get() throws NoSuchElementException, which the callers' catch
     * blocks log.
     */
    private ConnectionID getOwnConnection(ConnectionList connectionList) {
        return Arrays.stream(connectionList.getConnectionListItem())
            .filter(connectionListItem -> connectionListItem.getEndpoint().getDeviceID().getExtension().equals(extension))
            .findFirst().get().getNewConnection();
    }

    /**
     * Moves the call onto this extension's new connection within the transferred-connections list.
     */
    private void updateCallIdForTransferred(AvayaCall call, TransferedEvent transferedEvent) {
        ConnectionID newConnection = getOwnConnection(transferedEvent.getTransferredConnections());
        updateCallId(call, newConnection);
    }

    /**
     * Requires that the call is currently registered under its old id.
     */
    private void updateCallId(AvayaCall call, ConnectionID newConnection) {
        // Re-register the call and its established event under the new call id
        String newCallId = newConnection.getCallID();
        logger.info("Updating call id from {} to {} for extension {}",call.getCallID(), newCallId, extension);
        // Both removals must run before setCallID, because both maps are keyed by the old id. The
        // established event removed here is stored again under the new id, so the dedupe in
        // established() carries over.
        EstablishedEvent establishedEvent = station.removeEstablishedCalls(call.getCallID());
        station.removeCall(call.getCallID());
        call.setCallID(newCallId);
        call.setConnectionID(newConnection);
        station.addToCall(newCallId, call);
        station.addToEstablishedCalls(newCallId, establishedEvent);
    }

    /**
     * Moves the known old call onto this extension's connection in the conference and returns it.
     * The secondary old call is preferred over the primary. If the station knows neither, nothing
     * is moved and null is returned.
     */
    private AvayaCall updateCallForConferencedEvent(ConferencedEvent event){
        ConnectionID connectionID = getOwnConnection(event.getConferenceConnections());

        AvayaCall call = null;
        ConnectionID primaryOldCall = event.getPrimaryOldCall();
        ConnectionID secondaryOldCall = event.getSecondaryOldCall();

        // Try updating call id based on conference call if present
        if (secondaryOldCall != null && station.containsCall(secondaryOldCall.getCallID())) {
            call = station.getCall(secondaryOldCall.getCallID());
            updateCallId(call, connectionID);
        } else if (station.containsCall(primaryOldCall.getCallID())) {
            call = station.getCall(primaryOldCall.getCallID());
            updateCallId(call, connectionID);
        }
        return call;
    }

    @Override
    public void conferenced(ConferencedEvent event) {
        logger.debug("Received conferenced Event,  extension " + extension + AvayaUtil.logObjStr(event));
        try {
            AvayaCall call = updateCallForConferencedEvent(event);
            int eventCause = (event.getCause().getType());
            // The call id has already been moved by updateCallForConferencedEvent at this point. A
            // conferenced event with cause type ACTIVEPARTICIPATION or 101 still re-keys the call
            // even though nothing is raised for it.
            if(eventCause != EventCause.ACTIVEPARTICIPATION.getType() && eventCause != 101){
                // Read before any branch changes the call's parties, so the final event still
                // carries the original calling party.
                String parentCallExtension = call.getCallingParty();
                String parentCallPhoneNumber = getParentPhoneNumberFromNetworkDevice(event);
                String conferencingDevice = AvayaUtil.getExtension(event.getConferencingDevice());
                logger.info("{} - conferencingDevice: {}", extension, conferencingDevice);
                // This extension started the conference. The primary old call becomes the parent:
                // it is raised, marked in conference, and given this call's conference connection
                // and the shared connection list. The flags set here steer later hold, retrieve
                // and clear events.
                if (extension.equals(conferencingDevice)) {

                    AvayaCall parentCall = station.getCall(event.getPrimaryOldCall().getCallID());
                    CallEvent<AvayaCall> callEvent = avayaTenfoldeventController.createCallEvent(parentCall, event);
                    parentCall.raiseEvent(station, callEvent);
                    parentCall.setIfInConference(true);
                    parentCall.setConnConference(call.getConnectionID());
                    parentCall.setConnections(event.getConferenceConnections());

                    call.setParentCallToBeRemovedAfterHandover(parentCall);
                    call.setConnections(event.getConferenceConnections());
                    call.setConferenced();
                } else {
                    // Another device started the conference, so this station is the second agent.
                    // A number found in the connection list wins over the private-data number,
                    // which is kept only as a fallback.
                    String newParentCallPhoneNumber = getParentPhoneNumberFromConnectionList(call, event);
                    if (StringUtils.isNotEmpty(newParentCallPhoneNumber)) {
                        parentCallPhoneNumber = newParentCallPhoneNumber;
                    }
                    station.handleEvent(new EndpointChangedEvent(call.getAgent_extension(), call.getCallingParty(), parentCallPhoneNumber));
                    call.setSecondAgentConferenced();

                    // Track the customer number as an active party of the second agent's call
                    call.removeActiveParty(call.getCallingParty());
                    call.addToActiveParties(parentCallPhoneNumber);
                }
                // Carries both the pre-change calling party and the resolved parent number to the
                // event builder.
                CallEvent<AvayaCall> callEvent = avayaTenfoldeventController.createCallEvent(call, event, parentCallExtension, parentCallPhoneNumber);
                call.raiseEvent(station, callEvent);
            } else{
                logger.info("Ignoring ConferencedEvent with cause: {}", eventCause);
            }
            logger.debug("ConferencedEvent Events exit");
        } catch (Exception e) {
            logger.error("error processing ConferencedEvent", e);
        }
    }

    @Override
    public void digitsDialed(DigitsDialedEvent event) {
        logger.debug("Received digitsDialed Event, x" + AvayaUtil.logObjStr(event));
    }

    @Override
    public void diverted(DivertedEvent event) {
        logger.debug("Received Diverted {} {}", extension, AvayaUtil.logObjStr(event));
        AvayaCall call = station.getCall(event.getConnection().getCallID());
        if (call == null) {
            logger.debug("no active call, ignore DivertedEvent");
            return;
        }
        String divertingDeviceExtension = event.getDivertingDevice().getDeviceIdentifier().getExtension();
        logger.debug("[DIVERTED EVENT] Extension: {}, Cause: {}, Call_calledParty: {}, Call_agent_extension: {} Diverting device extension: {}",
            extension, event.getCause(), call.getCalledParty(), call.getAgent_extension(), divertingDeviceExtension);

        // Only the diverting device's own listener ends the call; this keeps another station's
        // diversion from hanging it up here.
        if (extension.equals(divertingDeviceExtension)) {
            logger.info("[DIVERTED EVENT] hang up will be created for extension: {} ", extension);
            call.raiseEvent(station, avayaTenfoldeventController.createCallHangupEvent(call));
            station.removeCall(event.getConnection().getCallID());
        } else {
            logger.debug("[DIVERTED EVENT] Diverted event for extension: {}, hang up event will NOT be created", extension);
        }
    }


    @Override
    public void enteredDigits(EnteredDigitsEvent event) {
        logger.debug("Received enteredDigits Event, x" + AvayaUtil.logObjStr(event));
    }

    @Override
    public void failed(FailedEvent event) {
        logger.debug("Received failed Event " + AvayaUtil.logObjStr(event));
        AvayaCall call = station.getCall(event.getFailedConnection().getCallID());
        if (call != null) {
            call.setFailedCall();
        }
        if (event.getCause() == EventCause.DESTNOTOBTAINABLE || event.getCause() == EventCause.REORDERTONE || event.getCause() == EventCause.NORMAL) {
            // Failing devices whose extension starts with '#' or '*' are not replayed.
            if (!event.getFailingDevice().getDeviceIdentifier().getExtension().startsWith("#") &&
                !event.getFailingDevice().getDeviceIdentifier().getExtension().startsWith("*")) {
                // Order matters. For example, with cause NORMAL and failing device 5003,
                // delivered() sees the failed record, rebuilds and registers it, and established()
                // then finds that new record and marks it connected.
                raiseDeliveredEventFromFailedEvent(event);
                raiseEstablishedEventFromFailedEvent(event);
            }
        }
        logger.debug(" FailedEvent Events exit");
    }

    @Override
    public void held(HeldEvent event) {
        try {
            logger.debug("Received held Event " + AvayaUtil.logObjStr(event) + " extension:" + station.getExtension());
            AvayaCall call = station.getCall(event.getHeldConnection().getCallID());
            if (call != null) {
                // Holds on a conferenced call are reported against its handover parent, the call
                // this station tracks for the customer.
                if (call.getConferenced() && call.getParentCallToBeRemovedAfterHandover() != null) {
                    call = call.getParentCallToBeRemovedAfterHandover();
                }
                // Case-insensitive match, so "ABC" and "abc" count as the same extension.
                if (station.getExtension().equalsIgnoreCase(event.getHoldingDevice().getDeviceIdentifier().getExtension())) {
                    call.raiseEvent(station, avayaTenfoldeventController.createCallEvent(call, event));
                } else {
                    logger.debug("event not n/a since extension doesn't match");
                }
            } else {
                logger.debug(" call is not connected yet, ignore held event");
            }
            logger.debug(" HeldEvent Events exit");
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    @Override
    public void networkCapabilitiesChanged(NetworkCapabilitiesChangedEvent event) {
        logger.debug("Received networkCapabilitiesChanged Event, x" + AvayaUtil.logObjStr(event));
    }

    @Override
    public void networkReached(NetworkReachedEvent event) {
        logger.debug("Received networkReached Event " + AvayaUtil.logObjStr(event));
        String callID = event.getOutboundConnection().getCallID();
        AvayaCall call = station.getCall(callID);
        if (call == null) {
            call = AvayaCall.createFromEvent(event, extension);
            station.addToCall(call.getCallID(), call);
            call.raiseEvent(station, avayaTenfoldeventController.createCallEvent(call, event));
        } else {
            logger.debug("Call already raised, probably no need to raise another ringing Events");
        }
        logger.debug("NetworkReachedEvent Events exit");
    }

    @Override
    public void offered(OfferedEvent event) {
        logger.debug("Received offered Event, x" + AvayaUtil.logObjStr(event));
    }

    @Override
    public void queued(QueuedEvent event) {
        logger.debug("Received queued Event, x" + AvayaUtil.logObjStr(event));
    }

    @Override
    public void retrieved(RetrievedEvent event) {
        try {
            logger.debug("Received retrieved Event " + AvayaUtil.logObjStr(event) + " extension:" + station.getExtension());
            AvayaCall call = station.getCall(event.getRetrievedConnection().getCallID());
            if (call != null) {
                if (call.getConferenced() && call.getParentCallToBeRemovedAfterHandover() != null) {
                    call = call.getParentCallToBeRemovedAfterHandover();
                }
                if (station.getExtension().equalsIgnoreCase(event.getRetrievingDevice().getDeviceIdentifier().getExtension())) {
                    // A call retrieved before any Established event is reported as Ringing, not
                    // Connected.
                    if(call.isCallConnected()){
                        logger.info("Retrieve call with Connected Status for extension: {}", station.getExtension());
                        call.raiseEvent(station, avayaTenfoldeventController.createCallEvent(call, event, CallEvent.PSCallStatus.Connected));
                    } else {
                        logger.info("Retrieve call with Ringing Status for extension: {}", station.getExtension());
                        call.raiseEvent(station, avayaTenfoldeventController.createCallEvent(call, event, CallEvent.PSCallStatus.Ringing));
                    }
                } else {
                    logger.debug("event not n/a since extension doesn't match");
                }
            } else {
                logger.debug(" call is not connected yet, ignore retrieved event");
            }
            logger.debug("exit retrieved Event, x");
        } catch (Exception e) {
            logger.error("Exception", e);

        }
    }

    @Override
    public void terminated() {
        logger.error("Received terminated Event, {}", extension);
        StateTracker.removeMonitoredExtension(extension);
        try {
            reconnectionHandler.addToReconnect(extension);
        } catch (Exception e) {
            logger.error("Unable to find device for extension: {}", extension, e);
        }
    }

    /**
     * Returns the transferred-to device's extension; callers check first that the device is
     * present.
     */
    private String getTransferredTo(TransferedEvent event) {
        return event.getTransferredToDevice().getDeviceIdentifier().getExtension();
    }

    /**
     * True when a transferring device exists, it is not this extension, and this station's
     * connection is still alerting.
     */
    private boolean shouldOutboundTransferredBeIgnored(TransferedEvent event) {
        return AvayaUtil.isDevicePresent(event.getTransferringDevice()) &&
            !event.getTransferringDevice().getDeviceIdentifier().getExtension().equals(extension) &&
            event.getLocalConnectionInfo().getType() == LocalConnectionState.ALERTING.getType();
    }

    @Override
    public void transferred(TransferedEvent event) {
        logger.debug("Received transferred Event, extension:" + extension + " " + AvayaUtil.logObjStr(event));
        try {
            // The primary old call is tried first, then the secondary, so the record found may
            // belong to either leg.
            AvayaCall call = station.getCall(event.getPrimaryOldCall().getCallID());
            if (call == null) {
                call = station.getCall(event.getSecondaryOldCall().getCallID());
            }

            if (call != null) {
                logger.debug("event cause type is :" + event.getCause().getType());
                // Cause type TRANSFER is handled as a consult transfer. Any other cause is handled as
                // a blind transfer, which clears this call.
                if (event.getCause().getType() == EventCause.TRANSFER.getType()) {
                    // This extension is the transfer target. The call is raised, its parties are
                    // reset from the original network numbers, and it is moved to its new
                    // connection before the transfer events are built.
                    if (AvayaUtil.isDevicePresent(event.getTransferredToDevice()) && getTransferredTo(event).equalsIgnoreCase(extension)) {
                        logger.debug("TransferredToDevice = extension");
                        call.raiseEvent(station, avayaTenfoldeventController.createCallEvent(call, event));
                        // Outbound: the original network called number becomes the calling party,
                        // as seen from this station. Inbound uses the original network calling
                        // number. In both cases the called party becomes this extension, and
                        // nothing changes if the value is empty.
                        if (!isInbound(event)) {
                            String networkCalledDevicekey = "_extensions._privateData._choiceValue._anyObject._originalCallInfo._networkCalledDevice._deviceIdentifier.extension";
                            String networkCalled = AvayaUtil.getJsonString(event, networkCalledDevicekey);

                            if (null != networkCalled && !networkCalled.isEmpty()) {
                                call.resetActiveParties();
                                call.setCalledParty(extension);
                                call.setCallingParty(networkCalled);
                            }
                        } else {
                            String networkCallingDevicekey = "_extensions._privateData._choiceValue._anyObject._originalCallInfo._networkCallingDevice._deviceIdentifier.extension";
                            String networkCalling = AvayaUtil.getJsonString(event, networkCallingDevicekey);
                            if (null != networkCalling && !networkCalling.isEmpty()) {
                                call.resetActiveParties();
                                call.setCallingParty(networkCalling);
                                call.setCalledParty(extension);
                            }
                        }

                        // Move the call onto the call id of its transferred connection so that
                        // later operations act on the call the phone system now knows.
                        updateCallIdForTransferred(call, event);
                        station.addToCall(call.getCallID(), call);

                        // Built after the re-key, so every event carries the new call id.
                        ArrayList<CallEvent<AvayaCall>> events = avayaTenfoldeventController.createTransferEvents(call, event);
                        for (CallEvent<AvayaCall> callEvent : events) {
                            call.raiseEvent(station, callEvent);
                        }
                    } else {
                        logger.debug("TransferredToDevice != extension");
                        // Another device's transfer that leaves this station alerting is skipped,
                        // and the record stays.
                        if (shouldOutboundTransferredBeIgnored(event)) {
                            logger.info("Ignoring alerting transferred event");
                            return;
                        }

                        // This station is the transferring side. The found leg is raised and
                        // removed from both maps, and then the secondary old call is cleared as
                        // well.
                        call.raiseEvent(station, avayaTenfoldeventController.createCallEvent(call, event));

                        station.removeEstablishedCalls(call.getCallID());
                        station.removeCall(call.getCallID());

                        // If the first lookup had already found the secondary leg, that leg was
                        // just removed, so this lookup returns null and nothing more is raised.
                        call = station.getCall(event.getSecondaryOldCall().getCallID());
                        if (call != null) {
                            call.raiseEvent(station, avayaTenfoldeventController.createCallEvent(call, event));

                            station.removeEstablishedCalls(call.getCallID());
                            station.removeCall(call.getCallID());
                        }
                    }
                } else {
                    // Any cause other than TRANSFER raises one event and removes the call from
                    // both maps.
                    logger.debug("Blind transfer detected");
                    call.raiseEvent(station, avayaTenfoldeventController.createCallEvent(call, event));

                    station.removeEstablishedCalls(call.getCallID());
                    station.removeCall(call.getCallID());
                }
                logger.debug("exit transferred Event, x");
            } else {
                logger.debug("no active call, ignore TransferedEvent");
            }

        } catch (Exception e) {
            logger.error("Exception", e);

        }

    }

    /**
     * Returns false only when the first device-history entry's dialed number matches the original
     * network calling number. Any other event type, a failed lookup or an exception leaves it
     * true, and a null calling number never matches in equalsIgnoreCase.
     */
    public boolean isInbound(CastorObject event) {
        boolean ifInbound = true;
        try {
            if (event instanceof DeliveredEvent) {
                DeliveredEvent deliveredEvent = (DeliveredEvent) event;
                if (deliveredEvent.getDeviceHistory().getDeviceHistoryListItem(0).getOldDeviceID()
                    .getNumberDialed().getExtension().equalsIgnoreCase(deliveredEvent.getNetworkCallingDevice().getDeviceIdentifier().getExtension())) {
                    ifInbound = false;
                }
            } else if (event instanceof TransferedEvent) {
                String networkCallingDevicekey = "_extensions._privateData._choiceValue._anyObject._originalCallInfo._networkCallingDevice._deviceIdentifier.extension";
                TransferedEvent transferedEvent = (TransferedEvent) event;
                String networkCalling = AvayaUtil.getJsonString(transferedEvent, networkCallingDevicekey);
                if (transferedEvent.getDeviceHistory().getDeviceHistoryListItem(0).getOldDeviceID()
                    .getNumberDialed().getExtension().equalsIgnoreCase(networkCalling)) {
                    ifInbound = false;
                }
            } else if (event instanceof ConferencedEvent) {
                String networkCallingDevicekey = "_extensions._privateData._choiceValue._anyObject._originalCallInfo._networkCallingDevice._deviceIdentifier.extension";
                ConferencedEvent conferencedEvent = (ConferencedEvent) event;
                String networkCalling = AvayaUtil.getJsonString(conferencedEvent, networkCallingDevicekey);
                // Only the text before the first ':' of the device id is compared; for example
                // "5001:abc" is compared as "5001".
                if (conferencedEvent.getPrimaryOldCall().getDeviceID().getContent().split(":")[0].equalsIgnoreCase(networkCalling)) {
                    ifInbound = false;
                }
            }
        } catch (Exception e) {
            logger.error("exception determine direction ", e);
        }
        logger.debug("isInbound returning {}", ifInbound);
        return ifInbound;
    }


    /**
     * Copies the failed event's fields into a new Delivered event, with the failing device as the
     * alerting device, and runs delivered() on this listener in the same thread.
     */
    private void raiseDeliveredEventFromFailedEvent(FailedEvent event) {
        DeliveredEvent deliveredEventFromFailedEvent = new DeliveredEvent();
        deliveredEventFromFailedEvent.setConnection(event.getFailedConnection());
        deliveredEventFromFailedEvent.setCallingDevice(event.getCallingDevice());
        deliveredEventFromFailedEvent.setAlertingDevice(event.getFailingDevice());
        deliveredEventFromFailedEvent.setCause(event.getCause());
        deliveredEventFromFailedEvent.setMonitorCrossRefID(event.getMonitorCrossRefID());
        deliveredEventFromFailedEvent.setCalledDevice(event.getCalledDevice());
        deliveredEventFromFailedEvent.setLastRedirectionDevice(event.getLastRedirectionDevice());
        deliveredEventFromFailedEvent.setLocalConnectionInfo(event.getLocalConnectionInfo());
        deliveredEventFromFailedEvent.setCallLinkageData(event.getCallLinkageData());
        deliveredEventFromFailedEvent.setExtensions(event.getExtensions());
        delivered(deliveredEventFromFailedEvent);
    }

    /**
     * Same as the Delivered replay, with the failing device as the answering device; established()
     * runs synchronously right after delivered() has registered the rebuilt call.
     */
    private void raiseEstablishedEventFromFailedEvent(FailedEvent event) {
        EstablishedEvent establishedEventFromFailedEvent = new EstablishedEvent();
        establishedEventFromFailedEvent.setEstablishedConnection(event.getFailedConnection());
        establishedEventFromFailedEvent.setCallingDevice(event.getCallingDevice());
        establishedEventFromFailedEvent.setAnsweringDevice(event.getFailingDevice());
        establishedEventFromFailedEvent.setCause(event.getCause());
        establishedEventFromFailedEvent.setMonitorCrossRefID(event.getMonitorCrossRefID());
        establishedEventFromFailedEvent.setCalledDevice(event.getCalledDevice());
        establishedEventFromFailedEvent.setLastRedirectionDevice(event.getLastRedirectionDevice());
        establishedEventFromFailedEvent.setLocalConnectionInfo(event.getLocalConnectionInfo());
        establishedEventFromFailedEvent.setCallLinkageData(event.getCallLinkageData());
        establishedEventFromFailedEvent.setExtensions(event.getExtensions());
        established(establishedEventFromFailedEvent);
    }
}
