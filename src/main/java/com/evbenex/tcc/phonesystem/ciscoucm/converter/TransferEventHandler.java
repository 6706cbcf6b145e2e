/*
 * Turns a Cisco JTAPI transfer-end event into phone-system events for one monitored extension.
 * onTransferEndEvent takes the transferred (original) call and the final (surviving) call, and
 * createTransferCallEvents reads the calling and called address of each through
 * TransfersCallAddressesRetriever. A direct transfer yields an EndpointChangedEvent; a route
 * address does not. In both cases a Connected, Consult-tagged CallEvent is built, and
 * VoicelinkConnectionIdGenerator stamps it with a connection id using the
 * participant/connection-id list shared with the constructor's caller. The result holds nothing,
 * either event alone, or the endpoint event followed by the call event.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.converter;

import com.cisco.jtapi.extensions.CiscoCall;
import com.cisco.jtapi.extensions.CiscoTransferEndEv;
import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.psevents.EndpointChangedEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransferEventHandler {
	private static final Logger logger = LoggerFactory.getLogger(TransferEventHandler.class);
	/**
	 * Used only to decide whether the surviving call's called address is a route address, which
	 * selects the branch in createTransferCallEvents.
	 */
	private final RoutableAddressCallEventsFilter callEventsFilter =  new RoutableAddressCallEventsFilter();
	private final VoicelinkConnectionIdGenerator voicelinkConnectionIdGenerator;
    private final TransfersCallAddressesRetriever callAddressesRetriever;
    private final Ccm.Extension extension;

    /**
     * The mapping list is passed on to the generator, which keeps the reference, so pairs it
     * records are appended to the caller's list.
     */
    public TransferEventHandler(Ccm.Extension extension, LinkedList<CallParticipantConnectionIdPair> callParticipantConnectionIdMapping, String queueNumberRegex) {
    	voicelinkConnectionIdGenerator = new VoicelinkConnectionIdGenerator(extension, callParticipantConnectionIdMapping);
    	callAddressesRetriever = new TransfersCallAddressesRetriever(queueNumberRegex);
    	this.extension = extension;
    }

    /**
     * Each call returns a new collection, so results from earlier transfer events are never
     * carried over.
     */
    public Collection<PSEvent> onTransferEndEvent(CiscoTransferEndEv ciscoTransferEndEv) {
    	Collection<PSEvent> callEvents = new ArrayList<>();
    	CiscoCall originalCall = (CiscoCall)ciscoTransferEndEv.getTransferredCall();
    	final CiscoCall finalCall = (CiscoCall)ciscoTransferEndEv.getFinalCall();
		createTransferCallEvents(originalCall, finalCall, callEvents);
        return callEvents;
    }

    private void createTransferCallEvents(CiscoCall originalCall, CiscoCall survivingCall,  Collection<PSEvent> callEvents) {
        String originalCalling = callAddressesRetriever.getValidCallingAddress(originalCall);
        String originalCalled = callAddressesRetriever.getValidCalledAddress(originalCall);
        String survivingCalling = callAddressesRetriever.getValidCallingAddress(survivingCall);
        String survivingCalled = callAddressesRetriever.getValidCalledAddress(survivingCall);
        String ext = this.extension.getNumber();
        logger.info("CiscoTransferEndEv (transfer) - original calling: {} - original called: {} - surviving calling: {} - surviving called: {} for ext: {}",
                originalCalling, originalCalled, survivingCalling, survivingCalled, ext);
        String newEndpoint = "";
        String oldEndpoint;
        EndpointChangedEvent endpointChangedEvent = null;
        String extensionWithTransfer = null;
        // With a route address no EndpointChangedEvent is made, and extensionWithTransfer stays
        // null.
        if (callEventsFilter.isRouteAddress(survivingCalled)) {
            logger.info("Found routeAddress (survivingCalled): {}", survivingCalled);
            newEndpoint = survivingCalling;
        } else {
        	//  Direct transfer
            oldEndpoint = originalCalling;
            // Example for extension 1001: the original call is 2000 to 1001 and the surviving
            // call's calling address is 3000. This gives EndpointChangedEvent(1001, 2000, 3000).
            newEndpoint = survivingCalling;
            extensionWithTransfer = originalCalled;
            endpointChangedEvent = new EndpointChangedEvent(extensionWithTransfer, oldEndpoint, newEndpoint);
            logger.info("Created an endpointChangedEvent (no queue address) - extensionWithTransfer: {}, oldEndpoint: {}, newEndpoint: {}",
                    extensionWithTransfer, oldEndpoint, newEndpoint);
        }
        // The first participant is the transferring extension, or null in the route-address
        // branch; the second is the surviving caller.
        LinkedList<String> participants = new LinkedList<>();
    	participants.add(extensionWithTransfer);
        participants.add(newEndpoint);
        CallEvent callEvent = new CallEvent(survivingCall, participants);
        callEvent.setStatus(CallEvent.PSCallStatus.Connected);
        callEvent.setExtension(this.extension);
        callEvent.setCallTag(CallTag.Consult);
        logger.info("Created CallEvent for transfer: {}, participants: {}", callEvent, participants);
        logger.debug("Adding voicelink connectionId to CallEvent using survivingCall: {}", survivingCall);
        // Must run after the extension is set, because the generator matches connections against
        // the monitored extension number.
        voicelinkConnectionIdGenerator.addVoiceLinkConnectionIdToEventUsingCall(callEvent, survivingCall);
        logger.debug("originalCalling: {}", originalCalling);
        // Outbound only when the monitored extension placed the original call; in the 2000-to-1001
        // example, 2000 differs from 1001, so the call is Inbound.
        if (originalCalling.equals(ext)) {
            callEvent.setDirection(CallEvent.PSCallDirection.Outbound);
        } else {
            callEvent.setDirection(CallEvent.PSCallDirection.Inbound);
        }
        if (endpointChangedEvent != null) {
                // Suppressed when the surviving caller is the transferring extension itself, which
                // would report no endpoint change.
                if (!endpointChangedEvent.getNewEndpoint().equals(extensionWithTransfer)) {
                    callEvents.add(endpointChangedEvent);
                    logger.info("Added new EndpointChangedEvent. OldEndpoint: {}, newEndpoint: {}.",
                            endpointChangedEvent.getOldEndpoint(), endpointChangedEvent.getNewEndpoint());
                } else {
                	logger.info("The endpointChangedEvent will not be added because newEndpoint equals extensionWithTransfer.");
                }
        } else {
        	logger.info("The endpointChangedEvent will not be added because it is null.");
        }
        logger.info("Finished processing TransferEndEv.");
        // The call event is kept only if the extension takes part in the surviving call or was
        // called in the original call. Being only the original caller is not enough, so a transfer
        // seen by an uninvolved extension yields at most the endpoint event.
        if (ext.equals(survivingCalling) || ext.equals(survivingCalled)
        		|| ext.equals(originalCalled)
        ) {
            logger.info("CallEvent Connected for transfer was added to the callEvents collection: {}", callEvent);
            callEvents.add(callEvent);
        }
    }
}
