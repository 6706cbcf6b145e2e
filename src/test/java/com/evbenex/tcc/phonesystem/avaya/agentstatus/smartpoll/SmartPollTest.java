/*
 * Runs SmartPoll against a loopback socket server that plays the AES XML interface, and checks
 * both the Tenfold statuses it raises and how often it polls each agent. setUp opens the server
 * socket on a free port, starts serve() on a daemon thread, points the configuration at that port
 * and builds SmartPoll with an adapter whose event listener records every event. serve() answers
 * each request from agentStates and logs every polled agent in polledAgents; statusOf and polls
 * read those two lists. The periods of 100 ms and 60 s make the two polling rates easy to tell
 * apart within a second.
 */
package com.evbenex.tcc.phonesystem.avaya.agentstatus.smartpoll;

import static org.assertj.core.api.Assertions.assertThat;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.manager.psevents.AgentStatusEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.avaya.AvayaAESServer;
import com.evbenex.tcc.phonesystem.avaya.AvayaAdapter;
import com.evbenex.tcc.phonesystem.avaya.CmapiConnectorParameters;
import com.evbenex.tcc.phonesystem.cache.PSCache;

import io.vertx.core.json.JsonObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Smart poll against an AES XML interface on loopback: the agent states it answers become Tenfold
 * statuses, and an agent found logged out drops to low priority until a login moves it back.
 */
class SmartPollTest {

    /**
     * Agent ID to the state text serve() answers with, filled by the test before initialize();
     * serve() reads it on its own thread, hence the concurrent map.
     */
    private final Map<String, String> agentStates = new ConcurrentHashMap<>();
    /**
     * One entry per GetAgentState request, holding the agent ID in arrival order; the server
     * thread writes it while the test thread counts it.
     */
    private final List<String> polledAgents = new CopyOnWriteArrayList<>();
    /**
     * Every event the capturing listener receives, in the order received.
     */
    private final List<PSEvent> events = new CopyOnWriteArrayList<>();
    private ServerSocket aes;
    private SmartPoll smartPoll;

    @BeforeEach
    void setUp() throws Exception {
        // Replaces the static application configuration before SmartPoll is built; only
        // app.state.persist is set, to false.
        MainVerticle.appConfig = new ConfigurationHolder(new JsonObject().put("app.state.persist", false));
        // Port 0 lets the system pick a free port, which is read back for the configuration; the
        // socket listens on loopback only, with a backlog of 5.
        aes = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread server = new Thread(this::serve);
        // A daemon thread, so a server still blocked in accept() or a read does not keep the JVM
        // alive after the tests.
        server.setDaemon(true);
        server.start();

        Properties config = new Properties();
        config.setProperty("avayaaes.cmapi.server.ip", "127.0.0.1");
        config.setProperty("avayaaes.cmapi.server.port", String.valueOf(aes.getLocalPort()));
        config.setProperty("avayaaes.cmapi.username", "user");
        config.setProperty("avayaaes.cmapi.password", "secret");
        config.setProperty("avayaaes.agentids", "5001,5002");
        // A high-priority agent is polled every 100 ms and a low-priority one every 60 s, so
        // within the test's half-second windows a low-priority agent gets no poll at all.
        config.setProperty("avayaaes.agentstatus.smartpoll.high.priority.period", "100");
        config.setProperty("avayaaes.agentstatus.smartpoll.low.priority.period", "60000");
        PSEventListener capture = new PSEventListener(PhoneSystem.PHONE_SYSTEM.AVAYA_AES) {
            @Override
            public void handleEvent(PSEvent event) {
                events.add(event);
            }
        };
        // Adapter whose only change is to hand out the capturing listener, so the events SmartPoll
        // raises land in events.
        AvayaAdapter adapter = new AvayaAdapter() {
            @Override
            public PSEventListener getEventListener() {
                return capture;
            }
        };
        smartPoll = new SmartPoll(config, new CmapiConnectorParameters(adapter, new PSCache(),
            AvayaAESServer.buildPrimaryServer(config)));
    }

    @AfterEach
    void tearDown() throws Exception {
        // SmartPoll is closed first; serve() leaves its loop once a read or write on the
        // connection fails.
        smartPoll.close();
        aes.close();
    }

