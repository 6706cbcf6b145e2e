/*
 * Runs the Avaya adapter against the AvayaSwitch from the stubs package, driving it either by text
 * control lines to the switch or by direct adapter calls. A one-time setup picks a free port,
 * builds the configuration and creates an adapter whose listener appends every PSEvent to a shared
 * static list, then initializes that adapter. Before each test the list is cleared. Each test then
 * polls the list until enough call events have arrived and checks their statuses in order. The
 * adapter and the switch's agent and link state persist across tests.
 */
package com.evbenex.tcc.phonesystem.avaya;

import static org.assertj.core.api.Assertions.assertThat;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallStatus;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.tfcloud.Ccm;

import ch.ecma.csta.binding.ConnectionID;
import ch.ecma.csta.binding.ServiceInitiatedEvent;

import io.vertx.core.json.JsonObject;

import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.avaya.AvayaSwitch;

/**
 * The Avaya adapter's jobs, run from initialize against the switch stand-in behind the DMCC SDK
 * stand-in: the monitored station's call events (each raised once, with the Simple IVR data source), call control,
 * conference and agent state.
 */
class AvayaAdapterJobsTest {

    /**
     * Listener threads append to this list while the test thread streams over it, so it must
     * tolerate concurrent writes during iteration.
     */
    private static final List<PSEvent> events = new CopyOnWriteArrayList<>();
    private static AvayaAdapter adapter;

