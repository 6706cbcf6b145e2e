/*
 * Drives the REST API end to end over HTTP. A shared static setup starts Vert.x with Dropwizard
 * metrics, a sink server that queues every posted body, a config file and config holder, the phone
 * system and a PSEventProcessor thread, and then the RestVerticle. Tests send requests through
 * send and check what followed by polling the shared events queue with awaitEvent, matching on
 * event type and data fields. Each test matches on its own extension, number, agent or call id, so
 * leftover events from earlier tests are skipped. stop tears the setup down again.
 */
package com.evbenex.tcc.api;

import static com.evbenex.tcc.TestSupport.await;
import static com.evbenex.tcc.TestSupport.awaitPort;
import static com.evbenex.tcc.TestSupport.freePort;
import static org.assertj.core.api.Assertions.assertThat;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.ha.HAState;
import com.evbenex.tcc.manager.PSEventProcessor;
import com.evbenex.tcc.metrics.MetricsStore;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;
import com.evbenex.tcc.tfcloud.utils.PhoneNumberFormatter;

import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.dropwizard.DropwizardMetricsOptions;
import io.vertx.ext.web.client.HttpResponse;
import io.vertx.ext.web.client.WebClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The REST API (RestVerticle on a free loopback port) of an ACTIVE TCC with the Demo PBX, set up
 * the way MainVerticle joins it: the config, the phone system, the event processor that posts the
 * events to the cloud's event sink (a small HTTP server here). One test a job.
 */
class RestVerticleTest {

    private static Vertx vertx;
    private static WebClient client;
    private static int port;
    private static Path config;
    private static PSEventProcessor eventProcessor;
    /**
     * Filled on the sink's Vert.x event loop and drained by awaitEvent on the test thread; the
     * blocking queue makes that handoff thread-safe and lets poll wait with a timeout.
     */
    private static final LinkedBlockingQueue<JsonObject> events = new LinkedBlockingQueue<>();

    @BeforeAll
    static void startRestApi() throws Exception {
        // Metrics are switched on for this Vert.x instance, and the metrics test expects every
        // /metrics route to answer a non-empty object.
        vertx = Vertx.vertx(new VertxOptions().setMetricsOptions(new DropwizardMetricsOptions().setEnabled(true)));
        client = WebClient.create(vertx);
        // The sink accepts any path, reads each body in full and queues it as JSON, then ends the
        // response so the poster's request completes; port 0 lets the OS choose, read back through
        // actualPort.
        int sinkPort = await(vertx.createHttpServer().requestHandler(request -> request.body().onSuccess(body -> {
            events.add(body.toJsonObject());
            request.response().end();
        })).listen(0, "127.0.0.1")).actualPort();
        // A concrete port is needed here because it is written into the config file and config
        // holder before the verticle listens.
        port = freePort();
        config = Files.createTempDirectory("tcc-rest").resolve("config.properties");
        // The admin test reads this file back after its PUT, so the "config" property must name
        // it.
        Files.writeString(config, "app.port=" + port + "\n");
        System.setProperty("config", config.toString());
        // Both secrets are "hidden" so the admin test can check that the word never shows in
        // /api/config; http.producer.url sends the processor's events to the sink above.
        MainVerticle.appConfig = new ConfigurationHolder(new JsonObject()
                .put("app.port", String.valueOf(port))
                .put("app.org.id", "rest-org")
                .put("app.test.password", "hidden")
                .put("app.test.token", "hidden")
                .put("http.producer.url", "http://127.0.0.1:" + sinkPort + "/events"));
        // The formatter is a static instance, rebuilt here against this test config.
        PhoneNumberFormatter.instance = new PhoneNumberFormatter(MainVerticle.appConfig);

        // The phone system, the processor thread and then the verticle are started in this order,
        // so the API finds a running phone system; the admin test expects it to be DEMO_PBX under
        // this config.
        PhoneSystemManager.getInstance().createAndStart();
        eventProcessor = new PSEventProcessor();
        new Thread(eventProcessor, "PSEventProcessor").start();
        // The verticle gets a no-op state callback and HAState.ACTIVE; awaitPort then blocks until
        // the API port accepts connections before any test runs.
        await(vertx.deployVerticle(new RestVerticle(state -> { }, HAState.ACTIVE)));
        awaitPort(port);
    }

    @AfterAll
    static void stop() throws Exception {
        // The temp file is deleted before its directory, because Files.delete fails on a directory
        // that still has entries.
        eventProcessor.stop();
        await(vertx.close());
        System.clearProperty("config");
        Files.delete(config);
        Files.delete(config.getParent());
    }

