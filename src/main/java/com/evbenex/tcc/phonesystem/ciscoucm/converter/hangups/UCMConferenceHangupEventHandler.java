/*
 * Handles a party leaving a conference call for one extension by emitting replacement hangup and
 * connected events. It reads the call's current addresses and skips invalid calls and calls that
 * no longer contain the extension. It then pairs a hangup between the extension and the
 * disconnected party with a connected event for everyone still on the call. When this extension
 * merged the conference and the leaver was the event's called or calling party, an extra hangup
 * covering the remaining parties comes first. Otherwise the connected event inherits the parent
 * connection id and direction from a matching active call.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.converter.hangups;

import com.cisco.jtapi.extensions.CiscoCall;
import com.evbenex.tcc.manager.PhoneNumberComparer;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.ciscoucm.CiscoUCMUtils;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.voicelinkGenerator.VoicelinkConnectionIdGeneratorBase;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.Connection;
import javax.telephony.callcontrol.events.CallCtlConnEv;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UCMConferenceHangupEventHandler extends ConferenceHangupEventHandler {
    private static final Logger logger = LoggerFactory.getLogger(UCMConferenceHangupEventHandler.class);
    public UCMConferenceHangupEventHandler(Ccm.Extension extension, VoicelinkConnectionIdGeneratorBase connectionIdGenerator, HangupEventGenerator hangupEventGenerator) {
        super(extension, connectionIdGenerator, hangupEventGenerator);
    }

    @Override
    protected Collection<CallEvent<Call>> createAdditionalEventsForConference(List<String> addresses, CallCtlConnEv ev, boolean conferenceHangup) {
        logger.info("Creating additional hangup and connected events, addresses: {}, ciscoEv: {}, conferenceHangup? {}", addresses, ev, conferenceHangup);
        Collection<CallEvent<Call>> newEvents = new ArrayList<>();
        String extensionNr = extension.getNumber();
        Call call = ev.getCall();
        // A null call passes here but produces an empty address list, so the extension check below
        // returns before the Optional.of calls that need a non-null call.
        if (call != null && call.getState() == CiscoCall.INVALID) {
            logger.info("Call state is invalid so will not create additional connected events for ext: {}, addresses: {}", extensionNr, addresses);
            return newEvents;
        }
        CiscoCall ciscoCall = (CiscoCall) call;
        List<String> callAddresses = Optional.ofNullable(ciscoCall).map(Call::getConnections).map(Arrays::asList).orElse(new LinkedList<>())
                .stream().map(Connection::getAddress).map(Address::getName).collect(Collectors.toList());
        if (!callAddresses.contains(extensionNr)) {
            return newEvents;
        }
        logger.info("createAdditionalEvents - found callAddresses: {}", callAddresses);
        Optional<String> callingOptional = Optional.of(ciscoCall).map(CiscoCall::getCurrentCallingAddress).map(Address::getName);
        Optional<String> calledOptional = Optional.of(ciscoCall).map(CiscoCall::getCurrentCalledAddress).map(Address::getName);
        CallEvent.PSCallDirection callDirection = calculateCallDirection(callingOptional, calledOptional);

        // Unlike the address lookups above, this assumes the event carries a connection with an
        // address; a null there throws.
        String disconnectedParty = ev.getConnection().getAddress().getName();
        // First party other than the extension, or "Unknown"; it is used only in the log line
        // below.
        String activeParty = callAddresses.stream().filter(address -> !address.equals(extensionNr)).findFirst().orElse("Unknown");
        logger.info("Disconnected party: {}, active parties: {} - {}", disconnectedParty, extensionNr, activeParty);

        // The hangup always lists exactly two participants: the extension first, then the party
        // that left.
        Collection<String> hangupParticipantsList = new ArrayList<>();
        hangupParticipantsList.add(extensionNr);
        hangupParticipantsList.add(disconnectedParty);
        String[] hangupParticipants = hangupParticipantsList.toArray(new String[0]);

        String[] activeParticipants = callAddresses.toArray(new String[0]);
        String calledParticipant = ev.getCalledAddress().getName();
        String callingParticipant = ev.getCallingAddress().getName();

        // The last redirected address is treated as the party that merged the conference; null
        // goes straight to the else branch.
        Address mergingAddress = ev.getLastRedirectedAddress();
        logger.info("Merging participant: {}", mergingAddress);
        // Example: extension 1001, call addresses [1001, 2002], disconnected party 3003, event
        // called address 3003 and last redirected 1001 give a hangup for [1001, 2002], then a
        // hangup for [1001, 3003], then a connected event for [1001, 2002].
        if (mergingAddress != null && mergingAddress.getName().equals(extensionNr) && (PhoneNumberComparer.areNumbersMatching(calledParticipant, disconnectedParty) || PhoneNumberComparer.areNumbersMatching(callingParticipant, disconnectedParty))) {
            logger.info("mergingAddress = extension");
            CallEvent<Call> activePartiesHangupEvent = createHangupEvent(ev, ciscoCall, callDirection, activeParticipants);
            newEvents.add(activePartiesHangupEvent);
            CallEvent<Call> hangupEvent = createHangupEvent(ev, ciscoCall, callDirection, hangupParticipants);
            newEvents.add(hangupEvent);
            CallEvent<Call> connectedEvent = createConnectedEvent(ev, ciscoCall, callDirection, activeParticipants);
            newEvents.add(connectedEvent);
        } else {
            logger.info("mergingAddress != extension");
            CallEvent<Call> hangupEvent = createHangupEvent(ev, ciscoCall, callDirection, hangupParticipants);
            newEvents.add(hangupEvent);
            CallEvent<Call> connectedEvent = createConnectedEvent(ev, ciscoCall, callDirection, activeParticipants);
            // Only this branch's connected event takes the parent connection id and direction from
            // the extension's existing active call.
            copyFieldsFromExistingCall(connectedEvent);
            newEvents.add(connectedEvent);
        }
        return newEvents;
    }

    /**
     * Finds the first active call whose extension number and phone-system connection id both equal
     * this event's, and copies its parent connection id and direction onto the event. Nothing
     * changes when the event has no connection id, no call matches, or the match has an empty
     * parent id; direction is copied only together with the parent id.
     */
    private void copyFieldsFromExistingCall(CallEvent<Call> event) {
        if (StringUtils.isEmpty(event.getPhoneSystemConnectionId())) {
            logger.warn("Empty phone system connection id");
            return;
        }
        // Copy parent connection id and direction from the matching active call of this extension
        CiscoUCMUtils.getActiveTenfoldCalls()
            .stream()
            .filter(c -> extension.getNumber().equals(c.getExtension().getNumber()) && event.getPhoneSystemConnectionId().equals(c.getPhoneSystemConnectionId()))
            .findFirst().ifPresent(existingCall -> {
                if (StringUtils.isNotEmpty(existingCall.getParentPhoneSystemConnectionId())) {
                    event.setParentPhoneSystemConnectionId(existingCall.getParentPhoneSystemConnectionId());
                    event.setDirection(existingCall.getDirection());
                }
            });
    }
}
