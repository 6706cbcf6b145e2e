/*
 * Turns a Cisco JTAPI conference-start event, seen from one monitored extension, into the
 * application's own events. The calling and called addresses of the conferenced call and the final
 * call decide among three cases. Each case builds an EndpointChangedEvent, and the first two cases
 * also build a Connected call event tagged Conference. That call event is enriched with a
 * voicelink connection id through VoicelinkConnectionIdGenerator and linked to a parent call
 * through ParentCallFinder. The callParticipantConnectionIdMapping list passed to the constructor
 * is held by the generator, not by this class.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.converter;

import com.cisco.jtapi.extensions.CiscoCall;
import com.cisco.jtapi.extensions.CiscoConferenceStartEv;
import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.psevents.EndpointChangedEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConferenceEventHandler {

    private static final Logger logger = LoggerFactory.getLogger(ConferenceEventHandler.class);
    /**
     * The filter runs two different checks. Media-terminal addresses choose the case and the
     * participants, and route addresses decide whether the endpoint change is emitted.
     */
    private final RoutableAddressCallEventsFilter callEventsFilter = new RoutableAddressCallEventsFilter();
    private final VoicelinkConnectionIdGenerator voicelinkConnectionIdGenerator;
    private final ParentCallFinder parentCallFinder;
    private final TransfersCallAddressesRetriever callAddressesRetriever;
    private final Ccm.Extension extension;

    /**
     * The extension number seeds the parent-call finder and the id generator, and queueNumberRegex
     * goes to the address retriever, so all helpers are bound to this one extension.
     */
    public ConferenceEventHandler(Ccm.Extension extension,
                                  LinkedList<CallParticipantConnectionIdPair> callParticipantConnectionIdMapping,
                                  String queueNumberRegex) {
        this.voicelinkConnectionIdGenerator =
            new VoicelinkConnectionIdGenerator(extension, callParticipantConnectionIdMapping);
        this.parentCallFinder = new ParentCallFinder(extension.getNumber());
        this.callAddressesRetriever = new TransfersCallAddressesRetriever(queueNumberRegex);
        this.extension = extension;
    }

    /**
     * The returned collection is never null but may be empty, for example when the endpoint change
     * involves a route address and this extension is not a party to either call.
     */
    public Collection<PSEvent> onConferenceStartEvent(CiscoConferenceStartEv ciscoConferenceStartEv) {
        Collection<PSEvent> callEvents = new ArrayList<>();

        CiscoCall conferencedCall = (CiscoCall) ciscoConferenceStartEv.getConferencedCall();
        CiscoCall finalCall = (CiscoCall) ciscoConferenceStartEv.getFinalCall();
        createConferenceCallEvents(conferencedCall, finalCall, callEvents);

        return callEvents;
    }

    private void createConferenceCallEvents(CiscoCall conferencedCall, CiscoCall finalCall,
                                            Collection<PSEvent> callEvents) {
        logger.info("Trying to getValidCallingAddress for conferencedCall.");
        String conferencedCalling = this.callAddressesRetriever.getValidCallingAddress(conferencedCall);
        logger.info("Trying to getValidCalledAddress for conferencedCall.");
        String conferencedCalled = this.callAddressesRetriever.getValidCalledAddress(conferencedCall);

        logger.info("Trying to getValidCallingAddress for finalCall.");
        String finalCalling = this.callAddressesRetriever.getValidCallingAddress(finalCall);
        logger.info("Trying to getValidCalledAddress for finalCall.");
        String finalCalled = this.callAddressesRetriever.getValidCalledAddress(finalCall);

        String ext = this.extension.getNumber();
        logger.info("CiscoConferenceStartEv (conference) - conferencedCalling: {} - conferenceCalled: {} " +
            "- finalCalling: {} - finalCalled: {} for ext: {}", conferencedCalling, conferencedCalled, finalCalling,
            finalCalled, ext);

        EndpointChangedEvent endpointChangedEvent = null;
        String newEndpoint = "";
        boolean onlyEndpointChangedEventNeeded = false;
        // Case one applies when a media-terminal address is on either side of the conferenced
        // call. This extension becomes the new endpoint.
        if (this.callEventsFilter.isMediaTerminalAddress(conferencedCalling) ||
            this.callEventsFilter.isMediaTerminalAddress(conferencedCalled)) {
            logger.info("Found routeAddress in conferencedCall.");

            newEndpoint = this.extension.getNumber();

            endpointChangedEvent = new EndpointChangedEvent(finalCalling, conferencedCalling,
                    this.extension.getNumber());
            logger.info("Created an endpointChangedEvent - extension: {}, conferencedCalling: {}, " +
                "newEndpoint: {}", ext, conferencedCalling, newEndpoint);
        } else if (conferencedCalled.equals(ext)){
            newEndpoint = conferencedCalling.equals(finalCalled) ? finalCalling : finalCalled;
            endpointChangedEvent = new EndpointChangedEvent(ext, conferencedCalling, newEndpoint);
            logger.info("Created an endpointChangedEvent - extension: {}, conferencedCalling: {}, " +
                "newEndpoint: {}", ext, conferencedCalling, newEndpoint);
        } else {
            // Case three covers everything else. Only the endpoint change is reported, built from
            // the final call's two parties and the conferenced callee, and the method returns
            // right after adding it.
            onlyEndpointChangedEventNeeded = true;
            logger.info("Set the onlyEndpointChangedEventNeeded to true.");
            String customerNumber = finalCalling;
            String agent1Number = finalCalled;
            String agent2Number = conferencedCalled;
            newEndpoint = finalCalled;
            endpointChangedEvent = new EndpointChangedEvent(agent2Number, agent1Number, customerNumber);
            logger.info("Created an endpointChangedEvent - agent2Nr: {}, customerNr: {}, agent1Nr: {}",
                agent2Number, customerNumber, agent1Number);
        }

        // The endpoint change is dropped when its old, new or main endpoint is a route address.
        // Each case above assigns the event, so it is not null at this point.
        if (!endpointChangedEventContainsRouteableAddress(endpointChangedEvent)) {
            callEvents.add(endpointChangedEvent);
            logger.info("Added new EndpointChangedEvent. OldEndpoint: {}, newEndpoint: {}.", endpointChangedEvent.getOldEndpoint(), endpointChangedEvent.getNewEndpoint());
        }

        if (onlyEndpointChangedEventNeeded) {
            logger.info("Only endpointChangedEvent was needed so finishing generating callEvents for " +
                "ConferenceStartEv now.");
            return;
        }

        // This check is reached only from cases one and two. In case two, a null or empty
        // final-call address can leave newEndpoint blank, which stops before a call event is
        // built.
        if(newEndpoint == null || newEndpoint.equals("")) {
            logger.info("New endpoint is null or is empty - ignoring this conferenceStartEv.");
            return;
        }

        Collection<String> participants = null;
        // In the media-terminal case the participants are the final caller and this extension.
        // Otherwise they are this extension and the newly computed endpoint.
        if(this.callEventsFilter.isMediaTerminalAddress(conferencedCalling) ||
            this.callEventsFilter.isMediaTerminalAddress(conferencedCalled)) {
            participants = new ArrayList<>(Arrays.asList(finalCalling, this.extension.getNumber()));
        } else {
            participants = new ArrayList<>(Arrays.asList(ext, newEndpoint));
        }
        var callEvent = new CallEvent<>(finalCall, participants);
        callEvent.setStatus(CallEvent.PSCallStatus.Connected);
        callEvent.setCallTag(CallTag.Conference);
        callEvent.setOriginatingPhoneNumber(finalCalling);
        callEvent.setExtension(this.extension);
        // Direction follows who started the conferenced call: it is Outbound only when this
        // extension was that call's caller.
        if (conferencedCalling.equals(ext)) {
            callEvent.setDirection(CallEvent.PSCallDirection.Outbound);
        } else {
            callEvent.setDirection(CallEvent.PSCallDirection.Inbound);
        }
        logger.info("Created CallEvent for conference: {}, participants: {}", callEvent, participants);

        logger.info("Trying to add voicelink connectionId to event using finalCall.");
        this.voicelinkConnectionIdGenerator.addVoiceLinkConnectionIdToEventUsingCall(callEvent, finalCall);

        // Parent participants are looked up from the final call's calling and called addresses. An
        // empty result leaves the event unlinked.
        Collection<String> parentParticipants = this.parentCallFinder.findParentCall(finalCalling, finalCalled);
        if(parentParticipants != null && !parentParticipants.isEmpty()) {
            callEvent.linkParentCall(parentParticipants);
        }

        // The call event is emitted only when this extension is a party to the final call or was
        // called on the conferenced call. Otherwise the enriched event is discarded.
        if (ext.equals(finalCalling) || ext.equals(finalCalled) || ext.equals(conferencedCalled)) {
            logger.info("CallEvent Connected for conference was added to the callEvents collection: {}", callEvent);
            callEvents.add(callEvent);
        }
    }

    /**
     * Returns false for null, treating a missing event as having no route address.
     */
    private boolean endpointChangedEventContainsRouteableAddress(EndpointChangedEvent endpointChangedEvent) {
        if (endpointChangedEvent == null) {
            return false;
        }

        String newEndpoint = endpointChangedEvent.getNewEndpoint();
        String oldEndpoint = endpointChangedEvent.getOldEndpoint();
        String mainExtension = endpointChangedEvent.getMainExtension();
        return this.callEventsFilter.isRouteAddress(newEndpoint) ||
            this.callEventsFilter.isRouteAddress(oldEndpoint) ||
            this.callEventsFilter.isRouteAddress(mainExtension);
    }

}
