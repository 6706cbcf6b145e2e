/*
 * Tests the HA state-DB sync in three ways. The first wires a real DbChangeCommandSender to a
 * loopback server that feeds each posted command into an HADbCommandProcessor, whose
 * DatabaseUpdater only records what it would run; it then sends ids 1 and 3 to force the gap path.
 * The second checks that DatabaseUpdater queues SaveAgentChanges commands on an HADbCommandSender
 * with the agent as it stood at each save. The third checks an agent's JSON form. The tests set
 * MainVerticle's static config, and the second sets its HA state, themselves.
 */
package com.evbenex.tcc.ha;

import static org.assertj.core.api.Assertions.assertThat;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.phonesystem.stateDb.DatabaseUpdater;
import com.evbenex.tcc.phonesystem.stateDb.HADbCommandProcessor;
import com.evbenex.tcc.phonesystem.stateDb.HADbCommandSender;
import com.evbenex.tcc.phonesystem.stateDb.StateDb;
import com.evbenex.tcc.phonesystem.stateDb.WebClientSingleton;
import com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand.DbChangeCommand;
import com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand.DbCommandFactory;
import com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand.SaveAgentChangesCommand;
import com.evbenex.tcc.phonesystem.stateDb.model.AgentEntity;
import com.evbenex.tcc.phonesystem.stateDb.model.ExtensionEntity;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.client.WebClient;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * State-DB command sync: the primary's DbChangeCommandSender posts each command to the other TCC, whose
 * HADbCommandProcessor runs them in id order and, stuck on a gap, fetches the primary's DB snapshot.
 * One loopback server stands for the other TCC's two HA DB routes.
 */
class DbCommandSyncTest {

    /**
     * %d takes the command id; the command saves agent 4003 with extension 3003 and is not a
     * snapshot.
     */
    private static final String AGENT_CHANGE = "{\"id\":%d,\"params\":{\"newAgent\":{\"loginId\":\"4003\","
            + "\"isLoggedIn\":true,\"ivrLanguage\":null,\"ivrUserName\":null,\"skill\":null,\"extensions\":"
            + "[{\"id\":\"3003\",\"pkAgentId\":\"4003\"}]},\"saveExtensionsChanges\":true,\"sendCloudEvents\":false},"
            + "\"commandType\":\"SaveAgentChanges\",\"isDbSnapshot\":false}";
    /**
     * The snapshot carries id 4, so once it has been run the processor expects command 5 next.
     */
    private static final String DB_SNAPSHOT = "{\"id\":4,\"params\":{\"agentEntitiesToSave\":[{\"loginId\":\"4003\","
            + "\"isLoggedIn\":true,\"ivrLanguage\":null,\"ivrUserName\":null,\"skill\":\"5002\",\"extensions\":"
            + "[{\"id\":\"3003\",\"pkAgentId\":\"4003\"}]}],\"savingSettings\":{\"shouldSaveExtensionsChanges\":true,"
            + "\"shouldRemoveAgentsNotFromList\":true,\"sendCloudEvents\":true}},\"commandType\":\"SaveAgentsChanges\","
            + "\"isDbSnapshot\":true}";

    @Test
    void agentChangeReachesTheOtherStateDbAndAGapFetchesTheDbSnapshot() throws Exception {
        // Binding port 0 and closing the socket yields a free port, which can go into the config
        // before the server listens.
        int peerPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            peerPort = socket.getLocalPort();
        }
        // The secondary host and port point the HA client at the loopback server below.
        MainVerticle.appConfig = new ConfigurationHolder(new JsonObject()
                .put("app.ha.secondary.host.ip", "127.0.0.1")
                .put("app.ha.secondary.host.rest.api.port", String.valueOf(peerPort))
                .put("avayaaes.statedb.commands.repeat.limit", "3"));
        // The singleton is created only once appConfig holds the peer's address.
        WebClientSingleton.getInstance();
        LinkedBlockingQueue<DbChangeCommand<?>> applied = new LinkedBlockingQueue<>();
        // Every DatabaseUpdater collaborator is null; the override only records each command the
        // processor would run.
        HADbCommandProcessor processor = new HADbCommandProcessor(new DatabaseUpdater(null, null, null, null) {
            @Override
            public void runDbChangeCommand(DbChangeCommand<?> command) {
                applied.add(command);
            }
        });
        Vertx vertx = Vertx.vertx();
        // The snapshot route answers DB_SNAPSHOT; any other path counts as a command post, whose
        // JSON is read from the named parameter, rebuilt and queued in the processor.
        vertx.createHttpServer().requestHandler(request -> {
            if (request.path().equals("/api/ha/sync/request-db-snapshot")) {
                request.response().end(DB_SNAPSHOT);
            } else {
                String json = request.getParam(DbChangeCommand.DB_CHANGE_COMMAND_PARAM_NAME);
                processor.addCommandToProcessInStateDb(new DbCommandFactory().createDbChangeCommand(json));
                request.response().end();
            }
        }).listen(peerPort, "127.0.0.1").toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
        // The sender targets the loopback server as the secondary instance.
        DbChangeCommandSender sender = new DbChangeCommandSender(WebClient.create(vertx),
                new TccInstance("secondary", peerPort, "127.0.0.1"));
        // The processor starts only after the server listens, so a snapshot fetch can reach it.
        processor.start();

