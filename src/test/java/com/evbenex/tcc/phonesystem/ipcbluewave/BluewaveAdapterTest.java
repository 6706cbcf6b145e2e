/*
 * Starts a local BlueWave server from a properties file, plus a BluewaveAdapter whose onEvent and
 * processUpdate are overridden to record what arrives. The tests then ask the server to push
 * notifications and check the kind and count of what was recorded. A Logback appender on
 * BlueWaveRequestExecutor's logger captures formatted messages, so the refused-login test can
 * assert on the logged reason. Both lists are CopyOnWriteArrayLists because notifications and log
 * lines arrive on other threads while the test thread reads them.
 */
package com.evbenex.tcc.phonesystem.ipcbluewave;

import static com.evbenex.tcc.TestSupport.freePort;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated.Event;
import com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated.ReasonCodes;
import com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated.Update;
import com.evbenex.tcc.phonesystem.ipcbluewave.rest.BlueWaveRequestExecutor;

import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import stubs.bluewave.BlueWaveStandIn;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The BlueWave adapter against the stand-in BlueWave server (stubs/data/bluewave/bluewave.properties): its
 * monitor subscriptions, the notifications pushed to its monitor server, and a refused request.
 */
class BluewaveAdapterTest {

    private static final List<Object> received = new CopyOnWriteArrayList<>();
    private static final List<String> executorLogs = new CopyOnWriteArrayList<>();
    private static BlueWaveStandIn blueWave;
    private static BluewaveAdapter adapter;

    @BeforeAll
    static void start() throws Exception {
        MainVerticle.appConfig = new ConfigurationHolder(new JsonObject());
        // The appender is started before it is attached, because a Logback appender that is not
        // started drops the events it gets.
        AppenderBase<ILoggingEvent> appender = new AppenderBase<>() {
            @Override
            protected void append(ILoggingEvent event) {
                executorLogs.add(event.getFormattedMessage());
            }
        };
        appender.start();
        ((Logger) LoggerFactory.getLogger(BlueWaveRequestExecutor.class)).addAppender(appender);

        // Port 0 lets the server choose a free port, which getPort later supplies for the
        // adapter's URL.
        blueWave = BlueWaveStandIn.start(0, "stubs/data/bluewave/bluewave.properties");
        adapter = new BluewaveAdapter() {
            @Override
            public void onEvent(Class<? extends Event> eventClass, Event event) {
                received.add(event);
            }

            @Override
            public void processUpdate(Class<? extends Update> updateClass, Update update) {
                received.add(update);
            }
        };
        // The adapter connects with the right credentials, and its monitor server listens on its
        // own free port for pushed notifications.
        assertThat(adapter.initialize(properties("bwpass"))).isTrue();
    }

    @AfterAll
    static void stop() {
        blueWave.stop();
    }

    private static Properties properties(String password) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("bluewave.url", "http://localhost:" + blueWave.getPort());
        properties.setProperty("bluewave.login", "bwuser");
        properties.setProperty("bluewave.password", password);
        // Every call takes a new free port, so the second adapter in the refused-login test does
        // not collide with the first one's monitor server.
        properties.setProperty("bluewave.monitor.server.port", String.valueOf(freePort()));
        return properties;
    }

    @Test
    void pushedCtiNotificationReachesTheAdapterAsEvents() {
        received.clear();
        // The "cti 2" command must produce exactly two Event objects at the adapter.
        blueWave.command("cti 2");

        waitFor(() -> received.size() >= 2);
        // Class equality rather than instanceof, so a subclass of Event would not count.
        assertThat(received).hasSize(2).allMatch(object -> object.getClass() == Event.class);
    }

    @Test
    void pushedDataStatusUpdateReachesTheAdapterAsUpdates() {
        received.clear();
        // The "data 1" command must produce exactly one Update.
        blueWave.command("data 1");

        waitFor(() -> received.size() >= 1);
        assertThat(received).hasSize(1).allMatch(object -> object.getClass() == Update.class);
    }

    @Test
    void refusedRequestIsMappedToItsReasonAndLogged() throws Exception {
        BluewaveAdapter wrongPassword = new BluewaveAdapter();
        executorLogs.clear();

        // initialize still returns true with a wrong password; the refusal shows only as a
        // disconnected status and a log line.
        assertThat(wrongPassword.initialize(properties("wrong"))).isTrue();

        assertThat(wrongPassword.getPhoneSystemStatus().isConnected()).isFalse();
        // The expected log line starts with "Failed request:" and carries the ReasonCodes value
        // for failed authentication, followed by its text.
        assertThat(executorLogs).anyMatch(log -> log.startsWith("Failed request:")
                && log.contains("reason code: " + ReasonCodes.AUTHENTICATION_FAILED + " - Wrong credentials"));
    }

    private static void waitFor(Supplier<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        // Checks every 50 ms for up to ten seconds and returns quietly on timeout or interrupt,
        // leaving the assertion that follows to report a failure.
        while (!condition.get() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
