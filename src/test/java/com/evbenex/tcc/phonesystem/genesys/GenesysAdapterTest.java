/*
 * Starts a GenesysAdapter against local Genesys servers described by the data file named in a
 * system property, and checks what it reads from the config server and what it turns T-Server and
 * outbound traffic into. A free loopback port serves as the T-Server port, and plain-text control
 * lines sent to it, one per connection, start campaigns and raise user events. All adapter events
 * flow through one filter into a static queue, which is emptied before each test. Because events
 * arrive on the adapter's own threads, every read waits with a timeout.
 */
package com.evbenex.tcc.phonesystem.genesys;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.config.capability.CapabilityEvent;
import com.evbenex.tcc.manager.ResourceAction;
import com.evbenex.tcc.manager.ResourceType;
import com.evbenex.tcc.manager.psevents.ResourceChangeEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.json.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.NotImplementedException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The Genesys adapter on the in-process stand-in of the Genesys servers (stubs/data/genesys/config.json):
 * agent1 and agent2 (DNs 5001, 5002) are in agent group 7, place 5003 is in place group 8; campaign 101 runs
 * on group 7, campaign 102 on groups 7 and 8. The tests share the stand-in's campaign state, so they run in
 * order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GenesysAdapterTest {

    /**
     * Filled from the adapter's listener and read with poll timeouts by the test thread.
     */
    private static final BlockingQueue<PSEvent> events = new LinkedBlockingQueue<>();
    private static GenesysAdapter adapter;
    private static int controlPort;

    @BeforeAll
    static void startAdapter() throws Exception {
        // Set before the adapter is created and initialized, so the local servers it reaches
        // describe the agents, groups and campaigns in this file.
        System.setProperty("genesys.standin.data", "stubs/data/genesys/config.json");
        // Binding port 0 on loopback and closing at once yields a free port number, used both as
        // the T-Server port and for control commands.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            controlPort = socket.getLocalPort();
        }
        Properties properties = new Properties();
        properties.setProperty("genesys.configserver.host", "localhost");
        properties.setProperty("genesys.tserver.host", "localhost");
        properties.setProperty("genesys.tserver.port", String.valueOf(controlPort));
        properties.setProperty("genesys.outboundserver.host", "localhost");
        JsonObject config = new JsonObject();
        // The same settings also go into appConfig as strings, so code reading
        // MainVerticle.appConfig sees what initialize receives.
        properties.stringPropertyNames().forEach(key -> config.put(key, properties.getProperty(key)));
        MainVerticle.appConfig = new ConfigurationHolder(config);

        adapter = new GenesysAdapter();
        // Every event is queued, not only resource changes; take checks the type of each one.
        adapter.getEventListener().addEventFilter(event -> events.add(event));
        assertThat(adapter.initialize(properties)).isTrue();
    }

    @AfterAll
    static void stopAdapter() {
        adapter.shutdown(false);
    }

    @BeforeEach
    void clearEvents() {
        events.clear();
    }

    @Test
    @Order(1)
    void usersAndExtensionsComeFromTheConfigServerWithTheirPlace() {
        Ccm.User agent1 = adapter.getUsers().stream().filter(u -> u.getUsername().equals("agent1")).findFirst().orElseThrow();

        assertThat(agent1.getExtensionsList()).extracting(Ccm.Extension::getNumber).containsExactly("5001");
        // The place of the extension is reported in its detail map under the key "place".
        assertThat(agent1.getExtensions(0).getExtensionDetailMapMap()).containsEntry("place", "Place_5001");
        assertThat(adapter.getExtensions()).extracting(Ccm.Extension::getNumber).containsExactlyInAnyOrder("5001", "5002", "5003");
    }

    @Test
    @Order(2)
    void campaignStartedOnTheOutboundServerReachesTheAgentsAsOutboundCampaignEvents() throws Exception {
        // Starting campaign 101 on group 7 must yield one event per agent in that group, here
        // agent1 and agent2.
        assertThat(control("start 101 7")).startsWith("OK");

        List<ResourceChangeEvent> received = take(2);
        assertThat(received).allSatisfy(event -> {
            assertThat(event.getResourceType()).isEqualTo(ResourceType.OUTBOUND_CAMPAIGN);
            assertThat(event.getAction()).isEqualTo(ResourceAction.CAMPAIGN_RUNNING);
            // The record id joins the campaign name and the group name with "@".
            assertThat(event.getUserRecord().getId()).isEqualTo("Spring Sale@Sales Team");
            assertThat(event.getUserRecord().getDataMappingMap().get("CampaignMode").getStringValue()).isEqualTo("Predictive");
        });
        assertThat(received).extracting(event -> event.getUser().getUsername()).containsExactlyInAnyOrder("agent1", "agent2");
        // The extension in these events carries the place name, for example Place_5001 for DN
        // 5001, not the DN itself.
        assertThat(received).extracting(event -> event.getUser().getExtensions(0).getNumber())
                .containsExactlyInAnyOrder("Place_5001", "Place_5002");
    }

    @Test
    @Order(3)
    void loginSendsTheActiveCampaignsOfTheAgentsGroupsAndPlaceGroups() throws Exception {
        // The load yields one event, which take consumes; clear then drops any later ones, so the
        // login polls see only login events.
        assertThat(control("load 102 8")).startsWith("OK");
        take(1);
        events.clear();

        // agent1, in group 7, gets the state of the campaign already running on that group.
        ResourceChangeEvent agent1Event = login(user("agent1", "5001"));
        assertThat(agent1Event.getUserRecord().getId()).isEqualTo("Spring Sale@Sales Team");
        assertThat(agent1Event.getAction()).isEqualTo(ResourceAction.CAMPAIGN_RUNNING);

        // The user on DN 5003 is matched through that place's group, and gets campaign 102 with
        // the action CAMPAIGN_STARTED.
        ResourceChangeEvent agent3Event = login(user("agent3", "5003"));
        assertThat(agent3Event.getUserRecord().getId()).isEqualTo("Renewals@Service Places");
        assertThat(agent3Event.getAction()).isEqualTo(ResourceAction.CAMPAIGN_STARTED);
        // Each login yields a single event, so nothing may follow within 300 ms.
        assertThat(events.poll(300, TimeUnit.MILLISECONDS)).isNull();
    }

    @Test
    @Order(4)
    void previewUserEventsBecomePreviewRecordEvents() throws Exception {
        // A PreviewRecord user event on DN 5002 becomes a preview record for agent2, whose DN that
        // is; the record id is the GSW_RECORD_HANDLE value, and the data map holds that handle as
        // an int.
        control("userevent 5002 GSW_USER_EVENT=PreviewRecord GSW_PHONE=5551234 GSW_RECORD_HANDLE=42");
        ResourceChangeEvent record = take(1).get(0);
        assertThat(record.getResourceType()).isEqualTo(ResourceType.OUTBOUND_CAMPAIGN_PREVIEW_RECORD);
        assertThat(record.getAction()).isEqualTo(ResourceAction.PREVIEW_RETURNED);
        assertThat(record.getUserRecord().getId()).isEqualTo("42");
        assertThat(record.getUserRecord().getDataMappingMap().get("GSW_RECORD_HANDLE").getIntValue()).isEqualTo(42);
        assertThat(record.getUser().getUsername()).isEqualTo("agent2");

        // With GSW_ERROR and no record handle, the action is PREVIEW_NO_RECORD and the id is
        // "N/A".
        control("userevent 5002 GSW_USER_EVENT=PreviewRecord GSW_ERROR=No+Records+Available");
        ResourceChangeEvent noRecord = take(1).get(0);
        assertThat(noRecord.getAction()).isEqualTo(ResourceAction.PREVIEW_NO_RECORD);
        assertThat(noRecord.getUserRecord().getId()).isEqualTo("N/A");
    }

    @Test
    @Order(5)
    void userEventsForAnUnknownDnOrOfAnotherKindAreDropped() throws Exception {
        // DN 9999 belongs to no agent, and ChainedRecord is not PreviewRecord, so neither may
        // yield an event within 500 ms.
        control("userevent 9999 GSW_USER_EVENT=PreviewRecord GSW_PHONE=5551234 GSW_RECORD_HANDLE=42");
        control("userevent 5001 GSW_USER_EVENT=ChainedRecord");

        assertThat(events.poll(500, TimeUnit.MILLISECONDS)).isNull();
    }

    @Test
    @Order(6)
    void callControlAndAgentStateAreNotSupported() throws Exception {
        Ccm.User agent1 = user("agent1", "5001");

        // sendDTMF lets NotImplementedException reach the caller unchanged.
        assertThatThrownBy(() -> adapter.sendDTMF(new Object(), agent1, "1")).isInstanceOf(NotImplementedException.class);
        // The wrapper logs the NotImplementedException of getUserStatus and answers null.
        assertThat(adapter.getPsUserStatus(agent1)).isNull();
        // The capability event must be the first event queued, since the queue was emptied and the
        // calls above queue nothing; any other event fails the cast.
        adapter.sendPsCapabilitiesToCloud();
        CapabilityEvent capabilities = (CapabilityEvent) events.poll(5, TimeUnit.SECONDS);
        // supportedCapabilities is an array of objects, and the one holding "callControls" must
        // report supports as false.
        JsonObject callControls = capabilities.getCapabilities().getJsonArray("supportedCapabilities").stream()
                .map(JsonObject.class::cast).filter(c -> c.containsKey("callControls")).findFirst().orElseThrow()
                .getJsonObject("callControls");
        assertThat(callControls.getBoolean("supports")).isFalse();
    }

    private static Ccm.User user(String username, String dn) {
        return Ccm.User.newBuilder().setId(username).setUsername(username)
                .addExtensions(Ccm.Extension.newBuilder().setNumber(dn)).build();
    }

    /**
     * Logs the user in until an event comes: the outbound client learns a campaign's new state on its own
     * thread, a moment after the stand-in's user events.
     */
    private static ResourceChangeEvent login(Ccm.User user) throws Exception {
        // Each round waits up to 200 ms, so about 25 logins fit into the 5000 ms window; the first
        // event received is returned, and an event of another type fails the cast.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            adapter.loginUser(user, false);
            PSEvent event = events.poll(200, TimeUnit.MILLISECONDS);
            if (event != null) {
                return (ResourceChangeEvent) event;
            }
        }
        throw new AssertionError("no campaign status for " + user.getUsername());
    }

    private static String control(String line) throws Exception {
        // Each command opens its own connection, sends one line and reads one reply line; the
        // reply is null if the server closes without answering.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), controlPort);
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
            out.println(line);
            return in.readLine();
        }
    }

    private static List<ResourceChangeEvent> take(int count) throws InterruptedException {
        List<ResourceChangeEvent> received = new ArrayList<>();
        // Waits up to five seconds for each event; a missing or wrongly typed event fails with its
        // position, for example "event 2 of 2".
        while (received.size() < count) {
            PSEvent event = events.poll(5, TimeUnit.SECONDS);
            assertThat(event).as("event %d of %d", received.size() + 1, count).isNotNull();
            assertThat(event).isInstanceOf(ResourceChangeEvent.class);
            received.add((ResourceChangeEvent) event);
        }
        return received;
    }
}
