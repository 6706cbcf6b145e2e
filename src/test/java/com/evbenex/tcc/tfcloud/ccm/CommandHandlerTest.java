/*
 * Runs each cloud command through CommandHandler and checks two things: the ack it returns, and
 * the events that arrive later at a local HTTP sink. Setup runs once for the whole class. It
 * starts the sink, points the global MainVerticle.appConfig at it, starts the phone system and
 * runs a PSEventProcessor on its own thread. That thread turns phone system events into posts to
 * the sink. Tests share the static `received` queue, which is cleared before each test. Tests that
 * change appConfig or system properties restore them in `finally`, because later tests read the
 * same global state.
 */
package com.evbenex.tcc.tfcloud.ccm;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;
import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.manager.PSEventProcessor;
import com.evbenex.tcc.metrics.StateTracker;
import com.evbenex.tcc.metrics.TccEvent;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;
import com.evbenex.tcc.setup.ConfigMonitor;
import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.utils.PhoneNumberFormatter;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import stubs.docker.DockerEngineStandIn;

/**
 * Each cloud command through CommandHandler as CcmWsChannel joins it: the handler bound to the
 * configured phone system (the Demo PBX, no phone system keys), the acks captured, the call events
 * taken by the PSEventProcessor and posted to an event sink of this test.
 */
class CommandHandlerTest {

    // what the sink got: method, path, body
    private static final LinkedBlockingQueue<Object[]> received = new LinkedBlockingQueue<>();
    /**
     * Lives for the whole class; it receives both the event posts to /events and the log upload
     * PUTs.
     */
    private static HttpServer sink;
    private static PSEventProcessor processor;
    private static String sinkUrl;

    /**
     * Instance field, so JUnit's default per-method lifecycle gives every test a fresh, empty
     * list.
     */
    private final List<Ccm.CcmResponse> acks = new ArrayList<>();
    private CommandHandler handler;