        // Id 1 is the first command expected, so it is run as sent.
        send(sender, String.format(AGENT_CHANGE, 1));
        DbChangeCommand<?> first = applied.poll(10, TimeUnit.SECONDS);
        assertThat(first.getId()).isEqualTo(1);
        assertThat(first.isDbSnapshot()).isFalse();

        // Id 3 skips 2: the processor fetches the snapshot and runs it, which is what applied
        // receives next, instead of command 3.
        send(sender, String.format(AGENT_CHANGE, 3));
        DbChangeCommand<?> snapshot = applied.poll(10, TimeUnit.SECONDS);
        assertThat(snapshot.isDbSnapshot()).isTrue();
        // The processor moves past the snapshot's id once the snapshot has been run.
        for (int i = 0; i < 100 && processor.getCurrentCommandIdToProcess() != 5; i++) {
            Thread.sleep(50);
        }
        assertThat(processor.getCurrentCommandIdToProcess()).isEqualTo(5);
        assertThat(processor.getCommandsToProcessQueue()).isEmpty();

        processor.handleFailover();
        vertx.close();
    }

    @Test
    void anAgentChangeIsQueuedForTheOtherTccAsItWasWhenMade() throws Exception {
        // An empty config, used both as the current and as the previous config.
        MainVerticle.appConfig = new ConfigurationHolder(new JsonObject());
        MainVerticle.previousAppConfig = MainVerticle.appConfig;
        // haState is a private static field, so reflection sets it to ACTIVE here and back to
        // NOT_CONFIGURED at the end.
        Field haState = MainVerticle.class.getDeclaredField("haState");
        haState.setAccessible(true);
        haState.set(null, HAState.ACTIVE);
        // The rows themselves are not under test: only the in-memory lists and the queue to the other TCC.
        StateDb stateDb = new StateDb() {
            @Override
            public void runCommand(String sqlCommand) {
            }
        };
        // The sender and the updater share the stub StateDb.
        HADbCommandSender sender = new HADbCommandSender(stateDb);
        DatabaseUpdater updater = new DatabaseUpdater(null, stateDb, null, sender);

        // First save: the agent is logged in with no extensions, and extension changes are not
        // saved.
        AgentEntity loggedIn = new AgentEntity("4003");
        loggedIn.setIsLoggedIn(true);
        updater.saveAgentChanges(loggedIn, false, false);
        // Second save: the same login id, now with extension 3003 and extension changes saved.
        AgentEntity atStation = new AgentEntity("4003");
        atStation.setIsLoggedIn(true);
        atStation.setExtensions(new LinkedList<>(List.of(new ExtensionEntity("3003", "4003"))));
        updater.saveAgentChanges(atStation, true, false);

        // The first command carries the agent as it was then, or the other TCC never saves the extension.
        SaveAgentChangesCommand first = (SaveAgentChangesCommand) sender.getCommandsQueueToSend().peek();
        assertThat(first.getParams().getNewAgent().getExtensions()).isEmpty();
        // This reset is reached only when the assertion above passes.
        haState.set(null, HAState.NOT_CONFIGURED);
    }

    @Test
    void agentWithAnExtensionIsSentAsPlainJson() {
        AgentEntity agent = new AgentEntity("4003");
        agent.setExtensions(new LinkedList<>(List.of(new ExtensionEntity("3003", "4003"))));
        // Vert.x JsonObject.copy rejects values that are not JSON types, so a successful copy
        // shows the extensions were converted to plain JSON objects.
        assertThat(agent.convertToJson().copy().getJsonArray("extensions").getJsonObject(0).getString("id")).isEqualTo("3003");
    }

    /**
     * Blocks up to 10 s on the sender's future, so the loopback server has already handled the
     * post when this returns.
     */
    private static void send(DbChangeCommandSender sender, String json) throws Exception {
        sender.sendDbChangeCommand(new DbCommandFactory().createDbChangeCommand(json))
                .toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }
}
