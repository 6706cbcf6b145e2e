/*
 * Runs MainVerticle end to end against a small cloud peer on loopback, where one Vert.x server
 * takes both the WebSocket channel and the HTTP event posts and puts every message into one queue.
 * The test writes a settings file, points the "config" system property at it and deploys. It then
 * reads the queue in order with next: first callHome, then the call event caused by the emulate
 * route, then the ack to a command pushed down the saved socket. Undeploy and close end it.
 */
package com.evbenex.tcc;

import static com.evbenex.tcc.TestSupport.freePort;
import static org.assertj.core.api.Assertions.assertThat;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.ServerWebSocket;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.client.WebClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Starts TCC with a Demo PBX settings file against a small cloud peer on loopback: it calls home,
 * answers on its REST port, posts an emulated call as a call event and acks a cloud command.
 */
class MainVerticleStartTest {

    @Test
    void startsCallsHomeServesEventsAndCommandsAndStops() throws Exception {
        Vertx vertx = Vertx.vertx();
        LinkedBlockingQueue<JsonObject> fromTcc = new LinkedBlockingQueue<>();
        // A one-element array lets the handler lambda store the socket. It is read only after
        // callHome has arrived, and by then the handler has already set it.
        ServerWebSocket[] socket = new ServerWebSocket[1];
        HttpServer cloud = vertx.createHttpServer()
                .webSocketHandler(ws -> {
                    socket[0] = ws;
                    ws.textMessageHandler(text -> {
                        JsonObject message = new JsonObject(text);
                        fromTcc.add(message);
                        // Only callHome gets a reply, a response with success true; acks and any
                        // other messages are only recorded.
                        if ("callHome".equals(message.getString("type"))) {
                            ws.writeTextMessage(new JsonObject().put("type", "response")
                                    .put("message", new JsonObject().put("success", true)).encode());
                        }
                    });
                })
                .requestHandler(request -> request.body().onSuccess(body -> {
                    // HTTP posts are wrapped in the same type/message shape as socket messages so
                    // that next can filter both by type. The sink's own event type stays inside
                    // "message".
                    fromTcc.add(new JsonObject().put("type", "event").put("message", body.toJsonObject()));
                    request.response().end();
                }));
        // The cloud must listen on a port ending in 8080, which listenOnPortEndingIn8080 searches
        // for.
        int cloudPort = listenOnPortEndingIn8080(cloud);
        int appPort = freePort();

        Path dir = Files.createTempDirectory("tcc-start");
        Path config = dir.resolve("config.properties");
        Files.writeString(config, String.join("\n",
                "app.port=" + appPort, "app.org.id=test-org", "app.instanceid=test-tcc",
                "ccm.url=127.0.0.1:" + cloudPort, "http.producer.url=http://127.0.0.1:" + cloudPort + "/events"));
        // Set before deploying, so the settings file is named when the verticle starts.
        System.setProperty("config", config.toString());

        // Blocks up to 60 s for the deploy to finish; a failed start surfaces here as an
        // exception.
        String deploymentId = vertx.deployVerticle(new MainVerticle())
                .toCompletionStage().toCompletableFuture().get(60, TimeUnit.SECONDS);

        // Anything queued before callHome is dropped by next.
        JsonObject callHome = next(fromTcc, "callHome");
        assertThat(callHome.getJsonObject("message").getString("organizationId")).isEqualTo("test-org");

        WebClient client = WebClient.create(vertx);
        assertThat(send(client, HttpMethod.GET, appPort, "/", null)).isEqualTo(200);
        assertThat(send(client, HttpMethod.POST, appPort, "/api/emulate/call-event",
                new JsonObject().put("extension", "1001").put("phoneNumber", "5551234").put("status", "Ringing")))
                .isEqualTo(204);
        // Returns the inner event object, so data and orgIds are read from it and not from the
        // wrapper.
        JsonObject callEvent = next(fromTcc, "event", "callevent");
        assertThat(callEvent.getJsonObject("data").getString("extension")).isEqualTo("1001");
        assertThat(callEvent.getJsonArray("orgIds").getList()).containsExactly("test-org");

        // Pushes command c1 (CmdGetAgents) down the socket. The reply is expected as an ack whose
        // first user is agent1.
        socket[0].writeTextMessage(new JsonObject().put("type", "command").put("message",
                new JsonObject().put("id", "c1").put("command", "CmdGetAgents")).encode());
        JsonObject ack = next(fromTcc, "ack").getJsonObject("message");
        assertThat(ack.getBoolean("success")).isTrue();
        assertThat(ack.getJsonArray("users").getJsonObject(0).getString("username")).isEqualTo("agent1");

        vertx.undeploy(deploymentId).toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
        vertx.close();
    }

    private static JsonObject next(LinkedBlockingQueue<JsonObject> queue, String type) throws InterruptedException {
        return next(queue, type, null);
    }

    /** The next message of the type (and, for events, of the event type), skipping the others. */
    private static JsonObject next(LinkedBlockingQueue<JsonObject> queue, String type, String eventType)
            throws InterruptedException {
        // 30 s deadline with 1 s polls, so the deadline is checked at least once a second.
        // Messages that don't match are discarded, so a later call can't see them again.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            JsonObject message = queue.poll(1, TimeUnit.SECONDS);
            if (message != null && type.equals(message.getString("type"))) {
                if (eventType == null) {
                    return message;
                }
                // For events, the inner message is returned and its "type" is compared with
                // eventType.
                JsonObject event = message.getJsonObject("message");
                if (eventType.equals(event.getString("type"))) {
                    return event;
                }
            }
        }
        throw new AssertionError("no " + type + " " + (eventType == null ? "" : eventType));
    }

    private static int send(WebClient client, HttpMethod method, int port, String path, JsonObject body)
            throws Exception {
        // A null body sends a request without a body; otherwise the JSON is sent as the body.
        var request = client.request(method, port, "127.0.0.1", path);
        var response = body == null ? request.send() : request.sendJsonObject(body);
        return response.toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS).statusCode();
    }

    /** The channel speaks plain ws:// only to a port ending in 8080. */
    private static int listenOnPortEndingIn8080(HttpServer server) throws Exception {
        // Tries 18080, 28080, 38080, 48080 and 58080; the next step, 68080, is past 65535 and ends
        // the loop. Any bind failure or 10 s timeout moves on to the next port.
        for (int port = 18080; port < 65536; port += 10000) {
            try {
                return server.listen(port, "127.0.0.1").toCompletionStage().toCompletableFuture()
                        .get(10, TimeUnit.SECONDS).actualPort();
            } catch (Exception portTaken) {
                // try the next one
            }
        }
        throw new IllegalStateException("no free port ending in 8080");
    }
}
