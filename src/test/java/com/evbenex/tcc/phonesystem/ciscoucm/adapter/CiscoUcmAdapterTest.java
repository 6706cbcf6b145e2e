/*
 * Runs the Cisco UCM adapter end to end against local servers and checks both what it reports and
 * what it changes on the switch. Setup starts the AXL and presence servers, publishes the
 * configuration through the static MainVerticle.appConfig and PhoneNumberFormatter.instance, and
 * registers an event filter before initializePs so start-up events are caught. Every PSEvent lands
 * in one shared queue. Tests drive calls either through the switch control channel or through the
 * adapter's commands, then wait for matching call events. After each test every line is hung up
 * and the queue cleared, so leftovers cannot satisfy the next test's waits.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.adapter;

import static com.evbenex.tcc.TestSupport.awaitPort;
import static com.evbenex.tcc.TestSupport.endpoint;
import static com.evbenex.tcc.TestSupport.extension;
import static com.evbenex.tcc.TestSupport.freePort;
import static com.evbenex.tcc.TestSupport.next;
import static com.evbenex.tcc.TestSupport.user;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.ResourceAction;
import com.evbenex.tcc.manager.ResourceType;
import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.manager.psevents.AgentStatusEvent;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallStatus;
import com.evbenex.tcc.manager.psevents.ResourceChangeEvent;
import com.evbenex.tcc.metrics.ServerStatus;
import com.evbenex.tcc.phonesystem.ConnectionStatus;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.common.command.CommandResult;
import com.evbenex.tcc.phonesystem.tool.debug.DebugCommand;
import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.utils.PhoneNumberFormatter;

import io.vertx.core.json.JsonObject;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.telephony.Call;

import org.apache.commons.lang3.NotImplementedException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.ucm.AxlStandIn;
import stubs.ucm.PresenceStandIn;
import stubs.ucm.UcmSwitch;

/**
 * The Cisco UCM adapter as the program joins it (initializePs, postInitializePs, the *Ps wrappers), on the
 * in-process switch stand-in and the AXL and presence stand-ins started here on free loopback ports, all from
 * stubs/data/ucm/ucm.json: jdoe, asmith and bjones on lines 1001, 1002 and 1003, voicemail pilot 8000.
 * The tests share the adapter; the agent test logs jdoe in, so it runs after the call tests.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CiscoUcmAdapterTest {

    /**
     * Filled by the adapter's event filter while the test thread reads it; a LinkedBlockingQueue
     * allows both at once.
     */
    private static final BlockingQueue<PSEvent> events = new LinkedBlockingQueue<>();
    private static CiscoUcmAdapter adapter;
    /**
     * Opened only so the voicemail port setting points at a listening loopback socket; it is
     * closed in stopAdapter.
     */
    private static ServerSocket voicemailServer;

    @BeforeAll
    static void startAdapter() throws Exception {
        // Three free loopback ports: one for AXL, one for presence, and one for the callback that
        // presence events are posted back to.
        int axlPort = freePort();
        int presencePort = freePort();
        int callbackPort = freePort();
        // Port 0 lets the system pick a free port, which is read back below for the voicemail
        // setting.
        voicemailServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The AXL server's main is called on this thread. The presence server runs on its own
        // daemon thread, so it never keeps the JVM alive after the tests, and awaitPort holds
        // setup until presence accepts connections.
        AxlStandIn.main(new String[] {String.valueOf(axlPort)});
        Thread presence = new Thread(() -> {
            try {
                PresenceStandIn.main(new String[] {String.valueOf(presencePort)});
            } catch (Exception e) {
                // Wrapped because a Runnable cannot throw checked exceptions.
                throw new IllegalStateException(e);
            }
        });
        presence.setDaemon(true);
        presence.start();
        awaitPort(presencePort);

        Properties properties = new Properties();
        properties.setProperty("ciscoucm.server.host", "http://127.0.0.1:" + axlPort);
        properties.setProperty("ciscoucm.admin.username", "tccapp");
        properties.setProperty("ciscoucm.admin.password", "tccsecret");
        properties.setProperty("ciscoucm.axl.version", "12.5");
        properties.setProperty("ciscoucm.initialization.timeout", "10000");
        properties.setProperty("ciscoucm.devices.primarydevicemap.create", "true");
        properties.setProperty("ciscoucm.primarydevicemap.prefix", "SEP");
        properties.setProperty("ciscoucm.device.sync.enable", "true");
        properties.setProperty("app.users.autologin", "*");
        properties.setProperty("ciscoucm.presence.host", "http://127.0.0.1:" + presencePort);
        properties.setProperty("ciscoucm.presence.user", "tccapp");
        properties.setProperty("ciscoucm.presence.password", "tccsecret");
        // The presence endpoint URL must agree with the callback port and path set next, because
        // it is the address events come back to.
        properties.setProperty("ciscoucm.presence.endpoint", "http://127.0.0.1:" + callbackPort + "/presence");
        properties.setProperty("ciscoucm.presence.eventcallback.ws.port", String.valueOf(callbackPort));
        properties.setProperty("ciscoucm.presence.eventcallback.ws.path", "/presence");
        properties.setProperty("ciscoucm.voicemail.server.port", String.valueOf(voicemailServer.getLocalPort()));
        JsonObject config = new JsonObject();
        // The same keys are also published as the global ConfigurationHolder, and the number
        // formatter is rebuilt from it before the adapter is constructed. Code that reads the
        // global configuration then sees the same values as initializePs.
        properties.stringPropertyNames().forEach(key -> config.put(key, properties.getProperty(key)));
        MainVerticle.appConfig = new ConfigurationHolder(config);
        PhoneNumberFormatter.instance = new PhoneNumberFormatter(MainVerticle.appConfig);

        adapter = new CiscoUcmAdapter();
        // The filter goes in before initializePs, so events raised during start-up are already
        // queued for the first test.
        adapter.getEventListener().addEventFilter(events::add);
        // initializePs must succeed before postInitializePs runs. Both happen once for the whole
        // class, which is why the tests share state and need an order.
        assertThat(adapter.initializePs(properties)).isTrue();
        adapter.postInitializePs();
    }

    @AfterAll
    static void stopAdapter() throws Exception {
        adapter.shutdownPs(false);
        voicemailServer.close();
    }

    @AfterEach
    void endCalls() throws Exception {
        // A line can hold more than one call, so each is hung up repeatedly until the switch stops
        // answering OK.
        for (String number : List.of("1001", "1002", "1003")) {
            while (UcmSwitch.get().control("hangup " + number).startsWith("OK")) {
                Thread.sleep(50);
            }
        }
        // Gives the adapter time to report the hangups, so those events are cleared here rather
        // than matched by the next test.
        Thread.sleep(300);
        events.clear();
    }

    @Test
    @Order(1)
    void startUpReadsUsersExtensionsAndDevicesAndSyncsLabelledDevicesToTheCloud() throws Exception {
        assertThat(adapter.getPsUsers()).filteredOn(user -> user.getUsername().equals("jdoe"))
                .singleElement().satisfies(user -> assertThat(user.getExtensions(0).getNumber()).isEqualTo("1001"));
        assertThat(adapter.getAllExtensions()).contains("1001", "1002", "1003");

        ResourceChangeEvent sync = (ResourceChangeEvent) next(events, event -> event instanceof ResourceChangeEvent change
                && change.getResourceType() == ResourceType.EXTENSION && change.getAction() == ResourceAction.SET
                && change.getExtensionDevicesMap().keySet().stream().anyMatch(e -> e.getNumber().equals("1001")));
        // Both devices on the line carry kind labels in the same scheme ResourceChangeService
        // applies: a SEP name becomes a desk phone and a CSF name Jabber Desktop.
        assertThat(sync.getExtensionDevicesMap().values()).flatExtracting(devices -> devices)
                .extracting(Ccm.Device::getDisplayName)
                .containsExactlyInAnyOrder("Desk phone (SEP0011AA001001)", "Jabber Desktop (CSFJDOE)");
    }

    @Test
    @Order(2)
    void outsideCallEventsCarryTheCallHandleThatCommandsUse() throws Exception {
        // The switch places an outside call to 1001, and the adapter lists the agent's own
        // extension first among the participants.
        control("call 5551234 1001");
        CallEvent<Call> ringing = callEvent("1001", PSCallStatus.Ringing);
        assertThat(ringing.getParticipantsStrings()).containsExactly("1001", "5551234");
        control("answer 1001");
        callEvent("1001", PSCallStatus.Connected);

        // The handle from the ringing event is reused after answer, so one call object spans the
        // whole call. Hold goes through the adapter and unhold through the switch.
        adapter.holdPsCall(new TenfoldCall<>(ringing), user("1001"), null);
        callEvent("1001", PSCallStatus.Held);
        control("unhold 1001");
        callEvent("1001", PSCallStatus.Connected);
        control("hangup 5551234");
        // The final hangup carries the same connection id as the first ringing event.
        assertThat(callEvent("1001", PSCallStatus.Hangup).getPhoneSystemConnectionId())
                .isEqualTo(ringing.getPhoneSystemConnectionId());
    }

    @Test
    @Order(3)
    void originateAnswerHoldRetrieveAndHangup() throws Exception {
        // An adapter-originated call yields ringing events on both lines, each listing its own
        // extension first.
        adapter.originatePsCall(extension("1001"), "1002");
        CallEvent<Call> caller = callEvent("1001", PSCallStatus.Ringing);
        CallEvent<Call> called = callEvent("1002", PSCallStatus.Ringing);
        assertThat(called.getParticipantsStrings()).containsExactly("1002", "1001");

        adapter.answerPsCall(new TenfoldCall<>(called), user("1002"));
        callEvent("1002", PSCallStatus.Connected);
        adapter.holdPsCall(new TenfoldCall<>(caller), user("1001"), null);
        callEvent("1001", PSCallStatus.Held);
        adapter.retrievePsCall(new TenfoldCall<>(caller), user("1001"), null);
        callEvent("1001", PSCallStatus.Connected);
        // Hanging up the caller's side also ends the called leg, which is why 1002 reports Hangup.
        assertThat(adapter.hangupPsCall(new TenfoldCall<>(caller), user("1001"), null).getStatus())
                .isEqualTo(CommandResult.Status.SUCCESS);
        callEvent("1002", PSCallStatus.Hangup);

        Ccm.Device jabber = Ccm.Device.newBuilder().setId("d-1001c").setName("CSFJDOE").build();
        adapter.originatePsCall(extension("1001"), jabber, "5551111");
        assertThat(callEvent("1001", PSCallStatus.Ringing).getParticipantsStrings()).containsExactly("1001", "5551111");
        assertThat(control("calls")).contains("1001:88/CSFJDOE");
    }

    @Test
    @Order(4)
    void rejectingARingingCallRedirectsItToVoicemail() throws Exception {
        control("call 5552222 1003");
        CallEvent<Call> ringing = callEvent("1003", PSCallStatus.Ringing);

        // Hanging up a call that is still ringing rejects it. The switch listing afterwards pairs
        // the caller with the voicemail pilot 8000 instead of 1003.
        adapter.hangupPsCall(new TenfoldCall<>(ringing), user("1003"), null);
        callEvent("1003", PSCallStatus.Hangup);
        assertThat(control("calls")).contains("5552222:88 8000:88");
        // The redirected leg is ended here because endCalls hangs up only the three lines.
        control("hangup 5552222");
    }

    @Test
    @Order(5)
    void blindTransferRingsTheTarget() throws Exception {
        // The call is already connected, so the transfer acts on a live conversation.
        CallEvent<Call> call = answeredOutsideCall("5553333", "1001");

        // The transferring agent's leg ends and the target rings with the outside caller as
        // participant.
        adapter.executeCommand(Ccm.Command.Type.UserCallBlindTransfer, new TenfoldCall<>(call), extension("1001"),
                endpoint("1003"), extension("1003"));
        callEvent("1001", PSCallStatus.Hangup);
        assertThat(callEvent("1003", PSCallStatus.Ringing).getParticipantsStrings()).containsExactly("1003", "5553333");
    }

    @Test
    @Order(6)
    void consultThenCompleteConferenceJoinsAllThree() throws Exception {
        CallEvent<Call> parent = answeredOutsideCall("5554444", "1001");
        // After consult, 1001 is held on the first call and talking to 1002 on a second one.
        consult(parent, "1002");

        adapter.executeCommand(Ccm.Command.Type.UserCallCompleteConference, new TenfoldCall<>(parent),
                extension("1001"), endpoint("1002"), extension("1002"));
        // The merged call is tagged Conference, and the switch then shows the caller with 1001
        // plus 1002.
        CallEvent<Call> conference = callEvent("1002", PSCallStatus.Connected);
        assertThat(conference.getCallTag()).isEqualTo(CallTag.Conference);
        assertThat(conference.getParticipantsStrings()).containsExactly("1002", "5554444");
        assertThat(control("calls")).contains("5554444:88 1001:88", "1002:88");
    }

    @Test
    @Order(7)
    void consultThenCompleteTransferHandsTheCallerOver() throws Exception {
        CallEvent<Call> parent = answeredOutsideCall("5555555", "1003");
        consult(parent, "1001");

        // Completing the transfer drops 1003 and connects 1001 straight to the caller.
        adapter.executeCommand(Ccm.Command.Type.UserCallCompleteTransfer, new TenfoldCall<>(parent),
                extension("1003"), endpoint("1001"), extension("1001"));
        callEvent("1003", PSCallStatus.Hangup);
        assertThat(callEvent("1001", PSCallStatus.Connected).getParticipantsStrings()).containsExactly("1001", "5555555");
    }

    @Test
    @Order(8)
    void blindTransferAfterAConferenceShrankToTwoHangsUpOnlyTheTransferringParty() throws Exception {
        // Builds an internal call and grows it to a conference with 1003. Then 1003 leaves, so
        // only two parties remain on what was a conference.
        adapter.originatePsCall(extension("1001"), "1002");
        CallEvent<Call> parent = callEvent("1001", PSCallStatus.Ringing);
        CallEvent<Call> called = callEvent("1002", PSCallStatus.Ringing);
        adapter.answerPsCall(new TenfoldCall<>(called), user("1002"));
        callEvent("1002", PSCallStatus.Connected);
        consult(parent, "1003");
        adapter.executeCommand(Ccm.Command.Type.UserCallCompleteConference, new TenfoldCall<>(parent),
                extension("1001"), endpoint("1003"), extension("1003"));
        callEvent("1003", PSCallStatus.Connected);
        control("hangup 1003");
        callEvent("1003", PSCallStatus.Hangup);

        // Blind transfer from 1002: only 1002 may hang up, so the first Hangup event must be for
        // 1002. Then 1003 rings with 1001 as the other party.
        adapter.executeCommand(Ccm.Command.Type.UserCallBlindTransfer, new TenfoldCall<>(called), extension("1002"),
                endpoint("1003"), extension("1003"));
        assertThat(((CallEvent<?>) next(events, event -> event instanceof CallEvent<?> callEvent
                && callEvent.getStatus() == PSCallStatus.Hangup)).getExtension().getNumber()).isEqualTo("1002");
        assertThat(callEvent("1003", PSCallStatus.Ringing).getParticipantsStrings()).containsExactly("1003", "1001");
        assertThat(control("calls")).contains("1001:88/SEP0011AA001001:98 1003:83");
    }

    @Test
    @Order(9)
    void muteUnmuteAndDtmfOnlyLogAndCancelIsNotImplemented() throws Exception {
        TenfoldCall<Call> call = new TenfoldCall<>(answeredOutsideCall("5556666", "1001"));

        // Mute and DTMF both report SUCCESS, and the switch listing below still shows the caller
        // and 1001 connected as before.
        assertThat(adapter.executeCommand(Ccm.Command.Type.CmdMute, call, extension("1001"), null, null).getStatus())
                .isEqualTo(CommandResult.Status.SUCCESS);
        assertThat(adapter.sendDTMFPs(call, user("1001"), "5").getStatus()).isEqualTo(CommandResult.Status.SUCCESS);
        // Cancelling a conference throws rather than returning a failure result.
        assertThatThrownBy(() -> adapter.executeCommand(Ccm.Command.Type.UserCallCancelConference, call,
                extension("1001"), endpoint("1002"), extension("1002"))).isInstanceOf(NotImplementedException.class);
        assertThat(control("calls")).contains("5556666:88 1001:88/SEP0011AA001001:98");
    }

    @Test
    @Order(10)
    void agentLogsInThroughPresenceGetsItsStatusPushedBackAndLogsOut() throws Exception {
        // Only the id and username are filled in.
        Ccm.User jdoe = Ccm.User.newBuilder().setId("u-jdoe").setUsername("jdoe").build();

        // Login goes through the presence server and returns the string success, then an
        // agentlogin action event follows.
        assertThat(adapter.loginPsUser(jdoe, false)).isEqualTo("success");
        assertThat(((AgentActionEvent) next(events, event -> event instanceof AgentActionEvent)).getAction()).isEqualTo("agentlogin");

        // The status set through the adapter comes back as an AgentStatusEvent with the same
        // status and reason. The reason list then includes DND next to Available.
        adapter.setPsUserStatus(jdoe, Ccm.UserStatus.newBuilder().setStatus("busy").setReasonCode("DND").build());
        AgentStatusEvent status = (AgentStatusEvent) next(events, event -> event instanceof AgentStatusEvent);
        assertThat(status.getStatus()).isEqualTo("busy");
        assertThat(status.getReason()).isEqualTo("DND");
        assertThat(adapter.getAllStatuses()).extracting(Ccm.UserStatus::getReasonCode).contains("Available", "DND");

        // Logout reports the agentlogout action with status success.
        adapter.logoutPsUser(jdoe);
        AgentActionEvent logout = (AgentActionEvent) next(events, event -> event instanceof AgentActionEvent);
        assertThat(logout.getAction()).isEqualTo("agentlogout");
        assertThat(logout.getStatus()).isEqualTo("success");
    }

    @Test
    @Order(11)
    void reconcileDebugAgentDirectoryAndStatusDetails() throws Exception {
        // The extensions argument is a JSON array string naming the lines to reconcile.
        Ccm.Command reconcile = Ccm.Command.newBuilder().setCommand(Ccm.Command.Type.CmdReconcileDevices)
                .setUser(Ccm.User.newBuilder().setUsername("jdoe").setEmail("jdoe@example.com"))
                .putCommandArgument("extensions", "[\"1001\"]").build();
        // Reconciling 1001 returns SUCCESS and queues a ResourceChangeEvent listing both devices
        // on that line.
        assertThat(adapter.getPsReconcileDevices(reconcile).getStatus()).isEqualTo(CommandResult.Status.SUCCESS);
        ResourceChangeEvent devices = (ResourceChangeEvent) next(events, event -> event instanceof ResourceChangeEvent);
        assertThat(devices.getExtensionDevicesMap().values()).flatExtracting(list -> list).extracting(Ccm.Device::getName)
                .containsExactlyInAnyOrder("SEP0011AA001001", "CSFJDOE");

        // The axlstatus debug command returns null here, and an empty request yields no agent
        // directories.
        assertThat(adapter.executeDebugCommandPs(new DebugCommand("axlstatus", List.of()))).isNull();
        assertThat(adapter.getPsAgentDirectories(List.of()).getAgentDirectoriesList()).isEmpty();
        // gatherPhoneSystemDetails refreshes the status read next, which must show two servers,
        // both CONNECTED.
        adapter.gatherPhoneSystemDetails();
        assertThat(adapter.getPhoneSystemStatus().getServerStatuses()).extracting(ServerStatus::getStatus)
                .containsOnly(ConnectionStatus.CONNECTED).hasSize(2);
    }

    /**
     * Places an outside call on the switch, answers it there, and returns the Connected event
     * whose handle later commands use.
     */
    private static CallEvent<Call> answeredOutsideCall(String from, String to) throws Exception {
        control("call " + from + " " + to);
        callEvent(to, PSCallStatus.Ringing);
        control("answer " + to);
        return callEvent(to, PSCallStatus.Connected);
    }

    /**
     * Starts a consult from the parent call's agent to the target. The agent's leg is held, the
     * target rings on a new call whose parent id points at the parent, and the target answers it.
     */
    private static void consult(CallEvent<Call> parent, String target) throws Exception {
        String agent = parent.getExtension().getNumber();
        adapter.executeCommand(Ccm.Command.Type.UserCallConference, new TenfoldCall<>(parent), extension(agent),
                endpoint(target), extension(target));
        callEvent(agent, PSCallStatus.Held);
        CallEvent<Call> ringing = callEvent(target, PSCallStatus.Ringing);
        assertThat(ringing.getParentPhoneSystemConnectionId()).isEqualTo(parent.getPhoneSystemConnectionId());
        adapter.answerPsCall(new TenfoldCall<>(ringing), user(target));
        callEvent(target, PSCallStatus.Connected);
    }

    /**
     * Matches CallEvent of any type, then casts to the Call type that TenfoldCall and the adapter
     * commands take.
     */
    @SuppressWarnings("unchecked")
    private static CallEvent<Call> callEvent(String extension, PSCallStatus status) throws InterruptedException {
        // Both extension and status must match, so events for other lines or earlier states are
        // not taken.
        return (CallEvent<Call>) next(events, event -> event instanceof CallEvent<?> callEvent
                && callEvent.getExtension().getNumber().equals(extension) && callEvent.getStatus() == status);
    }

    /**
     * Sends a line to the switch control channel and fails the test unless the reply starts with
     * OK. The reply is returned so call listings can be inspected.
     */
    private static String control(String line) {
        String reply = UcmSwitch.get().control(line);
        assertThat(reply).startsWith("OK");
        return reply;
    }
}
