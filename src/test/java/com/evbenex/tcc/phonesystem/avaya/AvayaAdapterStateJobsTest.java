/*
 * Runs a second AvayaAdapter with persistence on. Its state DB is served by H2 on a free TCP port
 * and seeded from a JSON dump of two logged-in agents; the adapter also has two skills and an IVR
 * source in a separate in-memory H2 database reached over TCP. A daemon thread drains the
 * PhoneSystemManager queue into a shared list, and helpers read call statuses and call data from
 * that list, and agent rows straight from the state DB. Tests run in @Order order because they
 * share this adapter and its state: start-up comes first and the shutdown export last.
 */
package com.evbenex.tcc.phonesystem.avaya;

import static com.evbenex.tcc.TestSupport.freePort;
import static org.assertj.core.api.Assertions.assertThat;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.psevents.SyncCallsEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;

import io.vertx.core.json.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.avaya.AvayaSwitch;

/**
 * The Avaya adapter's jobs that rest on its state DB and outside sources, run from initialize against the switch
 * stand-in: start-up from a state DB that cannot be opened (rebuilt from its JSON dump), IVR data from an IVR
 * database on loopback, call sync after an AES outage, and the JSON export on shutdown. Every event goes through
 * the adapter's own listener to the queue.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AvayaAdapterStateJobsTest {

    private static final String DB_NAME = "avaya-jobs-test";
    private static final Path DUMP = Path.of("data", DB_NAME + ".json");
    private static final List<PSEvent> events = new CopyOnWriteArrayList<>();
    private static AvayaAdapter adapter;
    private static Server ivrDatabase;
    private static String ivrUrl;
    private static int stateDbPort;

    @BeforeAll
    static void startAdapter() throws Exception {
        // If another test class in this JVM already chose the switch port, it is reused, so both
        // Avaya test classes share one switch.
        if (System.getProperty(AvayaSwitch.AES_PORT_PROPERTY) == null) {
            System.setProperty(AvayaSwitch.AES_PORT_PROPERTY, String.valueOf(freePort()));
        }
        // -ifNotExists lets the remote URL create the database. DB_CLOSE_DELAY=-1 keeps the
        // in-memory database alive after the setup connection closes, so the table lasts until the
        // server stops.
        ivrDatabase = Server.createTcpServer("-tcpPort", String.valueOf(freePort()), "-ifNotExists").start();
        ivrUrl = "jdbc:h2:tcp://127.0.0.1:" + ivrDatabase.getPort() + "/mem:ivr;DB_CLOSE_DELAY=-1";
        try (Connection connection = DriverManager.getConnection(ivrUrl, "ivr", "ivrpass")) {
            // One row per UCID; the second test inserts the row for the next UCID before placing
            // the call.
            connection.createStatement().execute("CREATE TABLE IvrCallData(ucid VARCHAR(20) PRIMARY KEY, account VARCHAR(20))");
        }
        // A dump of an earlier run and a database file that no longer opens.
        Files.createDirectories(DUMP.getParent());
        Files.writeString(DUMP, "{\"agents\":[{\"loginId\":\"4001\",\"isLoggedIn\":true,\"extensions\":[{\"id\":\"3001\",\"pkAgentId\":\"4001\"}]},"
            + "{\"loginId\":\"4002\",\"isLoggedIn\":true,\"extensions\":[{\"id\":\"3002\",\"pkAgentId\":\"4002\"}]}]}");
        Files.write(Path.of("data", DB_NAME + ".mv.db"), new byte[4096]);
        stateDbPort = freePort();
        // loadonstartup and saveonexit tie the dump to both ends of the adapter's life. With the
        // skill list, the state DB is expected to hold 5001 for agent 4001 and 5002 for agent
        // 4002.
        JsonObject config = new JsonObject()
            .put("app.state.persist", true)
            .put("avayaaes.statedb.name", DB_NAME)
            .put("avayaaes.statedb.server.port", stateDbPort)
            .put("avayaaes.statedb.json.filename", DB_NAME)
            .put("avayaaes.statedb.json.loadonstartup", true)
            .put("avayaaes.statedb.json.saveonexit", true)
            .put("avayaaes.cmapi.server.ip", "127.0.0.1")
            .put("avayaaes.cmapi.server.port", System.getProperty(AvayaSwitch.AES_PORT_PROPERTY))
            .put("avayaaes.cmapi.username", "tccuser")
            .put("avayaaes.cmapi.password", "tccpass")
            .put("avayaaes.cmapi.reconnection.pause", 200)
            .put("avayaaes.switchname", "CM1")
            .put("avayaaes.callserver", "127.0.0.1")
            .put("avayaaes.skill.extension", "[{\"name\":\"Sales\",\"extension\":\"5001\",\"groupnumber\":\"1\"},"
                + "{\"name\":\"Support\",\"extension\":\"5002\",\"groupnumber\":\"2\"}]")
            .put("avayaaes.agentstatus.monitoring", false)
            .put("avayaaes.ivrdatasource", "Database")
            .put("avayaaes.ivr.database.url", ivrUrl)
            .put("avayaaes.ivr.database.username", "ivr")
            .put("avayaaes.ivr.database.password", "ivrpass");
        MainVerticle.appConfig = new ConfigurationHolder(config);
        MainVerticle.previousAppConfig = MainVerticle.appConfig;
        Properties properties = new Properties();
        config.forEach(entry -> properties.setProperty(entry.getKey(), String.valueOf(entry.getValue())));
        // Loops forever, skipping null results; the thread is marked daemon so it never keeps the
        // JVM alive.
        Thread drain = new Thread(() -> {
            while (true) {
                PSEvent event = PhoneSystemManager.getInstance().getFromQueue();
                if (event != null) {
                    events.add(event);
                }
            }
        });
        drain.setDaemon(true);
        drain.start();
        // Unlike the other Avaya test class, no listener is overridden here.
        adapter = new AvayaAdapter();
        assertThat(adapter.initialize(properties)).isTrue();
    }

    @AfterAll
    static void stop() throws Exception {
        // Removes the dump and the files H2 writes under data, then the data directory itself;
        // File.delete on a directory succeeds only once it is empty.
        ivrDatabase.stop();
        Files.deleteIfExists(DUMP);
        Files.deleteIfExists(Path.of("data", DB_NAME + ".mv.db"));
        Files.deleteIfExists(Path.of("data", DB_NAME + "-backup.mv.db"));
        Files.deleteIfExists(Path.of("data", DB_NAME + ".trace.db"));
        Path.of("data").toFile().delete();
    }

    @Test
    @Order(1)
    void startUpRebuildsTheStateDbFromItsDumpAndMonitorsTheAgentsStationsPerSkill() throws Exception {
        // Waits for the dumped agents to appear in the Agent table with their skills.
        // skillsInStateDb gives an empty list while the DB server is not yet answering.
        await(() -> skillsInStateDb().contains("4002=5002"));
        assertThat(skillsInStateDb()).contains("4001=5001");

        // A call on 3002 checks that the station of the second dumped agent is monitored.
        AvayaSwitch.get().control("call +15550111 3002");
        AvayaSwitch.get().control("hangup +15550111");
        await(() -> statusesAt("3002").contains(CallEvent.PSCallStatus.Hangup));
        assertThat(statusesAt("3002")).containsExactly(CallEvent.PSCallStatus.Ringing, CallEvent.PSCallStatus.Hangup);
    }

    @Test
    @Order(2)
    void callCarriesItsUuiAndTheIvrDatabaseRowOfItsUcid() throws Exception {
        // The second space-separated word of the nextucid reply is the UCID the next call must
        // carry.
        String ucid = AvayaSwitch.get().control("nextucid").split(" ")[1];
        try (Connection connection = DriverManager.getConnection(ivrUrl, "ivr", "ivrpass")) {
            connection.createStatement().execute("INSERT INTO IvrCallData VALUES('" + ucid + "', '77812')");
        }
        AvayaSwitch.get().control("call +15550100 3001");
        // Waits for the database row to show up as ACCOUNT=77812. The assertion below then expects
        // both the UUI-derived entry and the UCID.
        await(() -> callData("3001").contains("ACCOUNT=77812"));
        AvayaSwitch.get().control("hangup +15550100");

        assertThat(callData("3001")).contains("uui=C8,account=77812,language=en,intent=billing", "UCID=" + ucid);
    }

    @Test
    @Order(4)
    void callEndedDuringAnOutageIsSyncedWhenTheLinkReturns() throws Exception {
        // The call is answered and Connected is awaited before the outage, so the adapter holds an
        // active call on 3001 when the link drops.
        AvayaSwitch.get().control("call +15550144 3001");
        AvayaSwitch.get().control("answer 3001");
        await(() -> statusesAt("3001").contains(CallEvent.PSCallStatus.Connected));
        // Cleared after Connected, so only events raised from the outage onwards are checked.
        events.clear();
        AvayaSwitch.get().control("drop");
        AvayaSwitch.get().control("hangup +15550144");
        AvayaSwitch.get().control("restore");

        // The hangup happens while the link is down. The call's end must show up as a
        // SyncCallsEvent for 3001 rather than as a Hangup call event.
        await(() -> events.stream().anyMatch(e -> e instanceof SyncCallsEvent s && s.getExtension().equals("3001")));
        // Empty means no call event at 3001 arrived after the clear.
        assertThat(statusesAt("3001")).isEmpty();
        // Every sync for 3001 must report no active phone numbers, so the ended call is not
        // resurrected.
        assertThat(events).filteredOn(e -> e instanceof SyncCallsEvent s && s.getExtension().equals("3001"))
            .allMatch(e -> ((SyncCallsEvent) e).getFormattedActivePhoneNumbers().isEmpty());
    }

    @Test
    @Order(5)
    void shutdownExportsTheStateDbToItsDump() throws Exception {
        // The start-up dump is deleted first, so the file read below can only come from this
        // shutdown's export.
        Files.delete(DUMP);
        // With saveonexit set in the config, this shutdown is expected to write the dump.
        adapter.shutdown(false);

        // Both agents rebuilt from the original dump must appear in the export, with 3002 still
        // tied to 4002.
        assertThat(Files.readString(DUMP)).contains("\"loginId\":\"4001\"", "\"id\":\"3002\",\"pkAgentId\":\"4002\"");
    }

    /**
     * Opens the state DB through its own TCP server. Any failure, such as the server not yet up or
     * the table missing, returns the rows collected so far, usually none.
     */
    private static List<String> skillsInStateDb() {
        List<String> skills = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:h2:tcp://127.0.0.1:" + stateDbPort + "/./data/" + DB_NAME, "sa", "");
             ResultSet rows = connection.createStatement().executeQuery("SELECT loginId, skill FROM Agent")) {
            while (rows.next()) {
                skills.add(rows.getString(1) + "=" + rows.getString(2));
            }
        } catch (Exception e) {
            // not served yet
        }
        return skills;
    }

    /**
     * Keeps the statuses of call events whose extension number matches, in arrival order; other
     * event types and extensions are skipped.
     */
    private static List<CallEvent.PSCallStatus> statusesAt(String extension) {
        return events.stream().filter(e -> e instanceof CallEvent<?> c && c.getExtension().getNumber().equals(extension))
            .map(e -> ((CallEvent<?>) e).getStatus()).toList();
    }

    /**
     * Flattens the call data of every matching call event into key=value strings, so a key seen on
     * several events appears several times.
     */
    private static List<String> callData(String extension) {
        return events.stream().filter(e -> e instanceof CallEvent<?> c && c.getExtension().getNumber().equals(extension))
            .flatMap(e -> ((CallEvent<?>) e).getCallDataList().stream())
            .map(d -> d.getKey() + "=" + d.getValue()).toList();
    }

    /**
     * Polls up to 80 times, 100 ms apart (about 8 seconds), and returns without failing on
     * timeout; callers assert afterwards.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 80 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }
}
