/*
 * Drives AvayaCallControlListener for extension 2001 with hand-built CSTA events and checks the
 * CallEvents its AvayaStation reports through the adapter's listener. setUp sets the static
 * configuration with switch name S1, builds the station on a ServiceProvider whose only service is
 * the Devices stub, and gives the listener an adapter that hands out a capturing PSEventListener.
 * Each test calls listener methods in the order the switch would send the events, then reads
 * events, often through statuses(). The static builders layer connection, subject, called and
 * extended device IDs over device(), whose text has the form extension:S1::0.
 */
package com.evbenex.tcc.phonesystem.avaya.station;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import ch.ecma.csta.binding.CSTACommonArguments;
import ch.ecma.csta.binding.CalledDeviceID;
import ch.ecma.csta.binding.ConferencedEvent;
import ch.ecma.csta.binding.ConnectionClearedEvent;
import ch.ecma.csta.binding.ConnectionID;
import ch.ecma.csta.binding.ConnectionList;
import ch.ecma.csta.binding.ConnectionListItem;
import ch.ecma.csta.binding.DeliveredEvent;
import ch.ecma.csta.binding.DeviceID;
import ch.ecma.csta.binding.Endpoint;
import ch.ecma.csta.binding.EstablishedEvent;
import ch.ecma.csta.binding.ExtendedDeviceID;
import ch.ecma.csta.binding.FailedEvent;
import ch.ecma.csta.binding.HeldEvent;
import ch.ecma.csta.binding.LocalDeviceID;
import ch.ecma.csta.binding.OriginatedEvent;
import ch.ecma.csta.binding.RetrievedEvent;
import ch.ecma.csta.binding.SubjectDeviceID;
import ch.ecma.csta.binding.TransferedEvent;
import ch.ecma.csta.binding.types.EventCause;
import ch.ecma.csta.binding.types.LocalConnectionState;
import ch.ecma.csta.binding.types.TypeOfNumber;
import com.avaya.cmapi.ServiceProvider;
import com.avaya.csta.binding.CallEventPrivateData;
import com.avaya.csta.binding.GetDeviceId;
import com.avaya.csta.binding.GetDeviceIdResponse;
import com.avaya.csta.binding.GetThirdPartyDeviceId;
import com.avaya.csta.binding.GetThirdPartyDeviceIdResponse;
import com.avaya.csta.binding.OriginalCallInfo;
import com.avaya.csta.binding.ReleaseDeviceId;
import com.avaya.csta.device.DeviceServices;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallStatus;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.avaya.AvayaAdapter;
import com.evbenex.tcc.phonesystem.avaya.AvayaCallControlListener;
import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The CSTA events of a monitored extension, fed to its AvayaCallControlListener, come out of the
 * station as the call events the pipeline expects.
 */
class AvayaTenfoldEventControllerTest {

    /**
     * The monitored extension; every connection the builders create sits on it, except the failed
     * connection in failed().
     */
    private static final String EXTENSION = "2001";
    /**
     * Seven digits, so delivered() and established() type it EXTERNAL.
     */
    private static final String CUSTOMER = "5551234";

    /**
     * Events in the order the station raised them; each test gets fresh fields, so index 0 is
     * always its own first event.
     */
    private final List<CallEvent<?>> events = new ArrayList<>();
    private AvayaCallControlListener listener;

