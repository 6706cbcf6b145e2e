/*
 * Runs a full MainVerticle deployment through a switch from standby to active. A local server
 * answers every request with an ACTIVE ha-state and acts as the peer. A second server collects
 * callHome messages arriving over its WebSocket, and a temporary config file points the app at
 * both. The test checks that the app reports HOT_STANDBY and sends the promote command. It then
 * waits for a callHome that names the org, checks the static HA state, and polls /api/user until
 * the redeployed REST API serves the phone system's users.
 */
package com.evbenex.tcc.ha;

import static com.evbenex.tcc.TestSupport.await;
import static com.evbenex.tcc.TestSupport.freePort;
import static org.assertj.core.api.Assertions.assertThat;

import com.evbenex.tcc.MainVerticle;

import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.client.HttpResponse;
import io.vertx.ext.web.client.WebClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Starts TCC as the secondary of a pair whose primary (a small HTTP server) is ACTIVE: it stands by
 * without calling home; promoted through /api/internal/command it becomes ACTIVE, calls home and
 * serves its phone system on the REST API.
 */
class StandbyPromoteTest {

    @Test
    void secondaryStandsByThenPromotedServesItsPhoneSystemAndCallsHome() throws Exception {
        Vertx vertx = Vertx.vertx();
        // The Vert.x event loop fills this queue while the test thread drains it, hence a blocking
        // queue. Only messages whose JSON type is callHome are kept, so other channel traffic
        // never satisfies the poll below.
        LinkedBlockingQueue<String> callHomes = new LinkedBlockingQueue<>();
        HttpServer cloud = vertx.createHttpServer()
                .webSocketHandler(ws -> ws.textMessageHandler(text -> {
                    if ("callHome".equals(new JsonObject(text).getString("type"))) {
                        callHomes.add(text);
                    }
                }))
                .requestHandler(request -> request.response().end());
        // Plain HTTP requests to this server get an empty response, so the events producer URL in
        // the config below also lands here.
        int cloudPort = listenOnPortEndingIn8080(cloud);
        int primaryPort = freePort();
        // Peer server: every path answers with ha-state ACTIVE, so whatever the app polls, it sees
        // an active primary.
        await(vertx.createHttpServer().requestHandler(request -> request.response()
                .end(new JsonObject().put("ha-state", "ACTIVE").encode())).listen(primaryPort, "127.0.0.1"));
        int appPort = freePort();

        // The secondary-host keys point at the peer server, the state retrieval interval is 1, and
        // both the ccm channel and the events producer go to the cloud server.
        Path config = Files.createTempDirectory("tcc-secondary").resolve("config.properties");
        Files.writeString(config, String.join("\n",
                "app.port=" + appPort, "app.org.id=test-org", "app.instanceid=test-tcc",
                "app.ha.state=hot_standby", "app.ha.secondary.host.ip=127.0.0.1",
                "app.ha.secondary.host.rest.api.port=" + primaryPort, "app.ha.state.retrieval.interval=1",
                "ccm.url=127.0.0.1:" + cloudPort, "http.producer.url=http://127.0.0.1:" + cloudPort + "/events"));
        // Set before the deploy so the verticle can find the file; the property is not cleared
        // afterwards in this test.
        System.setProperty("config", config.toString());
        String deploymentId = await(vertx.deployVerticle(new MainVerticle()));

        WebClient client = WebClient.create(vertx);
        // Right after deployment the app must still be standing by; get retries in case the REST
        // API is not listening yet.
        assertThat(get(client, appPort, "/api/ha/state").bodyAsJsonObject().getString("ha-state"))
                .isEqualTo("HOT_STANDBY");
        assertThat(await(client.get(appPort, "127.0.0.1", "/api/internal/command")
                .addQueryParam("command", "promote").send()).statusCode()).isEqualTo(200);

        // Waits up to 30 seconds. poll returns null on timeout, which fails the contains check,
        // and the org id from the config must appear in the message.
        assertThat(callHomes.poll(30, TimeUnit.SECONDS)).contains("test-org");
        assertThat(MainVerticle.getHaState()).isEqualTo(HAState.ACTIVE);
        HttpResponse<Buffer> users = get(client, appPort, "/api/user");
        // The REST API may answer with another status while it is redeployed after promotion, so
        // this retries up to 50 times, 100 ms apart (about 5 seconds).
        for (int i = 0; i < 50 && users.statusCode() != 200; i++) {
            Thread.sleep(100);
            users = get(client, appPort, "/api/user");
        }
        assertThat(users.statusCode()).isEqualTo(200);
        assertThat(users.bodyAsString()).contains("agent1");

        await(vertx.undeploy(deploymentId));
        vertx.close();
    }

    /** Retries while the REST API is being redeployed. */
    private static HttpResponse<Buffer> get(WebClient client, int port, String path) throws Exception {
        // Loops until a send succeeds. The failure at i == 50, the 51st attempt, is rethrown,
        // which gives about 5 seconds of retries.
        for (int i = 0; ; i++) {
            try {
                return await(client.get(port, "127.0.0.1", path).send());
            } catch (Exception notListening) {
                if (i == 50) {
                    throw notListening;
                }
                Thread.sleep(100);
            }
        }
    }

    /** The channel speaks plain ws:// only to a port ending in 8080. */
    private static int listenOnPortEndingIn8080(HttpServer server) throws Exception {
        // Tries 28080, 38080, 48080 and 58080; the next step, 68080, is past the port range, so
        // there are at most four attempts.
        for (int port = 28080; port < 65536; port += 10000) {
            try {
                return await(server.listen(port, "127.0.0.1")).actualPort();
            } catch (Exception portTaken) {
                // try the next one
            }
        }
        throw new IllegalStateException("no free port ending in 8080");
    }
}
