/*
 * Conference-hangup handler that adds extra events on top of the base handler's. When hangup
 * events are built, it appends one more hangup event keyed by the address of the event's
 * connection. For conferences it emits a hangup followed by a connected event, both listing every
 * address currently on the call, so receivers see the remaining parties reconnected. Nothing is
 * emitted when the call is invalid or no longer includes this handler's extension.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.converter.hangups;

import com.cisco.jtapi.extensions.CiscoCall;
import com.evbenex.tcc.manager.psevents.CallEvent;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UCCEConferenceHangupEventHandler extends ConferenceHangupEventHandler {
    private static final Logger logger = LoggerFactory.getLogger(UCCEConferenceHangupEventHandler.class);

    public UCCEConferenceHangupEventHandler(Ccm.Extension extension, VoicelinkConnectionIdGeneratorBase connectionIdGenerator, HangupEventGenerator hangupEventGenerator) {
        super(extension, connectionIdGenerator, hangupEventGenerator);
    }

    @Override
    protected List<CallEvent<Call>> createHangupEvents(String address, CallCtlConnEv ev) {
        List<CallEvent<Call>> hangupEvents = super.createHangupEvents(address, ev);
        // Falls back to an empty string when the event has no connection or the connection has no
        // address, so the extra hangup event is still created and the lookup does not throw.
        String connAddressForHangups = Optional.ofNullable(ev.getConnection()).map(Connection::getAddress).map(Address::getName).orElse("");
        logger.debug("Creating hangup event. Extension: {}, address to hangup with: {}", extension.getNumber(), connAddressForHangups);
        CallEvent<Call> callEvent = hangupEventGenerator.createHangupEvent(connAddressForHangups, ev, true);
        // Relies on the list returned by the base method accepting additions; the extra event
        // lands after all of the base events.
        hangupEvents.add(callEvent);
        return hangupEvents;
    }

    @Override
    protected Collection<CallEvent<Call>> createAdditionalEventsForConference(List<String> addresses, CallCtlConnEv ev, boolean conferenceHangup) {
        logger.info("Creating additional hangup and connected events, addresses: {}, ciscoEv: {}, conferenceHangup? {}", addresses, ev, conferenceHangup);
        Collection<CallEvent<Call>> newEvents = new ArrayList<>();
        String extensionNr = extension.getNumber();
        Call call = ev.getCall();
        // A null call passes this check but then yields an empty address list below, which cannot
        // contain the extension, so the method returns before the Optional.of calls that need a
        // non-null call.
        if (call != null && call.getState() == CiscoCall.INVALID) {
            logger.info("Call state is invalid so will not create additional connected events for ext: {}, addresses: {}", extensionNr, addresses);
            return newEvents;
        }
        CiscoCall ciscoCall = (CiscoCall) call;
        List<String> callAddresses = Optional.ofNullable(ciscoCall).map(Call::getConnections).map(Arrays::asList).orElse(new LinkedList<>())
                .stream().map(Connection::getAddress).map(Address::getName).collect(Collectors.toList());
        // Events are produced only while this extension is still on the call; for example,
        // addresses [2002, 3003] for extension 1001 give an empty result.
        if (!callAddresses.contains(extensionNr)) {
            return newEvents;
        }
        logger.info("createAdditionalEvents - found callAddresses: {}", callAddresses);
        Optional<String> callingOptional = Optional.of(ciscoCall).map(CiscoCall::getCurrentCallingAddress).map(Address::getName);
        Optional<String> calledOptional = Optional.of(ciscoCall).map(CiscoCall::getCurrentCalledAddress).map(Address::getName);
        CallEvent.PSCallDirection callDirection = calculateCallDirection(callingOptional, calledOptional);

        // The same list of every party, the extension included, is used for both the hangup and
        // the connected event, with the hangup added first.
        String[] participants = callAddresses.toArray(new String[0]);

        logger.info("Creating additional Hangup CallEvent with participants: {} for ciscoEv: {}, extension: {}", participants, ev, extension.getNumber());
        CallEvent<Call> hangupEvent = createHangupEvent(ev, ciscoCall, callDirection, participants);
        newEvents.add(hangupEvent);

        logger.info("Creating additional Connected CallEvent with participants: {} for ciscoEv: {}, extension: {}", participants, ev, extension.getNumber());
        CallEvent<Call> connectedEvent = createConnectedEvent(ev, ciscoCall, callDirection, participants);
        newEvents.add(connectedEvent);
        return newEvents;
    }
}