    @BeforeEach
    void setUp() throws Exception {
        // Switch name S1 matches the S1 inside every device ID the builders create.
        MainVerticle.appConfig = new ConfigurationHolder(new JsonObject()
            .put("app.state.persist", false)
            .put("avayaaes.switchname", "S1"));
        PSEventListener capture = new PSEventListener(PhoneSystem.PHONE_SYSTEM.AVAYA_AES) {
            @Override
            public void handleEvent(PSEvent event) {
                // The cast expects only CallEvents here; any other PSEvent would throw
                // ClassCastException inside handleEvent.
                events.add((CallEvent<?>) event);
            }
        };
        AvayaAdapter adapter = new AvayaAdapter() {
            @Override
            public PSEventListener getEventListener() {
                return capture;
            }
        };
        AvayaStation station = new AvayaStation(adapter);
        // The station is set up for the extension with an empty first argument and a provider
        // whose service map holds only the Devices stub, keyed by DeviceServices' class name; the
        // empty braces make an anonymous subclass of ServiceProvider.
        station.init("", EXTENSION, new ServiceProvider("8.1", Map.of(DeviceServices.class.getName(), new Devices())) {
        });
        // The listener is given the same station and adapter plus a Ccm.Extension carrying the
        // same number.
        listener = new AvayaCallControlListener(station, adapter, Ccm.Extension.newBuilder().setNumber(EXTENSION).build());
    }

    @Test
    void inboundCallRingsConnectsHoldsRetrievesAndHangsUp() {
        // A NEWCALL delivery from the external customer starts the call as Ringing.
        listener.delivered(delivered("c1", CUSTOMER, EventCause.NEWCALL));
        listener.established(established("c1", CUSTOMER));
        // Hold, retrieve and clear all name connection c1 on this extension, so they act on the
        // one call.
        HeldEvent held = new HeldEvent();
        held.setHeldConnection(connection("c1", EXTENSION));
        held.setHoldingDevice(subject(EXTENSION));
        listener.held(held);
        RetrievedEvent retrieved = new RetrievedEvent();
        retrieved.setRetrievedConnection(connection("c1", EXTENSION));
        retrieved.setRetrievingDevice(subject(EXTENSION));
        listener.retrieved(retrieved);
        ConnectionClearedEvent cleared = new ConnectionClearedEvent();
        cleared.setDroppedConnection(connection("c1", EXTENSION));
        cleared.setReleasingDevice(subject(EXTENSION));
        // With local state NULL the clear is reported as Hangup.
        cleared.setLocalConnectionInfo(LocalConnectionState.NULL);
        listener.connectionCleared(cleared);

        assertThat(statuses()).containsExactly(PSCallStatus.Ringing, PSCallStatus.Connected, PSCallStatus.Held,
            PSCallStatus.Connected, PSCallStatus.Hangup);
        CallEvent<?> ringing = events.get(0);
        // The first event lists this extension before the customer, and the customer's number is
        // the originating number.
        assertThat(ringing.getParticipantsStrings()).containsExactly(EXTENSION, CUSTOMER);
        assertThat(ringing.getExtension().getNumber()).isEqualTo(EXTENSION);
        assertThat(ringing.getDirection()).isEqualTo(CallEvent.PSCallDirection.Inbound);
        assertThat(ringing.getOriginatingPhoneNumber()).isEqualTo(CUSTOMER);
    }

    @Test
    void callPickedUpElsewhereHangsUp() {
        listener.delivered(delivered("c1", CUSTOMER, EventCause.NEWCALL));
        // The same c1 delivered again with cause CALLPICKUP and 2003 as alerting device means
        // another phone took the call, so this extension's ringing ends in Hangup.
        DeliveredEvent pickedUp = delivered("c1", CUSTOMER, EventCause.CALLPICKUP);
        pickedUp.setAlertingDevice(subject("2003"));
        listener.delivered(pickedUp);

        assertThat(statuses()).containsExactly(PSCallStatus.Ringing, PSCallStatus.Hangup);
    }