    @Test
    void callControlChangesTheCallAndSendsItsEvent() throws Exception {
        // Without a callId the emulation looks the call up by extension and number, and creates an
        // Inbound one if it finds none; 204 means no body.
        assertThat(send(HttpMethod.POST, "/api/emulate/call-event", new JsonObject().put("extension", "1002")
                .put("phoneNumber", "5550101").put("status", "Ringing")).statusCode()).isEqualTo(204);
        // The pbxCallId of the ringing event is the id used for every call command that follows.
        String callId = awaitEvent("callevent", event -> "5550101".equals(event.getString("phoneNumber"))
                && "Ringing".equals(event.getString("status"))).getString("pbxCallId");

        // Each command waits for its status event before the next one, so hold, retrieve and
        // hangup act on the state the previous step produced; mute and sendDtmf are checked only
        // by status code.
        assertThat(callCommand(callId, "answer", new JsonObject().put("username", "agent2"))).isEqualTo(200);
        awaitCallEvent(callId, "Connected");
        assertThat(callCommand(callId, "hold", null)).isEqualTo(200);
        awaitCallEvent(callId, "Held");
        assertThat(callCommand(callId, "retrieve", null)).isEqualTo(200);
        awaitCallEvent(callId, "Connected");
        assertThat(callCommand(callId, "mute", null)).isEqualTo(200);
        assertThat(callCommand(callId, "sendDtmf", new JsonObject().put("dtmfKey", "5"))).isEqualTo(200);
        assertThat(callCommand(callId, "hangup", null)).isEqualTo(200);
        awaitCallEvent(callId, "Hangup");

        // An id the PBX does not hold gets 404 with an "error" body.
        HttpResponse<Buffer> unknownCall = send(HttpMethod.POST, "/v1/calls/no-such-call/hold", null);
        assertThat(unknownCall.statusCode()).isEqualTo(404);
        assertThat(unknownCall.bodyAsJsonObject().getString("error")).isEqualTo("Call not found");
    }

    @Test
    void consultCallIsStartedAndJoinedIntoAConference() throws Exception {
        // Emulating Connected straight away creates the call already answered on extension 1003.
        send(HttpMethod.POST, "/api/emulate/call-event", new JsonObject().put("extension", "1003")
                .put("phoneNumber", "5550202").put("status", "Connected"));
        String callId = awaitEvent("callevent", event -> "5550202".equals(event.getString("phoneNumber"))).getString("pbxCallId");

        // The test expects conference to hold the original call and open a consult call to the
        // endpoint, which names the original in parentPbxCallId and carries the endpoint as its
        // phoneNumber.
        assertThat(callCommand(callId, "conference", new JsonObject().put("endpoint", "1001"))).isEqualTo(200);
        awaitCallEvent(callId, "Held");
        JsonObject consult = awaitEvent("callevent", event -> callId.equals(event.getString("parentPbxCallId")));
        assertThat(consult.getString("phoneNumber")).isEqualTo("1001");
        // completeConference is expected to hang up the consult and bring the original back to
        // Connected with the "conference" call tag.
        assertThat(callCommand(callId, "completeConference", null)).isEqualTo(200);
        awaitCallEvent(consult.getString("pbxCallId"), "Hangup");
        assertThat(awaitCallEvent(callId, "Connected").getString("callTag")).isEqualTo("conference");
    }

    @Test
    void originateRingsTheCalledNumberFromTheExtension() throws Exception {
        // Originate answers 200 and the ringing event shows the extension as the caller, with
        // direction Outbound.
        assertThat(send(HttpMethod.POST, "/v1/calls/originate",
                new JsonObject().put("extension", "1001").put("phoneNumber", "5550303")).statusCode()).isEqualTo(200);
        JsonObject ringing = awaitEvent("callevent", event -> "5550303".equals(event.getString("phoneNumber")));
        assertThat(ringing.getString("extension")).isEqualTo("1001");
        assertThat(ringing.getString("direction")).isEqualTo("Outbound");

        // Without a phoneNumber, originate is refused with 400.
        HttpResponse<Buffer> noNumber = send(HttpMethod.POST, "/v1/calls/originate", new JsonObject().put("extension", "1001"));
        assertThat(noNumber.statusCode()).isEqualTo(400);
    }