    @BeforeAll
    static void startAdapter() throws Exception {
        // Binding port 0 lets the OS choose a free port; the socket closes at once so that port
        // can be used for the AES connection.
        int aesPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            aesPort = socket.getLocalPort();
        }
        // Set before the adapter starts, under AvayaSwitch's key, with the same value the
        // adapter's cmapi port setting receives.
        System.setProperty(AvayaSwitch.AES_PORT_PROPERTY, String.valueOf(aesPort));
        JsonObject config = new JsonObject()
            .put("app.state.persist", false)
            .put("app.users.autologin", "3001")
            .put("avayaaes.cmapi.server.ip", "127.0.0.1")
            .put("avayaaes.cmapi.server.port", String.valueOf(aesPort))
            .put("avayaaes.cmapi.username", "tccuser")
            .put("avayaaes.cmapi.password", "tccpass")
            .put("avayaaes.cmapi.reconnection.pause", 200)
            .put("avayaaes.switchname", "CM1")
            .put("avayaaes.ivrdatasource", "Simple")
            .put("avayaaes.callserver", "127.0.0.1")
            .put("avayaaes.agentstatus.monitoring", false)
            .put("avayaaes.agentstatus.notready.reason", "Lunch")
            .put("avayaaes.agentstatus.notready.reasoncode", "1");
        // The adapter is handed the same settings twice: through the global holder and as
        // Properties, where String.valueOf turns false into "false" and 200 into "200".
        MainVerticle.appConfig = new ConfigurationHolder(config);
        Properties properties = new Properties();
        config.forEach(entry -> properties.setProperty(entry.getKey(), String.valueOf(entry.getValue())));
        PSEventListener capture = new PSEventListener(PhoneSystem.PHONE_SYSTEM.AVAYA_AES) {
            @Override
            public void handleEvent(PSEvent event) {
                events.add(event);
            }
        };
        // The instance initializer sets psEventListener during construction, and getEventListener
        // returns the same object, so events reach the list by either route.
        adapter = new AvayaAdapter() {
            {
                psEventListener = capture;
            }

            @Override
            public PSEventListener getEventListener() {
                return capture;
            }
        };
        // If initialize returns false, every test in the class fails here in setup.
        assertThat(adapter.initialize(properties)).isTrue();
    }

    @BeforeEach
    void clearEvents() {
        events.clear();
    }

    @Test
    void callFromOutsideRingsConnectsAndHangsUp() throws Exception {
        control("call +15550100 3001");
        control("answer 3001");
        control("hangup +15550100");

        // The events are not filtered by extension, so these three must be the only call events
        // this test sees.
        awaitStatuses(PSCallStatus.Ringing, PSCallStatus.Connected, PSCallStatus.Hangup);
        assertThat(callEvents().get(0).getOriginatingPhoneNumber()).isEqualTo("+15550100");
    }

    @Test
    void originatedCallIsHeldRetrievedAndHungUp() throws Exception {
        Ccm.Extension extension = Ccm.Extension.newBuilder().setNumber("3001").build();
        // Per the expected statuses, an originated call yields two Ringing events before the far
        // end's answer brings Connected.
        adapter.originateCall(extension, "+15550123");
        control("answer +15550123");
        awaitStatuses(PSCallStatus.Ringing, PSCallStatus.Ringing, PSCallStatus.Connected);
        // The station keeps calls keyed by the call id the events carry, so the first event's id
        // finds the live AvayaCall.
        AvayaCall call = adapter.getStation(extension).getCall(callEvents().get(0).getCallId());

        Ccm.User user = Ccm.User.newBuilder().addExtensions(extension).build();
        adapter.holdCall(call, user, null);
        adapter.retrieveCall(call, user, null);
        adapter.hangupCall(call, user, null);

        // The list is not cleared mid-test, so the full sequence, including the three events
        // checked above, must match exactly.
        awaitStatuses(PSCallStatus.Ringing, PSCallStatus.Ringing, PSCallStatus.Connected, PSCallStatus.Held, PSCallStatus.Connected, PSCallStatus.Hangup);
    }

    @Test
    void conferencedCallHangsUpWhenTheOutsidePartyLeavesLast() throws Exception {
        Ccm.Extension extension = Ccm.Extension.newBuilder().setNumber("3001").build();
        control("call +15550188 3001");
        control("answer 3001");
        awaitStatuses(PSCallStatus.Ringing, PSCallStatus.Connected);
        String callId = callEvents().get(0).getCallId();
        adapter.conferenceCall(adapter.getStation(extension).getCall(callId), extension,
            Ccm.Endpoint.newBuilder().setName("3002").setType(Ccm.Endpoint.Type.Extension).build());
        control("answer 3002");
        // Only the count is checked here: five call events mean the consult to 3002 has rung and
        // been answered.
        await(() -> callEvents().size() >= 5);
        adapter.completeConferenceCall(adapter.getStation(extension).getCall(callId), extension,
            Ccm.Extension.newBuilder().setNumber("3002").build());
        // A fixed pause lets the conference completion take effect before the parties hang up.
        Thread.sleep(300);
        control("hangup 3002");
        control("hangup +15550188");

        // await gives up silently after about five seconds, so the assertion on the next line is
        // what fails the test.
        await(() -> hangupWith("+15550188"));
        assertThat(hangupWith("+15550188")).isTrue();
    }

    @Test
    void agentStatusSetFromTheCloudReachesTheSwitch() throws Exception {
        Ccm.User user = Ccm.User.newBuilder().setUsername("4001")
            .addExtensions(Ccm.Extension.newBuilder().setNumber("3001")).build();

        // "busy" with reason "Lunch" matches the configured notready reason, whose reason code is
        // "1", so the switch reports agent 4001 on 3001 as agentNotReady/1.
        adapter.setUserStatus(user, Ccm.UserStatus.newBuilder().setStatus("busy").setReasonCode("Lunch").build());

        assertThat(control("agents")).contains("4001@3001=agentNotReady/1");
        adapter.setUserStatus(user, Ccm.UserStatus.newBuilder().setStatus("available").build());
        // Going back to "available" clears the reason code, shown as agentReady/0.
        assertThat(control("agents")).contains("4001@3001=agentReady/0");
    }

    @Test
    void stationIsMonitoredAgainAfterTheLinkReturns() throws Exception {
        // The link is dropped and restored; the three-second pause, well beyond the 200 ms
        // reconnection pause, gives the adapter time to reconnect and monitor 3001 again.
        control("drop");
        control("restore");
        Thread.sleep(3000);
        control("call +15550177 3001");
        control("hangup +15550177");

        awaitStatuses(PSCallStatus.Ringing, PSCallStatus.Hangup);
    }

    @Test
    void callStartedWithoutCallLinkageDataKeepsItsCallId() {
        // The event carries only the initiated connection's call id "42", with no call linkage
        // data.
        ConnectionID initiated = new ConnectionID();
        initiated.setCallID("42");
        ServiceInitiatedEvent event = new ServiceInitiatedEvent();
        event.setInitiatedConnection(initiated);
        assertThat(AvayaCall.createFromEvent(event, "3001").getCallID()).isEqualTo("42");
    }

    /**
     * Every control line must be accepted: any reply not starting with "OK" fails the calling test
     * at once.
     */
    private static String control(String line) throws Exception {
        String reply = AvayaSwitch.get().control(line);
        assertThat(reply).startsWith("OK");
        return reply;
    }

    /**
     * True once some Hangup call event lists the given number among its participants.
     */
    private static boolean hangupWith(String number) {
        return callEvents().stream().anyMatch(e -> e.getStatus() == PSCallStatus.Hangup
            && e.getParticipants().stream().anyMatch(p -> p.getNumber().equals(number)));
    }

    /**
     * Filters non-call events out and returns a fresh snapshot list on each call.
     */
    private static List<CallEvent<?>> callEvents() {
        return events.stream().filter(CallEvent.class::isInstance).map(e -> (CallEvent<?>) e).collect(Collectors.toList());
    }

    private static void awaitStatuses(PSCallStatus... statuses) throws InterruptedException {
        // Waiting for at least n events and then demanding exactly n means a late extra event
        // makes the test fail.
        await(() -> callEvents().size() >= statuses.length);
        assertThat(callEvents()).extracting(CallEvent::getStatus).containsExactly(statuses);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 50 times at 100 ms, about five seconds, and returns without failing
        // whether or not the condition came true.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }
}
