/*
 * Each test gets fresh ports and a config for a peer on loopback with short HA timers (200 ms
 * health check period and timeout, 500 ms max open period). setUp also calls
 * MainVerticle.start(HOT_STANDBY) directly and clears stored snapshots and demo calls. node is a
 * HighAvailabilityNode that only records each state it is told to take, so tests check transitions
 * by polling nodeStates. The peer is either a loopback server from startPeer or nothing bound to
 * peerPort, which stands for a peer that is down. haManager registers an HAManager and node with
 * HACommandHandler for the command route.
 */
package com.evbenex.tcc.ha;

import static com.evbenex.tcc.TestSupport.await;
import static com.evbenex.tcc.TestSupport.awaitPort;
import static com.evbenex.tcc.TestSupport.freePort;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.api.RestVerticle;
import com.evbenex.tcc.api.SnapshotDeserializer;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.ha.command.HACommandHandler;
import com.evbenex.tcc.ha.command.HACommandType;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallDirection;
import com.evbenex.tcc.manager.snapshot.SnapshotType;
import com.evbenex.tcc.phonesystem.demopbx.DemoCall;
import com.evbenex.tcc.phonesystem.demopbx.DemoCallManager;
import com.evbenex.tcc.phonesystem.stateDb.WebClientSingleton;

import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.client.HttpResponse;
import io.vertx.ext.web.client.WebClient;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The HA jobs between this node's REST API (RestVerticle on a free loopback port) and its peer: a
 * small HTTP server standing for the other TCC, or no one at all when the peer is down.
 */
class HaPairTest {

    private Vertx vertx;
    private WebClient client;
    private int port;
    private int peerPort;
    private final LinkedBlockingQueue<HAState> nodeStates = new LinkedBlockingQueue<>();
    /**
     * HighAvailabilityNode takes a single HAState here, so a method reference to the queue's add
     * is enough.
     */
    private final HighAvailabilityNode node = nodeStates::add;
    /**
     * A copy-on-write list, because the peer's handler adds from a Vert.x thread while the test
     * thread reads.
     */
    private final List<String> peerRequests = new CopyOnWriteArrayList<>();

    @BeforeEach
    void setUp() throws Exception {
        port = freePort();
        // peerPort stays unbound unless startPeer runs, so connections to it are refused.
        peerPort = freePort();
        // configure reads port and peerPort, so it must run after both are picked.
        configure("hot_standby");
        WebClientSingleton.getInstance();
        vertx = Vertx.vertx();
        client = WebClient.create(vertx);
        new MainVerticle().start(HAState.HOT_STANDBY);
        SnapshotHolder.getInstance().clearData();
        DemoCallManager.INSTANCE.setCalls(new HashMap<>());
    }

    @AfterEach
    void tearDown() throws Exception {
        await(vertx.close());
    }

    @Test
    void healthCheckAndStateRoutesAnswerAndSetTheState() throws Exception {
        // A real MainVerticle is the node here, so a posted state really changes what
        // /api/ha/state reports.
        startRestApi(new MainVerticle());

        HttpResponse<Buffer> health = await(client.get(port, "127.0.0.1", "/api/internal/ha/healthcheck").send());
        assertThat(health.statusCode()).isEqualTo(200);
        assertThat(health.bodyAsJsonObject().getJsonArray("checks").getJsonObject(0)
                .getJsonObject("data").getString("ha-state")).isEqualTo("HOT_STANDBY");

        // cold_standby is accepted with 204. not_available is refused with 400 and leaves the
        // state as it was.
        assertThat(postState("cold_standby")).isEqualTo(204);
        assertThat(getState(port)).isEqualTo("COLD_STANDBY");
        assertThat(postState("not_available")).isEqualTo(400);
        assertThat(getState(port)).isEqualTo("COLD_STANDBY");
    }

