/*
 * Drives a JTAPI provider obtained from JtapiPeerFactory, whose switch is commanded through
 * UcmSwitch.control text lines, and collects every CallEvent that a TfCiscoCallObserver on address
 * 1002 hands to a PSEventListener. All tests share the static provider and the static event queue.
 * Setup installs appConfig before the listener and observer are built. After each test, every call
 * still on 1002 is dropped and the queue is emptied, so no leftover event reaches the next test.
 * Each step issues a switch command and then waits for the next queued event, so the assertions
 * also pin down the order in which events are emitted.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.store;

import static org.assertj.core.api.Assertions.assertThat;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallDirection;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallStatus;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.ciscoucm.TfCiscoCallObserver;
import com.evbenex.tcc.phonesystem.ciscoucm.login.AxlData;
import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.telephony.Call;
import javax.telephony.Connection;
import javax.telephony.JtapiPeerFactory;
import javax.telephony.Provider;
import javax.telephony.TerminalConnection;
import javax.telephony.callcontrol.CallControlCall;
import javax.telephony.callcontrol.CallControlTerminalConnection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ucm.UcmSwitch;
import stubs.ucm.UcmTerminalConnection;

/**
 * The store-based conversion of one line's JTAPI events (line 1002 of the in-process switch stand-in, watched
 * through TfCiscoCallObserver as the adapter does) into call events: ringing, connected, held, hangup, consult
 * and conference.
 */
class StoreBasedEventHandlerTest {

    /**
     * Static because the filter registered once in watchLine adds to it for every test; the
     * blocking queue lets the observer's thread add events while the test thread waits in poll.
     */
    private static final BlockingQueue<CallEvent<?>> events = new LinkedBlockingQueue<>();
    private static Provider provider;

    @BeforeAll
    static void watchLine() throws Exception {
        // Assigned first, so the static configuration exists before anything below is constructed;
        // the empty JsonObject supplies no settings.
        MainVerticle.appConfig = new ConfigurationHolder(new JsonObject());
        // The provider string names the loopback host with a login and password;
        // getJtapiPeer(null) asks for the default peer.
        provider = JtapiPeerFactory.getJtapiPeer(null).getProvider("127.0.0.1;login=tccapp;passwd=tccsecret");
        PSEventListener listener = new PSEventListener(PhoneSystem.PHONE_SYSTEM.CISCO_UCM);
        // Only CallEvents are queued; any other event fails the pattern test and is skipped.
        listener.addEventFilter(event -> event instanceof CallEvent<?> callEvent && events.add(callEvent));
        // Only address 1002 is observed, so 1003 and the outside numbers show up only as parties
        // of calls that involve 1002.
        provider.getAddress("1002").addCallObserver(new TfCiscoCallObserver(
                Ccm.Extension.newBuilder().setNumber("1002").build(), listener, new AxlData()));
    }

    @AfterEach
    void endCalls() throws Exception {
        // Dropping what is left on 1002, such as the consult call or a call left ringing after a
        // failed assertion, keeps calls from leaking into the next test.
        for (Connection connection : connections("1002")) {
            ((CallControlCall) connection.getCall()).drop();
        }
        // The pause lets the hangup events caused by the drops arrive before the clear, so they
        // cannot become the first event of the next test.
        Thread.sleep(200);
        events.clear();
    }

    @Test
    void ringingConnectedHeldAndHangupOfAnOutsideCall() throws Exception {
        // An outside number calls 1002, so the first event is Ringing and Inbound, with 1002
        // listed before the remote party.
        control("call 5550101 1002");
        CallEvent<?> ringing = next();
        assertThat(ringing.getStatus()).isEqualTo(PSCallStatus.Ringing);
        assertThat(ringing.getDirection()).isEqualTo(PSCallDirection.Inbound);
        assertThat(ringing.getParticipantsStrings()).containsExactly("1002", "5550101");
        assertThat(ringing.getPhoneSystemConnectionId()).isNotEmpty();

        control("answer 1002");
        assertThat(next().getStatus()).isEqualTo(PSCallStatus.Connected);
        control("hold 1002");
        assertThat(next().getStatus()).isEqualTo(PSCallStatus.Held);
        control("unhold 1002");
        assertThat(next().getStatus()).isEqualTo(PSCallStatus.Connected);
        control("hangup 5550101");
        CallEvent<?> hangup = next();
        assertThat(hangup.getStatus()).isEqualTo(PSCallStatus.Hangup);
        // The connection id stays the same from ringing to hangup, which is what ties the events
        // of one call together.
        assertThat(hangup.getPhoneSystemConnectionId()).isEqualTo(ringing.getPhoneSystemConnectionId());
        // Nothing may follow the hangup within 300 ms, so a duplicate hangup or an extra status
        // change fails the test.
        assertThat(events.poll(300, TimeUnit.MILLISECONDS)).isNull();
    }