    @Test
    void agentLogsInAndChangesStatus() throws Exception {
        // The test expects the phone system to offer four agent statuses.
        assertThat(send(HttpMethod.GET, "/v1/agent-statuses", null).bodyAsJsonObject().getJsonArray("statuses"))
                .hasSize(4);
        // Login and status change each answer 200 and are confirmed only by their agentlogin and
        // agentstatus events at the sink.
        assertThat(send(HttpMethod.POST, "/v1/agent-statuses/login", new JsonObject().put("username", "agent3"))
                .statusCode()).isEqualTo(200);
        awaitEvent("agentlogin", event -> "agent3".equals(event.getJsonObject("user").getString("username"))
                && "success".equals(event.getString("status")));
        assertThat(send(HttpMethod.PUT, "/v1/agent-statuses/busy", new JsonObject().put("username", "agent3"))
                .statusCode()).isEqualTo(200);
        awaitEvent("agentstatus", event -> "agent3".equals(event.getJsonObject("user").getString("username"))
                && "busy".equals(event.getString("status")));

        // A username the phone system does not know gets 400 with "Agent does not exist".
        HttpResponse<Buffer> unknownAgent = send(HttpMethod.POST, "/v1/agent-statuses/login",
                new JsonObject().put("username", "nobody"));
        assertThat(unknownAgent.statusCode()).isEqualTo(400);
        assertThat(unknownAgent.bodyAsJsonObject().getString("error")).isEqualTo("Agent does not exist");
    }

    @Test
    void dataRoutesListThePhoneSystemsUsersExtensionsDevicesAndDirectory() throws Exception {
        // The counts of 3 users, 4 extensions and 4 devices are the phone system's data that this
        // test expects.
        assertThat(send(HttpMethod.GET, "/api/user", null).bodyAsJsonObject().getJsonArray("users")).hasSize(3);
        assertThat(send(HttpMethod.GET, "/api/extension", null).bodyAsJsonObject().getJsonArray("extensions")).hasSize(4);
        assertThat(send(HttpMethod.GET, "/api/device", null).bodyAsJsonObject().getJsonArray("devices")).hasSize(4);
        // The mapping pairs agent1 with "rest-org", the app.org.id set in startRestApi.
        assertThat(send(HttpMethod.GET, "/api/organization/mappings", null).bodyAsJsonObject().getJsonArray("mappings"))
                .contains(new JsonObject().put("id", "agent1").put("orgs", new JsonArray().add("rest-org")));
        JsonObject directory = send(HttpMethod.GET, "/v2/users/me/agent-directory?agentid=agent1&query=agent2", null)
                .bodyAsJsonObject();
        assertThat(directory.getJsonArray("data")).hasSize(1);
        // The test expects one entry in data for the query while counts.agent.total is 2.
        assertThat(directory.getJsonObject("counts").getJsonObject("agent").getInteger("total")).isEqualTo(2);
    }

    @Test
    void adminRoutesShowTheSetupAndSecretsRedactedConfigAndWriteAnEdit() throws Exception {
        assertThat(send(HttpMethod.GET, "/", null).bodyAsJsonObject().getString("status")).isEqualTo("ok");
        assertThat(send(HttpMethod.GET, "/api/admin/setup", null).bodyAsJsonObject().getString("phoneSystem"))
                .isEqualTo("DEMO_PBX");
        // The secret keys come back as "<REDACTED>" rather than their values.
        assertThat(send(HttpMethod.GET, "/api/admin/setup/config", null).bodyAsJsonObject().getString("app.test.password"))
                .isEqualTo("<REDACTED>");
        assertThat(send(HttpMethod.GET, "/api/config", null).bodyAsString()).doesNotContain("hidden");
        assertThat(send(HttpMethod.GET, "/api/admin/setup/newConfig", null).bodyAsJsonObject()
                .getJsonObject("properties").getString("app.org.id")).isEqualTo("rest-org");
        assertThat(send(HttpMethod.GET, "/api/admin/setup/phoneSystems", null).bodyAsString()).contains("AVAYA_AES");

        // An edit is written to the file named by the "config" property in "key = value" form; an
        // empty edit is refused with 400.
        assertThat(send(HttpMethod.PUT, "/api/admin/setup/config", new JsonObject().put("app.instanceid", "edited"))
                .statusCode()).isEqualTo(200);
        assertThat(Files.readString(config)).contains("app.instanceid = edited");
        assertThat(send(HttpMethod.PUT, "/api/admin/setup/config", new JsonObject()).statusCode()).isEqualTo(400);
        // A known phone system property is accepted, while the unknown name "x" gets 400.
        assertThat(send(HttpMethod.PUT, "/api/phonesystem/property",
                new JsonObject().put("searchForSkillsAndDnsInDirectory", "true")).statusCode()).isEqualTo(200);
        assertThat(send(HttpMethod.PUT, "/api/phonesystem/property", new JsonObject().put("x", "1")).statusCode())
                .isEqualTo(400);
        assertThat(send(HttpMethod.POST, "/api/reload", null).statusCode()).isEqualTo(200);
    }