    /**
     * Order matters: appConfig and the formatter must exist before the phone system starts, and
     * the processor starts last.
     */
    @BeforeAll
    static void startProgramParts() throws Exception {
        // Port 0 lets the OS pick a free port, and backlog 0 takes the system default; the real
        // port is read back below.
        sink = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so any method and path the program uses ends up in
        // `received`.
        sink.createContext("/", exchange -> {
            // getPath() drops the query string, which is why the upload test expects
            // "/bucket/logs.zip" without its "?signature=s".
            received.add(new Object[]{exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestBody().readAllBytes()});
            // A length of -1 sends the 200 with no body, so the program's client gets an
            // immediate, empty success.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        sink.start();
        sinkUrl = "http://127.0.0.1:" + sink.getAddress().getPort();
        // http.producer.url points at the sink, so every event the processor publishes arrives
        // here as a POST to /events.
        MainVerticle.appConfig = new ConfigurationHolder(new JsonObject().put("app.org.id", "demo-org")
                .put("app.instanceid", "test-tcc").put("http.producer.url", sinkUrl + "/events"));
        PhoneNumberFormatter.instance = new PhoneNumberFormatter(MainVerticle.appConfig);
        // Draining the queue after start discards anything queued during startup, so the processor
        // only sees events caused by the tests.
        PhoneSystemManager.getInstance().createAndStart();
        while (PhoneSystemManager.getInstance().getQueueSize() > 0) {
            PhoneSystemManager.getInstance().getFromQueue();
        }
        processor = new PSEventProcessor();
        // The processor consumes on its own thread, so call events reach the sink asynchronously
        // and tests must wait for them rather than check right after a command.
        new Thread(processor, "PSEventProcessor").start();
    }

    @AfterAll
    static void stopProgramParts() {
        // Stops the processor before the sink, so it does not keep posting to a closed server; 0
        // means the sink stops without a grace delay.
        processor.stop();
        sink.stop(0);
    }

    @BeforeEach
    void setUp() {
        // Overriding sendResponse captures each ack in `acks` instead of sending it over a
        // channel, so the handler's other logic runs unchanged.
        handler = new CommandHandler() {
            @Override
            public void sendResponse(Ccm.CcmResponse response) {
                acks.add(response);
            }
        };
        // Clearing drops events left over from earlier tests, such as an earlier "1001 Ringing",
        // which could otherwise match this test's waits.
        received.clear();
    }

    /**
     * Every command gets id "1", and exactly one synchronous ack is required. Commands that ack
     * nothing (log upload, instance id alert) call handler.handle directly instead of using this
     * helper.
     */
    private Ccm.CcmResponse send(Ccm.Command.Builder command) throws Exception {
        acks.clear();
        handler.handle(command.setId("1").build());
        assertThat(acks).hasSize(1);
        return acks.get(0);
    }

    private static Ccm.Command.Builder command(Ccm.Command.Type type) {
        return Ccm.Command.newBuilder().setCommand(type);
    }

    /**
     * Call-control commands carry user agent1 plus the call id and the extension (dn) it is on.
     */
    private static Ccm.Command.Builder onCall(Ccm.Command.Type type, String callId, String dn) {
        return command(type).setUser(Ccm.User.newBuilder().setUsername("agent1"))
                .setCall(Ccm.Call.newBuilder().setId(callId).setDn(dn));
    }

    /**
     * Requests that fail the predicate are consumed and dropped, not put back. The 10 s limit
     * covers the whole wait, not each poll: if three events arrive in 4 s and none match, the next
     * poll waits at most the remaining 6 s. A timed-out poll returns null and ends in the
     * AssertionError.
     */
    private static Object[] awaitReceived(Predicate<Object[]> predicate) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        Object[] request;
        while ((request = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (predicate.test(request)) {
                return request;
            }
        }
        throw new AssertionError("nothing matching reached the sink");
    }

    /**
     * The next call event at the sink on the extension; its data.
     */
    private static JsonObject awaitCallEvent(String extension, String status) throws InterruptedException {
        // Matches only posts whose JSON type is "callevent" and whose data has the given extension
        // and status, for example extension "1001" with status "Held".
        Object[] request = awaitReceived(r -> {
            JsonObject event = new JsonObject(new String((byte[]) r[2]));
            return "callevent".equals(event.getString("type"))
                    && extension.equals(event.getJsonObject("data").getString("extension"))
                    && status.equals(event.getJsonObject("data").getString("status"));
        });
        return new JsonObject(new String((byte[]) request[2])).getJsonObject("data");
    }

    /**
     * Dials 5551234 from 1001, takes the new call's pbxCallId from the Ringing event, answers it
     * and waits for Connected. This leaves one live call on 1001 for the caller to control.
     */
    private String initiateAnsweredCall() throws Exception {
        assertThat(send(command(Ccm.Command.Type.UserCallInitiate)
                .setCall(Ccm.Call.newBuilder().setDn("1001").setOtherDn("5551234"))).getSuccess()).isTrue();
        String callId = awaitCallEvent("1001", "Ringing").getString("pbxCallId");
        assertThat(send(onCall(Ccm.Command.Type.UserCallAnswer, callId, "1001")).getSuccess()).isTrue();
        awaitCallEvent("1001", "Connected");
        return callId;
    }

    @Test
    void agentLogsInSetsStatusAndLogsOut() throws Exception {
        Ccm.User agent1 = Ccm.User.newBuilder().setUsername("agent1").build();
        assertThat(send(command(Ccm.Command.Type.UserLogin).setUser(agent1)
                .addQueryParams(Ccm.QueryParam.newBuilder().setKey("forceLogin").setValue("true"))).getSuccess()).isTrue();
        assertThat(StateTracker.getLoggedInAgents("")).contains("agent1");

        assertThat(send(command(Ccm.Command.Type.UserSetStatus)
                .setUser(agent1.toBuilder().setStatus(Ccm.UserStatus.newBuilder().setStatus("busy")))).getSuccess()).isTrue();
        // CmdGetAgents lists every agent, so the check narrows to agent1 and expects exactly one
        // status, "busy".
        assertThat(send(command(Ccm.Command.Type.CmdGetAgents)).getUsersList())
                .filteredOn(user -> user.getUsername().equals("agent1"))
                .extracting(user -> user.getStatus().getStatus()).containsExactly("busy");

        assertThat(send(command(Ccm.Command.Type.UserLogout).setUser(agent1)).getSuccess()).isTrue();
        assertThat(StateTracker.getLoggedInAgents("")).doesNotContain("agent1");
    }

    @Test
    void queriesAnswerWhatTheDemoPbxHolds() throws Exception {
        // The expected counts are what the Demo PBX holds: 4 extensions, 3 agents in the directory
        // and no queues.
        assertThat(send(command(Ccm.Command.Type.CmdGetExtensions)).getExtensionsList()).hasSize(4);
        assertThat(send(command(Ccm.Command.Type.CmdGetStatuses)).getStatusesList())
                .extracting(Ccm.UserStatus::getStatus).contains("available", "busy", "offline", "wrapup");
        assertThat(send(command(Ccm.Command.Type.CmdGetAgentDirectory)).getCountsMap().get("agent").getTotal()).isEqualTo(3);
        Ccm.CcmResponse queues = send(command(Ccm.Command.Type.CmdGetQueues));
        assertThat(queues.getSuccess()).isTrue();
        assertThat(queues.getQueuesList()).isEmpty();
        assertThat(send(command(Ccm.Command.Type.GetCapabilities)).getSuccess()).isTrue();
        // GetCapabilities acks and also publishes a "capabilities" event, which must reach the
        // sink.
        awaitReceived(r -> new String((byte[]) r[2]).contains("\"type\":\"capabilities\""));

        // Not supported by the Demo PBX: a failure carrying the reason
        Ccm.CcmResponse update = send(command(Ccm.Command.Type.UserUpdateProperties)
                .setUser(Ccm.User.newBuilder().setUsername("agent1")).putCommandArgument("k", "v"));
        assertThat(update.getSuccess()).isFalse();
        assertThat(update.getError()).isEqualTo("Command not supported");
        // Unsupported commands fail with the fixed text "Command not supported". This differs from
        // the empty error text returned for an unknown call further down.
        assertThat(send(command(Ccm.Command.Type.CmdReconcileDevices)).getError()).isEqualTo("Command not supported");
    }

    @Test
    void initiatedCallIsControlledByItsPbxCallId() throws Exception {
        String callId = initiateAnsweredCall();

        // Each control step waits for its event before the next command, so the call is in the
        // expected state when the next command arrives.
        assertThat(send(onCall(Ccm.Command.Type.UserCallHold, callId, "1001")).getSuccess()).isTrue();
        assertThat(awaitCallEvent("1001", "Held").getString("pbxCallId")).isEqualTo(callId);
        assertThat(send(onCall(Ccm.Command.Type.UserCallRetrieve, callId, "1001")).getSuccess()).isTrue();
        awaitCallEvent("1001", "Connected");
        // setCall replaces the call built by onCall, adding DTMF key "5" to the same id and dn.
        assertThat(send(onCall(Ccm.Command.Type.UserCallSendDtmf, callId, "1001")
                .setCall(Ccm.Call.newBuilder().setId(callId).setDn("1001").setDtmfKey("5"))).getSuccess()).isTrue();
        // Mute and unmute are checked only through their acks; no event is awaited for them.
        assertThat(send(onCall(Ccm.Command.Type.CmdMute, callId, "1001")).getSuccess()).isTrue();
        assertThat(send(onCall(Ccm.Command.Type.CmdUnmute, callId, "1001")).getSuccess()).isTrue();
        assertThat(send(onCall(Ccm.Command.Type.UserCallHangup, callId, "1001")).getSuccess()).isTrue();
        assertThat(awaitCallEvent("1001", "Hangup").getString("pbxCallId")).isEqualTo(callId);

        // The call is gone: an unknown call id gets a failure without error text
        Ccm.CcmResponse unknown = send(onCall(Ccm.Command.Type.UserCallHold, callId, "1001"));
        assertThat(unknown.getSuccess()).isFalse();
        assertThat(unknown.getError()).isEmpty();
    }

    @Test
    void consultCallIsCompletedOrCancelledAsConference() throws Exception {
        String callId = initiateAnsweredCall();
        Ccm.Endpoint agent2 = Ccm.Endpoint.newBuilder().setName("1002").build();

        // Conference to 1002 starts a consult leg. Its Ringing event on 1001 carries the original
        // call as parentPbxCallId.
        assertThat(send(onCall(Ccm.Command.Type.UserCallConference, callId, "1001").setEndpoint(agent2)).getSuccess()).isTrue();
        assertThat(awaitCallEvent("1001", "Ringing").getString("parentPbxCallId")).isEqualTo(callId);
        assertThat(send(onCall(Ccm.Command.Type.UserCallCompleteConference, callId, "1001").setEndpoint(agent2)).getSuccess()).isTrue();
        // Completing the conference leaves 1001 Connected on the original pbxCallId.
        assertThat(awaitCallEvent("1001", "Connected").getString("pbxCallId")).isEqualTo(callId);

        assertThat(send(onCall(Ccm.Command.Type.UserCallConference, callId, "1001").setEndpoint(agent2)).getSuccess()).isTrue();
        awaitCallEvent("1001", "Ringing");
        // A second consult is cancelled instead of completed, which also returns 1001 to Connected
        // on the original call.
        assertThat(send(onCall(Ccm.Command.Type.UserCallCancelConference, callId, "1001").setEndpoint(agent2)).getSuccess()).isTrue();
        assertThat(awaitCallEvent("1001", "Connected").getString("pbxCallId")).isEqualTo(callId);
        assertThat(send(onCall(Ccm.Command.Type.UserCallHangup, callId, "1001")).getSuccess()).isTrue();
    }

    @Test
    void consultCallIsSwappedAndTransferred() throws Exception {
        String callId = initiateAnsweredCall();
        Ccm.Endpoint agent2 = Ccm.Endpoint.newBuilder().setName("1002").build();
        assertThat(send(onCall(Ccm.Command.Type.UserCallConference, callId, "1001").setEndpoint(agent2)).getSuccess()).isTrue();
        // The consult leg gets its own pbxCallId, read from the Ringing event, and it is answered
        // before the swap.
        String consultId = awaitCallEvent("1001", "Ringing").getString("pbxCallId");
        assertThat(send(onCall(Ccm.Command.Type.UserCallAnswer, consultId, "1001")).getSuccess()).isTrue();

        // Swap takes both call ids as command arguments (call1 = consult, call2 = original), not
        // as the Call field. Afterwards the consult leg is the one reported Held.
        assertThat(send(command(Ccm.Command.Type.UserCallSwap)
                .putCommandArgument("call1", consultId).putCommandArgument("call2", callId)).getSuccess()).isTrue();
        assertThat(awaitCallEvent("1001", "Held").getString("pbxCallId")).isEqualTo(consultId);
        assertThat(send(onCall(Ccm.Command.Type.UserCallCompleteTransfer, callId, "1001").setEndpoint(agent2)).getSuccess()).isTrue();
        // Completing the transfer gives 1002 a Connected call with a new pbxCallId, and that id is
        // used for the next step.
        String transferredId = awaitCallEvent("1002", "Connected").getString("pbxCallId");

        assertThat(send(onCall(Ccm.Command.Type.UserCallBlindTransfer, transferredId, "1002")
                .setEndpoint(Ccm.Endpoint.newBuilder().setName("1003"))).getSuccess()).isTrue();
        // Blind transfer from 1002 to 1003 keeps the outside number 5551234 as phoneNumber on the
        // Ringing event at 1003.
        assertThat(awaitCallEvent("1003", "Ringing").getString("phoneNumber")).isEqualTo("5551234");
    }

    @Test
    void tccConfigIsReadAndSetAndTheChangeApplied(@TempDir Path folder) throws Exception {
        // The temp file has a comment line and two keys. The "config" system property makes
        // ConfigMonitor read and watch this file, and the previous value is restored in `finally`.
        Path config = folder.resolve("config.properties");
        Files.writeString(config, "# demo\napp.org.id=demo-org\napp.port=8080\n");
        String configProperty = System.getProperty("config");
        System.setProperty("config", config.toString());
        try {
            new ConfigMonitor().monitor();
            // Properties come back typed: app.port is read as an int, 8080.
            Map<String, Ccm.TypedValue> properties = send(command(Ccm.Command.Type.CmdGetTCCConfig)).getTccInfo().getPropertiesMap();
            assertThat(properties.get("app.port").getIntValue()).isEqualTo(8080);

            assertThat(send(command(Ccm.Command.Type.CmdSetTCCConfig).setTccinfo(Ccm.TccInfo.newBuilder()
                    .putProperties("app.port", Ccm.TypedValue.newBuilder().setType(Ccm.TypedValue.Type.INT).setIntValue(9999).build())
                    .putProperties("phonesystem.default.countrycode", Ccm.TypedValue.newBuilder().setStringValue("us").build())))
                    .getSuccess()).isTrue();
            // The file keeps its comment and still has app.port=8080, so the 9999 was not written.
            // The new country code key was added in "key = value" form.
            assertThat(Files.readString(config)).startsWith("# demo").contains("app.port=8080").contains("phonesystem.default.countrycode = us");

            // The change reaches appConfig asynchronously through the monitor, so the test polls
            // every 100 ms for up to 10 s.
            long end = System.currentTimeMillis() + 10000;
            while (MainVerticle.appConfig.getString("phonesystem.default.countrycode") == null && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertThat(MainVerticle.appConfig.getString("phonesystem.default.countrycode")).isEqualTo("us");
        } finally {
            // Removing the key keeps "us" from leaking into later tests that build formatters from
            // appConfig.
            MainVerticle.appConfig.removeString("phonesystem.default.countrycode");
            if (configProperty == null) {
                System.clearProperty("config");
            } else {
                System.setProperty("config", configProperty);
            }
        }
    }

    @Test
    void logsAreZippedAndPutToTheSignedUrl(@TempDir Path folder) throws Exception {
        // Builds logs/tcc.log next to an empty logback.xml; the upload is expected to be a zip of
        // that logs folder.
        Files.createDirectories(folder.resolve("logs"));
        Files.writeString(folder.resolve("logs/tcc.log"), "a log line\n");
        Files.writeString(folder.resolve("logback.xml"), "<configuration/>");
        // Logging is initialized before the property is changed, so the empty logback.xml does not
        // become the test run's logging configuration.
        LoggerFactory.getILoggerFactory();
        String logbackProperty = System.getProperty("logback.configurationFile");
        System.setProperty("logback.configurationFile", folder.resolve("logback.xml").toString());
        try {
            // The signed URL points at the sink, so the upload arrives there as a PUT. The
            // fileName parameter names the zip.
            handler.handle(command(Ccm.Command.Type.CmdUploadLogs)
                    .addQueryParams(Ccm.QueryParam.newBuilder().setKey("signedUrl").setValue(sinkUrl + "/bucket/logs.zip?signature=s"))
                    .addQueryParams(Ccm.QueryParam.newBuilder().setKey("fileName").setValue("logs.zip")).build());
            // Event POSTs that arrive meanwhile are discarded; only the PUT is wanted.
            Object[] upload = awaitReceived(r -> r[0].equals("PUT"));

            assertThat(upload[1]).isEqualTo("/bucket/logs.zip");
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream((byte[]) upload[2]))) {
                assertThat(zip.getNextEntry().getName()).isEqualTo("tcc.log");
                assertThat(new String(zip.readAllBytes())).isEqualTo("a log line\n");
            }
            // The upload sends no ack through sendResponse; its result is the PUT itself.
            assertThat(acks).isEmpty();
        } finally {
            if (logbackProperty == null) {
                System.clearProperty("logback.configurationFile");
            } else {
                System.setProperty("logback.configurationFile", logbackProperty);
            }
        }
    }

    @Test
    void upgradeAndRollbackMoveTheRunTagOnTheDockerEngine() throws Exception {
        Vertx vertx = Vertx.vertx();
        try {
            io.vertx.core.http.HttpServer engine = DockerEngineStandIn.listen(vertx, 0, List.of("tcc:1.0", "tcc:2.0"))
                    .toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
            String dockerHost = "http://127.0.0.1:" + engine.actualPort();
            MainVerticle.appConfig.addPropertyWithValue("app.docker.host", dockerHost);

            assertThat(send(upgradeCommand("2.0", "UPGRADE")).getSuccess()).isTrue();
            // An upgrade moves the tcc:current tag onto the requested version, and rollback moves
            // it back.
            assertThat(tagsOfCurrent(dockerHost)).contains("tcc:2.0");
            assertThat(send(upgradeCommand("1.0", "ROLLBACK")).getSuccess()).isTrue();
            assertThat(tagsOfCurrent(dockerHost)).contains("tcc:1.0");

            assertThat(send(upgradeCommand("9.9", "UPGRADE")).getError()).isEqualTo("Image upgrade operation aborted. Unknown image version");
            // Command matching is case-sensitive: "upgrade" in lower case is rejected as an
            // unknown command.
            assertThat(send(upgradeCommand("2.0", "upgrade")).getError()).isEqualTo("Image upgrade operation aborted. Unknown command");
            // With the engine closed, the updater cannot initialize, which yields the third error
            // text.
            engine.close().toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
            assertThat(send(upgradeCommand("2.0", "UPGRADE")).getError())
                    .isEqualTo("Image upgrade operation failed. Couldn't initialize DockerImageUpdater");
        } finally {
            MainVerticle.appConfig.removeString("app.docker.host");
            vertx.close();
        }
    }

    private static Ccm.Command.Builder upgradeCommand(String version, String command) {
        return command(Ccm.Command.Type.UpgradeTcc)
                .addQueryParams(Ccm.QueryParam.newBuilder().setKey("imageVersion").setValue(version))
                .addQueryParams(Ccm.QueryParam.newBuilder().setKey("command").setValue(command));
    }

    /**
     * Reads the image behind tcc:current from the engine. It returns the encoded RepoTags JSON
     * array, so callers' contains checks match a tag inside that text.
     */
    private static String tagsOfCurrent(String dockerHost) throws Exception {
        java.net.http.HttpResponse<String> response = java.net.http.HttpClient.newHttpClient().send(
                java.net.http.HttpRequest.newBuilder(java.net.URI.create(dockerHost + "/images/tcc:current/json")).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
        return new JsonObject(response.body()).getJsonArray("RepoTags").encode();
    }

    @Test
    void instanceIdAlertWithoutShutdownIsRecordedAsWarning() throws Exception {
        // The alert carries a message and requestShutdown "TRUE". It gets no ack, and its outcome
        // is read from StateTracker's last event: name tcc.instanceid.alert, type WARNING.
        handler.handle(command(Ccm.Command.Type.InstanceIdAlert)
                .putCommandArgument("message", "instance id in use twice").putCommandArgument("requestShutdown", "TRUE").build());

        assertThat(acks).isEmpty();
        assertThat(StateTracker.getEvents()).last().satisfies(event -> {
            assertThat(event.getName()).isEqualTo("tcc.instanceid.alert");
            assertThat(event.getType()).isEqualTo(TccEvent.Type.WARNING);
        });
    }
}
