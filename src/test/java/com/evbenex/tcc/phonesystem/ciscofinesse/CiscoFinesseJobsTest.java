/*
 * Tests the UCCX adapter over HTTP against two FinesseStandIn servers and receives its
 * notifications over XMPP from a prosody process. Setup takes three free ports, starts the XMPP
 * server and waits for its port, then loads one JSON data file into both hosts, each joined to
 * XMPP and serving HTTP. The adapter gets both hosts in one comma-separated setting, is
 * initialized, and feeds every event it raises into a shared list. Tests pick events out of that
 * list with next, which removes only the match. After every test there is a short pause and the
 * list is cleared; logins and calls carry over between tests, so their order matters.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

import static com.evbenex.tcc.TestSupport.awaitPort;
import static com.evbenex.tcc.TestSupport.endpoint;
import static com.evbenex.tcc.TestSupport.extension;
import static com.evbenex.tcc.TestSupport.freePort;
import static com.evbenex.tcc.TestSupport.user;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.TccException;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.manager.psevents.AgentStatusEvent;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallStatus;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.CiscoUccxAdapter;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCall;
import com.evbenex.tcc.phonesystem.common.command.CommandResult;
import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.utils.PhoneNumberFormatter;

import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.finesse.FinesseStandIn;

/**
 * The Finesse (UCCX) adapter as the program joins it (initializePs, postInitializePs, the *Ps wrappers) on two
 * stand-in Finesse servers (stubs.finesse.FinesseStandIn, stubs/data/finesse/finesse.json) and a real prosody for
 * the XMPP notifications, started here by stubs/xmpp/start.sh on free loopback ports. Agents jsmith (1001,
 * autologin) and mjones (1002); the tests share the adapter and run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CiscoFinesseJobsTest {

    /**
     * XMPP and adapter threads append here while next reads by index and removes the matched
     * event.
     */
    private static final List<PSEvent> events = new CopyOnWriteArrayList<>();
    /**
     * Index 0 is the first host in the server setting, index 1 the second; standIn addresses them
     * by that index.
     */
    private static final List<FinesseStandIn> standIns = new ArrayList<>();
    private static Process prosody;
    private static File xmppData;
    private static CiscoUccxAdapter adapter;

    @BeforeAll
    static void startServersAndAdapter() throws Exception {
        int xmppPort = freePort();
        int firstHost = freePort();
        int secondHost = freePort();
        xmppData = Files.createTempDirectory("finesse-xmpp").toFile();
        // prosody must be installed (Debian package "prosody"): without it start.sh fails and so does this test.
        prosody = new ProcessBuilder("stubs/xmpp/start.sh", String.valueOf(xmppPort), "127.0.0.1", xmppData.getPath())
                .redirectErrorStream(true).redirectOutput(new File(xmppData, "start.out")).start();
        // Blocks until prosody listens, since the FinesseStandIn servers connect to it next.
        awaitPort(xmppPort);
        // Both hosts load the same data but each keeps its own state, which the failover test
        // relies on.
        JsonObject data = new JsonObject(Files.readString(Paths.get("stubs/data/finesse/finesse.json")));
        for (int port : new int[] {firstHost, secondHost}) {
            FinesseStandIn standIn = new FinesseStandIn(data, "UCCX", "127.0.0.1", port);
            standIn.connectXmpp(xmppPort);
            standIn.startHttp();
            standIns.add(standIn);
        }

        Properties properties = new Properties();
        properties.setProperty("app.org.id", "finesse-org");
        properties.setProperty("app.port", "8115");
        properties.setProperty("ccm.url", "127.0.0.1:38080");
        properties.setProperty("http.producer.url", "http://127.0.0.1:38080/events");
        // Numbers 1000 to 1009 count as internal, so 1001, 1002 and 1009 are extensions while
        // 5559876 is an outside number.
        properties.setProperty("phonesystem.internal.phone.identifier", "^100\\d$");
        properties.setProperty("ciscofinesse.server.host", "http://127.0.0.1:" + firstHost + ",http://127.0.0.1:" + secondHost);
        properties.setProperty("ciscofinesse.admin.username", "finadmin");
        properties.setProperty("ciscofinesse.admin.password", "adminsecret");
        properties.setProperty("ciscofinesse.server.xmppport", String.valueOf(xmppPort));
        properties.setProperty("ciscofinesse.security.ssl.enabled", "false");
        properties.setProperty("ciscofinesse.authhandler.waittime.interval", "200");
        properties.setProperty("ciscofinesse.authhandler.waittime.max", "600");
        properties.setProperty("ciscofinesse.allowed.agents.skill.ids", "");
        properties.setProperty("app.users.autologin", "1001.Finesse");
        properties.setProperty("cisco.extension.1001.username", "jsmith");
        properties.setProperty("cisco.extension.1001.password", "secret1");
        properties.setProperty("cisco.extension.1001.userid", "jsmith");
        JsonObject config = new JsonObject();
        // The config holder is built from the same properties the adapter receives, so both
        // sources agree.
        properties.stringPropertyNames().forEach(key -> config.put(key, properties.getProperty(key)));
        MainVerticle.appConfig = new ConfigurationHolder(config);
        // The formatter is a global instance and must be set before the adapter formats any
        // number.
        PhoneNumberFormatter.instance = new PhoneNumberFormatter(MainVerticle.appConfig);

        adapter = new CiscoUccxAdapter();
        // Every event that passes through the listener's filters is appended to the shared list.
        adapter.getEventListener().addEventFilter(events::add);
        assertThat(adapter.initializePs(properties)).isTrue();
        // postInitializePs follows a successful initializePs, matching the program's start-up
        // order.
        adapter.postInitializePs();
    }

    @AfterAll
    static void stopAll() throws Exception {
        // start.sh ends in exec prosody, so the process started is prosody itself.
        prosody.destroy();
        if (adapter != null) {
            adapter.shutdownPs(false);
        }
        // Waiting for prosody to exit comes before deleting the directory holding its data and
        // start.out.
        prosody.waitFor();
        FileUtils.deleteDirectory(xmppData);
    }

    @AfterEach
    void settle() throws Exception {
        // The pause lets late events from this test arrive, and clearing then keeps them from
        // matching the next test's waits.
        Thread.sleep(300);
        events.clear();
    }

    @Test
    @Order(1)
    void startUpIdentifiesUccxAndReadsUsersAndReasonCodesAndLogsInTheAutologinAgent() throws Exception {
        assertThat(adapter.getEnvironmentVersion()).isEqualTo("UCCX_12.5");
        // The three agents must appear in exactly this order.
        assertThat(adapter.getPsUsers()).extracting(Ccm.User::getUsername).containsExactly("jsmith", "mjones", "pbrown");
        assertThat(adapter.getAllStatuses()).extracting(status -> status.getStatus() + "/" + status.getReasonCode())
                .contains("Busy/Lunch", "Offline/End of shift", "WrapUp/Sale closed", "Available/");
        // The first host's user listing shows jsmith after the autologin at start-up.
        assertThat(standIn(0, "users")).contains("jsmith");
    }

    @Test
    @Order(2)
    void loginSetStatusWithReasonAndOutsideStateChangesComeBackOverXmpp() throws Exception {
        Ccm.User mjones = loginMjones();
        // Sets mjones to Busy with reason "Break"; the adapter's status event must then report
        // Busy/Break.
        adapter.setPsUserStatus(mjones, Ccm.UserStatus.newBuilder().setStatus("Busy").setReasonCode("Break").build());
        agentStatus("mjones", "Busy/Break");

        standIn(0, "state mjones READY");
        // A change made on the Finesse side comes back with no reason, which the string
        // concatenation turns into "null".
        agentStatus("mjones", "Available/null");
    }

    @Test
    @Order(3)
    void logoutFromNotReadySendsTheLogoutAction() throws Exception {
        // No password is set; the logout is sent for the agent already logged in by the previous
        // test.
        Ccm.User mjones = Ccm.User.newBuilder().setId("mjones").setUsername("mjones").addExtensions(extension("1002")).build();
        adapter.setPsUserStatus(mjones, Ccm.UserStatus.newBuilder().setStatus("Busy").setReasonCode("Lunch").build());
        agentStatus("mjones", "Busy/Lunch");

        assertThat(adapter.logoutPsUser(mjones)).isTrue();
        next(event -> event instanceof AgentActionEvent action && action.getAction().equals("agentlogout"));
        // The host's listing must now show mjones in the LOGOUT state.
        assertThat(standIn(0, "users")).contains("mjones", "LOGOUT");
    }

    /**
     * It shares Order 3 with the logout test, so the annotations leave the order of these two
     * unset.
     */
    @Test
    @Order(3)
    void loginThatFinesseRefusesOnTheAgentsNodeFails() {
        // Finesse accepts the request but reports the device it does not know on the agent's node.
        Ccm.User pbrown = Ccm.User.newBuilder().setId("pbrown").setUsername("pbrown").setPassword("secret3")
                .addExtensions(extension("1009")).build();
        // The failure surfaces as a TccException thrown from loginPsUser rather than as a returned
        // value.
        assertThatThrownBy(() -> adapter.loginPsUser(pbrown, false)).isInstanceOf(TccException.class);
    }

    @Test
    @Order(4)
    void originateHoldRetrieveDtmfAndHangupThroughTheDialogApi() throws Exception {
        adapter.originatePsCall(extension("1001"), "5559876");
        CallEvent<FinesseCall> ringing = callEvent("1001", PSCallStatus.Ringing);
        // A call placed by the adapter from 1001 is reported as Outbound on 1001's leg.
        assertThat(ringing.getDirection()).isEqualTo(CallEvent.PSCallDirection.Outbound);
        // The far end answers, addressed by its number.
        standIn(0, "answer 5559876");
        // The program's CallManager keeps the call's latest status; here the Connected event stands for it.
        TenfoldCall<FinesseCall> call = new TenfoldCall<>(callEvent("1001", PSCallStatus.Connected));
        adapter.holdPsCall(call, user("1001"), null);
        callEvent("1001", PSCallStatus.Held);
        adapter.retrievePsCall(call, user("1001"), null);
        callEvent("1001", PSCallStatus.Connected);
        // DTMF has no event to wait for, so only the command result is checked.
        assertThat(adapter.sendDTMFPs(call, user("1001"), "5").getStatus()).isEqualTo(CommandResult.Status.SUCCESS);
        assertThat(adapter.hangupPsCall(call, user("1001"), Ccm.Endpoint.getDefaultInstance()).getStatus()).isEqualTo(CommandResult.Status.SUCCESS);
        // Ringing and Hangup carry the same connection id, so the whole call is tracked as one.
        assertThat(callEvent("1001", PSCallStatus.Hangup).getPhoneSystemConnectionId())
                .isEqualTo(ringing.getPhoneSystemConnectionId());
    }

    @Test
    @Order(5)
    void originatedCallHungUpBeforeTheFarEndAnswersEndsTheCall() throws Exception {
        adapter.originatePsCall(extension("1001"), "5559991");
        CallEvent<FinesseCall> ringing = callEvent("1001", PSCallStatus.Ringing);
        // The Ringing event is wrapped as the call, since no Connected event ever comes.
        adapter.hangupPsCall(new TenfoldCall<>(ringing), user("1001"), Ccm.Endpoint.getDefaultInstance());
        assertThat(callEvent("1001", PSCallStatus.Hangup).getPhoneSystemConnectionId())
                .isEqualTo(ringing.getPhoneSystemConnectionId());
    }

    @Test
    @Order(6)
    void offeredCallIsAnsweredAndBlindTransferredToAnAgent() throws Exception {
        // mjones was logged out by an Order 3 test and must log in again to receive the transfer.
        loginMjones();
        CallEvent<FinesseCall> call = answeredOutsideCall("5551111", "1001");

        // The arguments are the command type, the call, the acting extension, the target endpoint
        // and the target extension.
        adapter.executeCommand(Ccm.Command.Type.UserCallBlindTransfer, new TenfoldCall<>(call), extension("1001"),
                endpoint("1002"), extension("1002"));
        // 1001's leg ends first; 1002 then rings with the caller's number carried over.
        callEvent("1001", PSCallStatus.Hangup);
        CallEvent<FinesseCall> transferred = callEvent("1002", PSCallStatus.Ringing);
        assertThat(transferred.getOriginatingPhoneNumber()).isEqualTo("5551111");
        adapter.answerPsCall(new TenfoldCall<>(transferred), user("1002"));
        callEvent("1002", PSCallStatus.Connected);
        // The caller leaves from outside, which ends 1002's leg.
        standIn(0, "hangup 5551111");
        callEvent("1002", PSCallStatus.Hangup);
    }

    @Test
    @Order(7)
    void consultThenConferenceJoinsAllThreeAndTheHangupsEndIt() throws Exception {
        CallEvent<FinesseCall> parent = answeredOutsideCall("5552222", "1001");
        consult(parent);

        adapter.executeCommand(Ccm.Command.Type.UserCallCompleteConference, new TenfoldCall<>(parent),
                extension("1001"), endpoint("1002"), extension("1002"));
        // Waits for 1002's Connected event that carries the caller's number; 1002's earlier
        // Connected event from the consult was already consumed inside consult.
        @SuppressWarnings("unchecked")
        CallEvent<FinesseCall> conference = (CallEvent<FinesseCall>) next(event -> event instanceof CallEvent<?> joined
                && joined.getExtension().getNumber().equals("1002") && joined.getStatus() == PSCallStatus.Connected
                && joined.getOriginatingPhoneNumber().equals("5552222"));
        // The caller leaves, which ends 1002's leg of the call with the caller, while 1001 stays
        // connected.
        standIn(0, "hangup 5552222");
        callEvent("1002", PSCallStatus.Hangup);
        // The two agents left talk on; when one hangs up, the other's call ends too.
        callEvent("1001", PSCallStatus.Connected);
        // Calling settle directly drops events raised so far, so the final Hangup wait sees only
        // what follows 1002's hangup.
        settle();
        adapter.hangupPsCall(new TenfoldCall<>(conference), user("1002"), Ccm.Endpoint.getDefaultInstance());
        callEvent("1001", PSCallStatus.Hangup);
    }

    @Test
    @Order(8)
    void consultThenWarmTransferHandsTheCallerOver() throws Exception {
        CallEvent<FinesseCall> parent = answeredOutsideCall("5553333", "1001");
        consult(parent);

        // Completing the transfer ends 1001's leg and leaves 1002 connected to 5553333.
        adapter.executeCommand(Ccm.Command.Type.UserCallCompleteTransfer, new TenfoldCall<>(parent),
                extension("1001"), endpoint("1002"), extension("1002"));
        callEvent("1001", PSCallStatus.Hangup);
        next(event -> event instanceof CallEvent<?> transferred && transferred.getExtension().getNumber().equals("1002")
                && transferred.getStatus() == PSCallStatus.Connected && transferred.getOriginatingPhoneNumber().equals("5553333"));
        standIn(0, "hangup 5553333");
        callEvent("1002", PSCallStatus.Hangup);
    }

    @Test
    @Order(9)
    void callerHangingUpWhileTheAgentsPhoneRingsEndsTheCall() throws Exception {
        // An outside call to 1001 is abandoned before anyone answers.
        standIn(0, "call 5554444 1001");
        CallEvent<FinesseCall> ringing = callEvent("1001", PSCallStatus.Ringing);
        standIn(0, "hangup 5554444");
        assertThat(callEvent("1001", PSCallStatus.Hangup).getPhoneSystemConnectionId())
                .isEqualTo(ringing.getPhoneSystemConnectionId());
    }

    @Test
    @Order(10)
    void agentDirectoryListsPhoneBooksAndFindsContacts() {
        // The name "agent-directory" lists the phone books, while "agent" with a query searches
        // for contacts by name.
        assertThat(adapter.getPsAgentDirectories(List.of(param("name", "agent-directory"))).getAgentDirectoriesList())
                .extracting(Ccm.AgentDirectoryEntry::getLabel).containsExactly("Partners", "Branches");
        assertThat(adapter.getPsAgentDirectories(List.of(param("name", "agent"), param("query", "Dunn")))
                .getAgentDirectoriesList()).extracting(Ccm.AgentDirectoryEntry::getLabel).containsExactly("Carl Dunn (5550102)");
    }

    @Test
    @Order(11)
    void failoverMovesToTheSecondHostWhenTheFirstStopsAnswering() throws Exception {
        // With the first host not answering, failover is triggered directly.
        standIn(0, "down");
        adapter.onFinesseFailover();
        // The second host keeps its own agents, none of them logged in.
        assertThat(adapter.getPsUsers()).extracting(user -> user.getStatus().getStatus()).containsOnly("LOGOUT");
        // Brings the first host back once the check is done.
        standIn(0, "up");
    }

    /**
     * Places an outside call, answers it through the adapter and returns the callee's Connected
     * event.
     */
    private static CallEvent<FinesseCall> answeredOutsideCall(String from, String to) throws Exception {
        standIn(0, "call " + from + " " + to);
        CallEvent<FinesseCall> ringing = callEvent(to, PSCallStatus.Ringing);
        adapter.answerPsCall(new TenfoldCall<>(ringing), user(to));
        return callEvent(to, PSCallStatus.Connected);
    }

    /** 1001 consults 1002, who answers. */
    private static void consult(CallEvent<FinesseCall> parent) throws Exception {
        // UserCallConference starts a consult: the parent call goes on hold on 1001, and 1002
        // rings with 1001 as its caller.
        adapter.executeCommand(Ccm.Command.Type.UserCallConference, new TenfoldCall<>(parent), extension("1001"),
                endpoint("1002"), extension("1002"));
        callEvent("1001", PSCallStatus.Held);
        CallEvent<FinesseCall> ringing = callEvent("1002", PSCallStatus.Ringing);
        assertThat(ringing.getOriginatingPhoneNumber()).isEqualTo("1001");
        adapter.answerPsCall(new TenfoldCall<>(ringing), user("1002"));
        callEvent("1002", PSCallStatus.Connected);
    }

    /**
     * Logs mjones in on 1002, waits for the agentlogin action, then clears the list so later waits
     * start fresh.
     */
    private static Ccm.User loginMjones() throws Exception {
        Ccm.User mjones = Ccm.User.newBuilder().setId("mjones").setUsername("mjones").setPassword("secret2")
                .addExtensions(extension("1002")).build();
        assertThat(adapter.loginPsUser(mjones, false)).isEqualTo("success");
        next(event -> event instanceof AgentActionEvent action && action.getAction().equals("agentlogin"));
        // The agent's state updates that the login brings over XMPP may still come after loginPsUser returns.
        Thread.sleep(1500);
        events.clear();
        return mjones;
    }

    /** Waits for the agent's status event with the given "status/reason". */
    private static void agentStatus(String username, String statusAndReason) throws InterruptedException {
        // The reason may be null, which the concatenation renders as "null", for example
        // "Available/null".
        next(event -> event instanceof AgentStatusEvent status && status.getUser().getUsername().equals(username)
                && (status.getStatus() + "/" + status.getReason()).equals(statusAndReason));
    }

    @SuppressWarnings("unchecked")
    private static CallEvent<FinesseCall> callEvent(String extension, PSCallStatus status) throws InterruptedException {
        return (CallEvent<FinesseCall>) next(event -> event instanceof CallEvent<?> callEvent
                && callEvent.getExtension().getNumber().equals(extension) && callEvent.getStatus() == status);
    }

    /** The first wanted event; the others stay for later calls, since the agents' nodes publish in any order. */
    private static PSEvent next(Predicate<PSEvent> wanted) throws InterruptedException {
        // Each call has a 10-second budget; seen walks the list from the start, and AssertionError
        // is thrown when time runs out.
        long deadline = System.currentTimeMillis() + 10_000;
        int seen = 0;
        while (System.currentTimeMillis() < deadline) {
            PSEvent event = seen < events.size() ? events.get(seen++) : null;
            if (event != null && wanted.test(event)) {
                // Only the match is removed at seen - 1, so earlier events that did not match stay
                // in place for later waits.
                events.remove(seen - 1);
                return event;
            }
            // It sleeps only when every event has been examined, so a backlog is scanned without
            // pauses.
            if (event == null) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("expected event did not come");
    }

    /** A happening outside (a line of the stand-in's stdin), told to the first or second Finesse host. */
    private static String standIn(int host, String line) throws Exception {
        // The line is split on single spaces, so "call 5554444 1001" becomes the three arguments
        // call, 5554444 and 1001, and no argument may contain a space.
        return standIns.get(host).command(line.split(" "));
    }

    private static Ccm.QueryParam param(String key, String value) {
        return Ccm.QueryParam.newBuilder().setKey(key).setValue(value).build();
    }
}