    @Test
    void consultTransferToThisExtensionGoesOnAsWarmTransferFromTheTransferor() {
        // c2 is the consult call from 2002; c1, 2002's call with the customer, is never delivered
        // to this extension.
        listener.delivered(delivered("c2", "2002", EventCause.NEWCALL));
        listener.established(established("c2", "2002"));

        TransferedEvent transferred = new TransferedEvent();
        // The transfer joins c1 and c2, with 2002 transferring and this extension as target;
        // CONNECTED local state keeps this extension on the call.
        transferred.setPrimaryOldCall(connection("c1", "2002"));
        transferred.setSecondaryOldCall(connection("c2", "2002"));
        transferred.setCause(EventCause.TRANSFER);
        transferred.setTransferringDevice(subject("2002"));
        transferred.setTransferredToDevice(subject(EXTENSION));
        transferred.setLocalConnectionInfo(LocalConnectionState.CONNECTED);
        ConnectionListItem item = new ConnectionListItem();
        Endpoint endpoint = new Endpoint();
        endpoint.setDeviceID(device(EXTENSION, TypeOfNumber.INTERNAL));
        item.setEndpoint(endpoint);
        // This extension's leg goes on as the new call c3.
        item.setNewConnection(connection("c3", EXTENSION));
        ConnectionList connections = new ConnectionList();
        connections.addConnectionListItem(item);
        transferred.setTransferredConnections(connections);
        // The customer's number reaches the station only here, as the network calling device in
        // OriginalCallInfo inside the private data.
        OriginalCallInfo originalCallInfo = new OriginalCallInfo();
        originalCallInfo.setNetworkCallingDevice(extended(CUSTOMER, TypeOfNumber.EXTERNAL));
        CallEventPrivateData privateData = new CallEventPrivateData();
        privateData.setOriginalCallInfo(originalCallInfo);
        CSTACommonArguments extensions = new CSTACommonArguments();
        extensions.setSinglePrivateData(privateData);
        transferred.setExtensions(extensions);
        listener.transferred(transferred);

        // c2 ends in Hangup and the call goes on Connected, four events in all.
        assertThat(statuses()).containsExactly(PSCallStatus.Ringing, PSCallStatus.Connected, PSCallStatus.Hangup,
            PSCallStatus.Connected);
        // The ended consult call lists this extension and 2002.
        assertThat(events.get(2).getParticipantsStrings()).containsExactly(EXTENSION, "2002");
        // The new call c3 lists this extension and the customer in any order, is tagged
        // WarmTransfer, and its parent call holds 2002 followed by the customer.
        CallEvent<?> transferredCall = events.get(3);
        assertThat(transferredCall.getParticipantsStrings()).containsExactlyInAnyOrder(EXTENSION, CUSTOMER);
        assertThat(transferredCall.getCallId()).isEqualTo("c3");
        assertThat(transferredCall.getCallTag()).isEqualTo(CallTag.WarmTransfer);
        assertThat(transferredCall.getParentCall().getParticipants())
            .extracting(Ccm.Extension::getNumber).containsExactly("2002", CUSTOMER);
    }

    @Test
    void conferenceOfOtherPartiesOnlyRekeysTheCall() {
        listener.delivered(delivered("c1", CUSTOMER, EventCause.NEWCALL));
        listener.established(established("c1", CUSTOMER));
        // With cause ACTIVEPARTICIPATION another party built the conference, so no event is
        // raised; the later clear on c9 shows the call is now keyed by the conference's call ID.
        listener.conferenced(conferenced(EventCause.ACTIVEPARTICIPATION));
        listener.connectionCleared(cleared("c9"));

        assertThat(statuses()).containsExactly(PSCallStatus.Ringing, PSCallStatus.Connected, PSCallStatus.Hangup);
        // The Hangup carries c9, not c1.
        assertThat(events.get(2).getCallId()).isEqualTo("c9");
    }

    @Test
    void conferenceByThisExtensionIsRaisedOnTheParentAndTheNewCall() {
        listener.delivered(delivered("c1", CUSTOMER, EventCause.NEWCALL));
        listener.established(established("c1", CUSTOMER));
        // A second call c2 to 2002 is set up from this extension; the events so far are then
        // dropped so that only the conference's output is checked.
        listener.originated(originated("c2", "2002"));
        listener.established(established("c2", "2002"));
        events.clear();
        listener.conferenced(conferenced(EventCause.CONFERENCE));

        // With cause CONFERENCE this extension built it, so the parent c1 and the new call c9 each
        // get a Connected event, in that order.
        assertThat(events).extracting(CallEvent::getStatus, CallEvent::getCallId)
            .containsExactly(tuple(PSCallStatus.Connected, "c1"),
                tuple(PSCallStatus.Connected, "c9"));
    }