    @Test
    void consultHoldsTheParentAndLinksTheConsultCallThenConferenceTagsAndEndsBoth() throws Exception {
        control("call 5550102 1002");
        control("answer 1002");
        // After call and answer, the first event is Ringing and the second is Connected; only the
        // first is kept, because the consult must point to its connection id.
        CallEvent<?> parent = next();
        next();
        // The parent call is found through 1002's talking terminal connection before consult
        // changes which leg is talking.
        CallControlCall parentCall = (CallControlCall) talking("1002").getConnection().getCall();

        Call consultCall = provider.createCall();
        ((CallControlCall) consultCall).consult(talking("1002"), "1003");
        CallEvent<?> held = next();
        assertThat(held.getStatus()).isEqualTo(PSCallStatus.Held);
        CallEvent<?> consult = next();
        assertThat(consult.getStatus()).isEqualTo(PSCallStatus.Ringing);
        assertThat(consult.getDirection()).isEqualTo(PSCallDirection.Outbound);
        assertThat(consult.getParticipantsStrings()).containsExactly("1002", "1003");
        assertThat(consult.getCallTag()).isEqualTo(CallTag.Consult);
        assertThat(consult.getParentPhoneSystemConnectionId()).isEqualTo(parent.getPhoneSystemConnectionId());

        control("answer 1003");
        assertThat(next().getStatus()).isEqualTo(PSCallStatus.Connected);
        // Joining the consult into the parent yields one Connected event tagged Conference whose
        // participants are 1002 and the outside number, not 1003.
        parentCall.conference(consultCall);
        CallEvent<?> conference = next();
        assertThat(conference.getStatus()).isEqualTo(PSCallStatus.Connected);
        assertThat(conference.getCallTag()).isEqualTo(CallTag.Conference);
        assertThat(conference.getParticipantsStrings()).containsExactly("1002", "5550102");

        // Ending 1002's first connection ends both calls; the loop gathers events until a full
        // second passes with none, and then expects exactly one Hangup per call in either order.
        connections("1002").get(0).disconnect();
        List<CallEvent<?>> hangups = new ArrayList<>();
        CallEvent<?> event;
        while ((event = events.poll(1, TimeUnit.SECONDS)) != null) {
            if (event.getStatus() == PSCallStatus.Hangup) {
                hangups.add(event);
            }
        }
        assertThat(hangups).extracting(e -> String.join(",", e.getParticipantsStrings()))
                .containsExactlyInAnyOrder("1002,1003", "1002,5550102");
    }

    /**
     * Every switch command must get a reply starting with "OK", so a rejected command fails at
     * once instead of later showing up as a missing event.
     */
    private static String control(String line) {
        String reply = UcmSwitch.get().control(line);
        assertThat(reply).startsWith("OK");
        return reply;
    }

    private static CallEvent<?> next() throws InterruptedException {
        // Waits up to five seconds; a null here means the expected event never came.
        CallEvent<?> event = events.poll(5, TimeUnit.SECONDS);
        assertThat(event).as("call event of 1002").isNotNull();
        return event;
    }

    private static List<Connection> connections(String number) throws Exception {
        Connection[] connections = provider.getAddress(number).getConnections();
        // getConnections can return null for an address without connections; mapping that to an
        // empty list lets the callers loop without a check.
        return connections == null ? List.of() : List.of(connections);
    }

    private static CallControlTerminalConnection talking(String number) throws Exception {
        for (Connection connection : connections(number)) {
            for (TerminalConnection terminalConnection : connection.getTerminalConnections()) {
                // Picks the leg whose CallControl state equals the stub's CC_TALKING, not one that
                // is held or ringing.
                if (((CallControlTerminalConnection) terminalConnection).getCallControlState() == UcmTerminalConnection.CC_TALKING) {
                    return (CallControlTerminalConnection) terminalConnection;
                }
            }
        }
        throw new IllegalStateException("no talking terminal connection on " + number);
    }
}
