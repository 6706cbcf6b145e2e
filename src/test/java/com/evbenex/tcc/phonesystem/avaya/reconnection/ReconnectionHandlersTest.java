/*
 * Checks that the extension and skill reconnection handlers keep accepting new work while retries
 * keep failing. The adapter's two re-monitoring methods both return a shared flag that is false
 * during the tests, so every retry fails. Each test queues one item, waits 300 ms and then
 * requires that adding a second item returns within two seconds.
 */
package com.evbenex.tcc.phonesystem.avaya.reconnection;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.phonesystem.avaya.AvayaAdapter;

import io.vertx.core.json.JsonObject;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The threads that re-monitor extensions and skills keep retrying one that fails, and an extension or
 * skill added meanwhile is taken at once.
 */
class ReconnectionHandlersTest {

    /**
     * Starts false, so every re-monitoring attempt in both handlers fails until the flag is set
     * after all tests.
     */
    private static final AtomicBoolean switchAnswers = new AtomicBoolean();
    private static AvayaAdapter adapter;

    @BeforeAll
    static void adapterWhoseRemonitoringFails() {
        // With 50 ms periods, the 300 ms sleeps below span about six failed retry rounds.
        MainVerticle.appConfig = new ConfigurationHolder(new JsonObject()
            .put("app.state.persist", false)
            .put("avayaaes.extension.reconnection.period", 50)
            .put("avayaaes.skill.reconnection.period", 50));
        adapter = new AvayaAdapter() {
            @Override
            public boolean tryToRemonitorExtension(String extension) {
                return switchAnswers.get();
            }

            @Override
            public boolean monitorAndGetLoggedInAgentsForSkill(String skill, boolean syncAgents) {
                return switchAnswers.get();
            }
        };
    }

    @AfterAll
    static void switchAnswersAgain() {
        switchAnswers.set(true);
    }

    @Test
    void extensionAddedWhileAnotherKeepsFailingIsTakenAtOnce() throws Exception {
        // The extension handler is a singleton bound to the adapter through init, while the skill
        // handler takes the adapter in its constructor.
        ReconnectionHandler handler = ReconnectionHandler.getInstance();
        handler.init(adapter);
        handler.addToReconnect("3001");
        Thread.sleep(300);
        // The call runs on a separate thread that is abandoned after two seconds, so an
        // addToReconnect that blocks fails the test rather than hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(2), () -> handler.addToReconnect("3002"));
    }

    @Test
    void skillAddedWhileAnotherKeepsFailingIsTakenAtOnce() throws Exception {
        SkillReconnectionHandler handler = new SkillReconnectionHandler(adapter);
        handler.addSkill("101");
        Thread.sleep(300);
        assertTimeoutPreemptively(Duration.ofSeconds(2), () -> handler.addSkill("102"));
    }
}