    @Test
    void callToAnUnobtainableNumberRingsAndConnects() {
        listener.originated(originated("c5", "2009"));
        // Originated gives Ringing; the DESTNOTOBTAINABLE failure for 2009 adds a second Ringing
        // and then Connected.
        listener.failed(failed("c5", "2009", EventCause.DESTNOTOBTAINABLE));

        assertThat(statuses()).containsExactly(PSCallStatus.Ringing, PSCallStatus.Ringing, PSCallStatus.Connected);
    }

    @Test
    void failedFeatureAccessCodeCallRaisesNothing() {
        listener.originated(originated("c5", "*11"));
        listener.failed(failed("c5", "*11", EventCause.DESTNOTOBTAINABLE));

        // For the dialed *11 only the originated Ringing appears; the failure raises nothing.
        assertThat(statuses()).containsExactly(PSCallStatus.Ringing);
    }

    /**
     * Conference of c1 and c2 into c9 by this extension with 2002 added; each of the three parties
     * gets a new connection on c9.
     */
    private static ConferencedEvent conferenced(EventCause cause) {
        ConferencedEvent event = new ConferencedEvent();
        event.setPrimaryOldCall(connection("c1", EXTENSION));
        event.setSecondaryOldCall(connection("c2", EXTENSION));
        event.setConferencingDevice(subject(EXTENSION));
        event.setAddedParty(subject("2002"));
        ConnectionList connections = new ConnectionList();
        // Every party is typed INTERNAL here, the customer too; the external number is given only
        // through OriginalCallInfo.
        for (String party : List.of(EXTENSION, CUSTOMER, "2002")) {
            ConnectionListItem item = new ConnectionListItem();
            Endpoint endpoint = new Endpoint();
            endpoint.setDeviceID(device(party, TypeOfNumber.INTERNAL));
            item.setEndpoint(endpoint);
            item.setNewConnection(connection("c9", party));
            connections.addConnectionListItem(item);
        }
        event.setConferenceConnections(connections);
        OriginalCallInfo originalCallInfo = new OriginalCallInfo();
        originalCallInfo.setNetworkCallingDevice(extended(CUSTOMER, TypeOfNumber.EXTERNAL));
        CallEventPrivateData privateData = new CallEventPrivateData();
        privateData.setOriginalCallInfo(originalCallInfo);
        CSTACommonArguments extensions = new CSTACommonArguments();
        extensions.setSinglePrivateData(privateData);
        event.setExtensions(extensions);
        event.setCause(cause);
        event.setLocalConnectionInfo(LocalConnectionState.CONNECTED);
        return event;
    }

    /**
     * Clear of this extension's connection on the given call ID, with local state NULL.
     */
    private static ConnectionClearedEvent cleared(String callId) {
        ConnectionClearedEvent event = new ConnectionClearedEvent();
        event.setDroppedConnection(connection(callId, EXTENSION));
        event.setReleasingDevice(subject(EXTENSION));
        event.setLocalConnectionInfo(LocalConnectionState.NULL);
        return event;
    }

    /**
     * Call from this extension to the dialed number, with its connection on this extension in
     * CONNECTED state.
     */
    private static OriginatedEvent originated(String callId, String dialed) {
        OriginatedEvent event = new OriginatedEvent();
        event.setOriginatedConnection(connection(callId, EXTENSION));
        event.setCallingDevice(extended(EXTENSION, TypeOfNumber.INTERNAL));
        event.setCalledDevice(called(dialed));
        event.setCause(EventCause.NORMAL);
        event.setLocalConnectionInfo(LocalConnectionState.CONNECTED);
        return event;
    }

    private static FailedEvent failed(String callId, String dialed, EventCause cause) {
        FailedEvent event = new FailedEvent();
        // The failed connection and failing device are the dialed party, not this extension, while
        // the local state stays CONNECTED.
        event.setFailedConnection(connection(callId, dialed));
        event.setFailingDevice(subject(dialed));
        event.setCallingDevice(extended(EXTENSION, TypeOfNumber.INTERNAL));
        event.setCalledDevice(called(dialed));
        event.setCause(cause);
        event.setLocalConnectionInfo(LocalConnectionState.CONNECTED);
        return event;
    }