    @Test
    void statesBecomeTenfoldStatusesAndLoggedOutAgentsArePolledSeldom() throws Exception {
        agentStates.put("5001", "agentReady");
        agentStates.put("5002", "agentNull");
        smartPoll.initialize();
        // 800 ms covers the first polls plus about eight 100 ms periods.
        Thread.sleep(800);

        // agentReady must come out as available and agentNull as offline, judged by the last
        // status raised per agent.
        assertThat(statusOf("5001")).isEqualTo("available");
        assertThat(statusOf("5002")).isEqualTo("offline");
        // Baselines for the windows that follow.
        long loggedOutPolls = polls("5002");
        long readyPolls = polls("5001");
        Thread.sleep(500);

        // Within 500 ms the 60 s period gives the logged-out agent no poll, so its count is
        // unchanged.
        assertThat(polls("5002")).isEqualTo(loggedOutPolls);
        // At 100 ms the ready agent gets about five polls in 500 ms; demanding more than two
        // leaves room for scheduling delay.
        assertThat(polls("5001")).isGreaterThan(readyPolls + 2);

        // A login must move 5002 back to the 100 ms period: at least two more polls within 400 ms
        // show it.
        smartPoll.handleAgentLogin("5002");
        Thread.sleep(400);

        assertThat(polls("5002")).isGreaterThan(loggedOutPolls + 1);
    }

    /**
     * Last status raised for the agent: reduce keeps the later of each pair, so the most recent
     * matching AgentStatusEvent wins; null when none was raised.
     */
    private String statusOf(String agentId) {
        return events.stream()
            .filter(event -> event instanceof AgentStatusEvent)
            .map(event -> (AgentStatusEvent) event)
            .filter(event -> event.getUser().getUsername().equals(agentId))
            .map(AgentStatusEvent::getStatus)
            .reduce((first, second) -> second)
            .orElse(null);
    }

    private long polls(String agentId) {
        // Number of GetAgentState requests serve() saw for the agent.
        return polledAgents.stream().filter(agentId::equals).count();
    }

    /** Answers the session start and each GetAgentState with the agent's state. */
    private void serve() {
        // Captures the digits before the first colon inside a device element, e.g. 5001 from text
        // starting 5001:. serve() accepts a single connection and answers message after message
        // until a read or write fails.
        Pattern device = Pattern.compile("<device[^>]*>(\\d+):");
        try (Socket socket = aes.accept();
             DataInputStream in = new DataInputStream(socket.getInputStream());
             DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
            while (true) {
                // Each message starts with two shorts; the first is skipped, the second is the
                // total length, counting the 4 header bytes of the two shorts and the 4-byte
                // invoke ID.
                in.readShort();
                byte[] invokeId = new byte[4];
                // The body is the total length minus 8: a message of length 120 carries a 112-byte
                // body.
                byte[] body = new byte[in.readShort() - 8];
                // The invoke ID is kept to be echoed unchanged in the reply.
                in.readFully(invokeId);
                in.readFully(body);
                String request = new String(body);
                String response;
                Matcher agent = device.matcher(request);
                if (request.contains("<StartApplicationSession")) {
                    response = "<StartApplicationSessionPosResponse><sessionID>S1</sessionID></StartApplicationSessionPosResponse>";
                } else if (request.contains("<GetAgentState") && agent.find()) {
                    // Each poll is logged under the agent's digits; an agent missing from
                    // agentStates is answered with the text null.
                    polledAgents.add(agent.group(1));
                    response = "<GetAgentStateResponse><agentStateList><agentStateEntry><agentState>"
                        + agentStates.get(agent.group(1)) + "</agentState><reasonCode>0</reasonCode>"
                        + "</agentStateEntry></agentStateList></GetAgentStateResponse>";
                } else {
                    // Any other request still gets a reply, an empty element, under its invoke ID.
                    response = "<Response/>";
                }
                // Framing mirrors the request: first short 0, then length response.length() + 8,
                // so a 60-character reply is framed as 68.
                out.writeShort(0);
                out.writeShort(response.length() + 8);
                out.write(invokeId);
                out.write(response.getBytes());
                out.flush();
            }
        } catch (Exception e) {
            // the connector closed the connection
        }
    }
}