    @Test
    void snapshotsOfTheActiveNodeReachTheStandbyWithTheLiveCall() throws Exception {
        startRestApi(node);
        DemoCall call = DemoCallManager.INSTANCE.createCall("1001", "+15550001", PSCallDirection.Inbound);
        // The data client targets this node's own port, so the snapshots go to its own sync routes
        // and fill SnapshotHolder.
        HADataClient dataClient = new HADataClient(client, new TccInstance("secondary", port, "127.0.0.1"));
        dataClient.restartStorage();

        await(dataClient.sendingData());

        assertThat(SnapshotHolder.getInstance().isStoreDataFull()).isTrue();
        DemoCallManager.INSTANCE.setCalls(new HashMap<>());
        // With the calls cleared, applying the PHONE_SYSTEM snapshot must bring the call back.
        SnapshotHolder.getInstance().setSnapshot(SnapshotType.PHONE_SYSTEM);
        assertThat(DemoCallManager.INSTANCE.findCall(call.getId())).isNotNull();
    }

    @Test
    void standbyPromotesItselfWithTheSyncedCallWhenThePeerStopsAnswering() throws Exception {
        startRestApi(node);
        DemoCall call = DemoCallManager.INSTANCE.createCall("1002", "+15550002", PSCallDirection.Inbound);
        // The holder gets the PHONE_SYSTEM snapshot directly and then the live calls are cleared.
        // With nothing on peerPort, the health checker is expected to promote to ACTIVE within 20
        // s and restore the call.
        SnapshotHolder.getInstance().setData(SnapshotType.PHONE_SYSTEM,
                SnapshotDeserializer.extractData(SnapshotType.PHONE_SYSTEM.getSnapshot()));
        DemoCallManager.INSTANCE.setCalls(new HashMap<>());

        await(vertx.deployVerticle(new HealthCheckerVerticle(node)));

        assertThat(nodeStates.poll(20, TimeUnit.SECONDS)).isEqualTo(HAState.ACTIVE);
        assertThat(DemoCallManager.INSTANCE.findCall(call.getId())).isNotNull();
    }

    @Test
    void activePrimaryMovesToStandbyWhenThePeerIsActiveToo() throws Exception {
        configure("active");
        startRestApi(node);
        startPeer("ACTIVE");
        // Both nodes report ACTIVE. handleTCCStates asks the peer for its state, answers true, and
        // this configured-active node is told to go HOT_STANDBY.
        HAManager haManager = haManager(HAState.ACTIVE);

        assertThat(await(haManager.handleTCCStates())).isTrue();

        assertThat(nodeStates.poll(10, TimeUnit.SECONDS)).isEqualTo(HAState.HOT_STANDBY);
        assertThat(peerRequests).contains("GET /api/ha/state");
    }

    @Test
    void haCommandsRunOrAreRefused() throws Exception {
        startRestApi(node);
        startPeer("HOT_STANDBY");
        HAManager haManager = haManager(HAState.ACTIVE);

        // While paused, handleFailover causes no state change within 2 s; after unpause it
        // promotes to ACTIVE.
        assertThat(command("pause")).isEqualTo(200);
        haManager.handleFailover();
        assertThat(nodeStates.poll(2, TimeUnit.SECONDS)).isNull();
        assertThat(command("unpause")).isEqualTo(200);
        haManager.handleFailover();
        assertThat(nodeStates.poll(20, TimeUnit.SECONDS)).isEqualTo(HAState.ACTIVE);

        assertThat(command("order to get data")).isEqualTo(200);
        // "order to get data" makes this node post its callManager and appConfig snapshots to the
        // peer; this waits up to about 5 s for the appConfig post.
        for (int i = 0; i < 100 && !peerRequests.contains("POST /api/ha/sync/data?snapshot=appConfig"); i++) {
            Thread.sleep(50);
        }
        assertThat(peerRequests).contains("POST /api/ha/sync/data?snapshot=callManager",
                "POST /api/ha/sync/data?snapshot=appConfig");
        assertThat(command("move to standby")).isEqualTo(200);
        assertThat(nodeStates.poll(10, TimeUnit.SECONDS)).isEqualTo(HAState.HOT_STANDBY);
        // Failback sends promote to the peer and moves this node to HOT_STANDBY.
        assertThat(command("failback")).isEqualTo(200);
        for (int i = 0; i < 100 && !peerRequests.contains("GET /api/internal/command?command=promote"); i++) {
            Thread.sleep(50);
        }
        assertThat(peerRequests).contains("GET /api/internal/command?command=promote");
        assertThat(nodeStates.poll(10, TimeUnit.SECONDS)).isEqualTo(HAState.HOT_STANDBY);
        // "execute sql command" and an unknown command both answer 500.
        assertThat(command("execute sql command")).isEqualTo(500);
        assertThat(command("no such command")).isEqualTo(500);
    }