    @Test
    void toolsAnswerWhatTheyDid() throws Exception {
        // The tool answers the ciphertext as a plain body; decrypting it with the crypto password
        // returns the input, which shows the round trip.
        HttpResponse<Buffer> encrypted = send(HttpMethod.POST, "/api/internal/tool/password",
                new JsonObject().put("password", "s3cret"));
        StandardPBEStringEncryptor decryptor = new StandardPBEStringEncryptor();
        decryptor.setPassword(EncryptionUtils.getCryptoPassword());
        assertThat(decryptor.decrypt(encrypted.bodyAsString())).isEqualTo("s3cret");
        // Without a body there is no password to encrypt, so 400.
        assertThat(send(HttpMethod.POST, "/api/internal/tool/password", null).statusCode()).isEqualTo(400);

        assertThat(send(HttpMethod.POST, "/api/internal/tool/debug", new JsonObject().put("command", "help"))
                .statusCode()).isEqualTo(200);
        assertThat(send(HttpMethod.GET, "/api/internal/queue/size", null).bodyAsJsonObject()
                .containsKey("TCC internal queue size")).isTrue();
        assertThat(send(HttpMethod.PUT, "/api/internal/tool/health", null).bodyAsJsonObject()
                .getJsonArray("Broken channels")).isNotNull();
        assertThat(send(HttpMethod.PUT, "/api/internal/reconnect", null).statusCode()).isEqualTo(200);
        assertThat(send(HttpMethod.PUT, "/api/internal/producer/reconnect", null).statusCode()).isEqualTo(200);
        // Without a "status" field the emulation cannot build the event, and the route answers
        // 400.
        assertThat(send(HttpMethod.POST, "/api/emulate/call-event", new JsonObject().put("extension", "1001"))
                .statusCode()).isEqualTo(400);
        // Any JSON command is accepted with 201; sendBuffer posts raw bytes that are not JSON,
        // which gets 400.
        assertThat(send(HttpMethod.POST, "/api/command", new JsonObject().put("command", "x")).statusCode())
                .isEqualTo(201);
        assertThat(client.post(port, "127.0.0.1", "/api/command").sendBuffer(Buffer.buffer("not json"))
                .toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS).statusCode()).isEqualTo(400);
    }

    @Test
    void metricsRoutesAnswerTheLastHeartbeatsAndTheVertxMetrics() throws Exception {
        // A heartbeat is sent first, so /api/metrics has one to list; its orgId comes from
        // app.org.id.
        MetricsStore.sendHeartbeats();
        JsonObject heartbeat = send(HttpMethod.GET, "/api/metrics", null).bodyAsJsonObject()
                .getJsonArray("heartbeats").getJsonObject(0);
        assertThat(heartbeat.getJsonObject("data").getString("orgId")).isEqualTo("rest-org");
        for (String route : new String[] {"ws", "phone-event-queue", "users", "calls", "tfcloud"}) {
            assertThat(send(HttpMethod.GET, "/metrics/" + route, null).bodyAsJsonObject()).isNotEmpty();
            // each answer is ended, so the kept-alive connection serves the next request
            assertThat(send(HttpMethod.GET, "/", null).statusCode()).isEqualTo(200);
        }
    }

    @Test
    void uiServesTheSetupPage() throws Exception {
        // The page must contain the config route it calls.
        HttpResponse<Buffer> page = send(HttpMethod.GET, "/ui/", null);
        assertThat(page.statusCode()).isEqualTo(200);
        assertThat(page.bodyAsString()).contains("/api/admin/setup/config");
    }

    /**
     * Only the status code is returned; callers that need the effect wait for the call event.
     */
    private static int callCommand(String callId, String command, JsonObject body) throws Exception {
        return send(HttpMethod.POST, "/v1/calls/" + callId + "/" + command, body).statusCode();
    }

    /**
     * A null body sends the request with no body, and any other body is sent as JSON; await blocks
     * for the response.
     */
    private static HttpResponse<Buffer> send(HttpMethod method, String path, JsonObject body) throws Exception {
        var request = client.request(method, port, "127.0.0.1", path);
        return await(body == null ? request.send() : request.sendJsonObject(body));
    }

    /**
     * Matches both the call id and the status, so earlier events of the same call are skipped.
     */
    private static JsonObject awaitCallEvent(String callId, String status) throws InterruptedException {
        return awaitEvent("callevent", event -> callId.equals(event.getString("pbxCallId")) && status.equals(event.getString("status")));
    }

    /**
     * The data of the next event of the type the sink got that matches, skipping the others.
     */
    private static JsonObject awaitEvent(String type, Predicate<JsonObject> matches) throws InterruptedException {
        // The deadline is checked only between polls, so the wait can run up to about 11 s: a poll
        // started at 9.5 s waits until 10.5 s.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Events that do not match are taken off the queue and lost, so a test must not wait
            // for an event it has already let pass.
            JsonObject event = events.poll(1, TimeUnit.SECONDS);
            if (event != null && type.equals(event.getString("type")) && matches.test(event.getJsonObject("data"))) {
                return event.getJsonObject("data");
            }
        }
        throw new AssertionError("no matching event");
    }
}