    private List<PSCallStatus> statuses() {
        // Statuses only, in raising order, for exact sequence checks.
        return events.stream().map(CallEvent::getStatus).collect(Collectors.toList());
    }

    private static DeliveredEvent delivered(String callId, String caller, EventCause cause) {
        DeliveredEvent event = new DeliveredEvent();
        event.setConnection(connection(callId, EXTENSION));
        // Numbers longer than four characters are typed EXTERNAL: 5551234 is external, 2002
        // internal.
        event.setCallingDevice(extended(caller, caller.length() > 4 ? TypeOfNumber.EXTERNAL : TypeOfNumber.INTERNAL));
        event.setCalledDevice(called(EXTENSION));
        event.setAlertingDevice(subject(EXTENSION));
        event.setCause(cause);
        // ALERTING: this extension's phone is ringing.
        event.setLocalConnectionInfo(LocalConnectionState.ALERTING);
        return event;
    }

    private static EstablishedEvent established(String callId, String caller) {
        EstablishedEvent event = new EstablishedEvent();
        event.setEstablishedConnection(connection(callId, EXTENSION));
        event.setCallingDevice(extended(caller, caller.length() > 4 ? TypeOfNumber.EXTERNAL : TypeOfNumber.INTERNAL));
        event.setCalledDevice(called(EXTENSION));
        event.setAnsweringDevice(subject(EXTENSION));
        event.setCause(EventCause.NEWCALL);
        event.setLocalConnectionInfo(LocalConnectionState.CONNECTED);
        return event;
    }

    /**
     * Device text is the extension followed by :S1::0, e.g. 2001:S1::0, where S1 is the configured
     * switch name.
     */
    private static DeviceID device(String extension, TypeOfNumber typeOfNumber) {
        DeviceID device = new DeviceID();
        device.setContent(extension + ":S1::0");
        device.setTypeOfNumber(typeOfNumber);
        return device;
    }

    private static ExtendedDeviceID extended(String extension, TypeOfNumber typeOfNumber) {
        ExtendedDeviceID device = new ExtendedDeviceID();
        device.setDeviceIdentifier(device(extension, typeOfNumber));
        return device;
    }

    private static CalledDeviceID called(String extension) {
        CalledDeviceID device = new CalledDeviceID();
        device.setDeviceIdentifier(device(extension, TypeOfNumber.INTERNAL));
        return device;
    }

    private static SubjectDeviceID subject(String extension) {
        SubjectDeviceID device = new SubjectDeviceID();
        device.setDeviceIdentifier(device(extension, TypeOfNumber.INTERNAL));
        return device;
    }

    private static ConnectionID connection(String callId, String extension) {
        LocalDeviceID localDevice = new LocalDeviceID();
        localDevice.setStaticID(device(extension, TypeOfNumber.INTERNAL));
        // The local device carries the same text both as its own content and inside its static ID.
        localDevice.setContent(extension + ":S1::0");
        ConnectionID connection = new ConnectionID();
        connection.setCallID(callId);
        connection.setDeviceID(localDevice);
        return connection;
    }

    /** Hands out the device ID of the station's extension. */
    private static class Devices implements DeviceServices {
        @Override
        public GetDeviceIdResponse getDeviceID(GetDeviceId request) {
            // Answers any extension with the device built by device(), so 2001 gets 2001:S1::0.
            GetDeviceIdResponse response = new GetDeviceIdResponse();
            response.setDevice(device(request.getExtension(), TypeOfNumber.INTERNAL));
            return response;
        }

        @Override
        public GetThirdPartyDeviceIdResponse getThirdPartyDeviceID(GetThirdPartyDeviceId request) {
            // Third-party lookups return null.
            return null;
        }

        @Override
        public void releaseDeviceID(ReleaseDeviceId request) {
        }
    }
}