    @Test
    void commandToAPeerThatIsDownFails() {
        HAManager haManager = haManager(HAState.ACTIVE);

        // Nothing listens on peerPort, so the send fails and await's get throws
        // ExecutionException.
        assertThatThrownBy(() -> await(haManager.sendCommand(HAManager.SECONDARY_TCC, HACommandType.PROMOTE)))
                .isInstanceOf(ExecutionException.class);
    }

    private void configure(String haState) {
        MainVerticle.appConfig = new ConfigurationHolder(new JsonObject()
                .put("app.port", String.valueOf(port))
                .put("app.ha.state", haState)
                .put("app.ha.secondary.host.ip", "127.0.0.1")
                .put("app.ha.secondary.host.rest.api.port", String.valueOf(peerPort))
                .put("app.ha.healthcheck.period", "200")
                .put("app.ha.healthcheck.timeout", "200")
                .put("app.ha.max.open.period", "500"));
    }

    private HAManager haManager(HAState state) {
        // The primary role comes from app.ha.state in the config, and the given state is set
        // separately.
        HAManager haManager = new HAManager(client, peerPort, "127.0.0.1");
        haManager.setPrimaryTCC(HAState.fromString(MainVerticle.appConfig.getString("app.ha.state")));
        haManager.setState(state);
        HACommandHandler.INSTANCE.setHaManager(haManager);
        HACommandHandler.INSTANCE.setHaNode(node);
        return haManager;
    }

    private void startRestApi(HighAvailabilityNode haNode) throws Exception {
        // The verticle starts with HOT_STANDBY and reports states to the given node.
        await(vertx.deployVerticle(new RestVerticle(haNode, HAState.HOT_STANDBY)));
        awaitPort(port);
    }

    /**
     * The other TCC: answers its HA state and 200 to everything else, and keeps what it was asked.
     */
    private void startPeer(String haState) throws Exception {
        await(vertx.createHttpServer().requestHandler(request -> {
            // Records the method and the full URI, query included, so tests can match
            // "?snapshot=..." and "?command=promote".
            peerRequests.add(request.method() + " " + request.uri());
            if (request.path().equals("/api/ha/state")) {
                request.response().end(new JsonObject().put("ha-state", haState).encode());
            } else {
                request.response().end();
            }
        }).listen(peerPort, "127.0.0.1"));
    }

    private String getState(int statePort) throws Exception {
        // Reads the ha-state field from the node's state route.
        return await(client.get(statePort, "127.0.0.1", "/api/ha/state").send()).bodyAsJsonObject().getString("ha-state");
    }

    private int postState(String state) throws Exception {
        return await(client.post(port, "127.0.0.1", "/api/ha/state")
                .sendJsonObject(new JsonObject().put("state", state))).statusCode();
    }

    private int command(String command) throws Exception {
        // The command text travels as the query parameter "command"; the status code is the
        // route's verdict.
        return await(client.get(port, "127.0.0.1", "/api/internal/command")
                .addQueryParam("command", command).send()).statusCode();
    }
}
