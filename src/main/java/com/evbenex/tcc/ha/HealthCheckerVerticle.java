/*
 * Vert.x verticle that watches the peer TCC and wires the HA pieces together at start. start
 * builds the HAManager from configuration, hooks the circuit breaker to it so that an opened
 * breaker triggers failover, and registers the manager and node with the shared HACommandHandler.
 * A periodic timer then sends health-check requests to the peer and feeds each outcome into the
 * breaker as a failure or a reset. On the primary only, a single-thread scheduler also runs a
 * state comparison followed by data sync at a fixed rate.
 */
package com.evbenex.tcc.ha;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.ha.command.HACommandHandler;
import com.evbenex.tcc.phonesystem.stateDb.WebClientSingleton;

import io.vertx.core.AbstractVerticle;
import io.vertx.ext.web.client.WebClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealthCheckerVerticle extends AbstractVerticle {
    private static final Logger logger = LoggerFactory.getLogger(HealthCheckerVerticle.class);

    private final HighAvailabilityNode highAvailabilityNode;
    /**
     * Milliseconds between health checks, 2500 by default. The 2000 ms request timeout is shorter,
     * so each check normally ends before the next one starts.
     */
    private final long healthCheckPeriod;
    private final long healthCheckTimeout;
    private final int stateSynchronizationPeriod;
    private final CircuitBreaker circuitBreaker;

    private WebClient webClient;
    private HAManager haManager;

    public HealthCheckerVerticle(HighAvailabilityNode highAvailabilityNode) {
        this.highAvailabilityNode = highAvailabilityNode;
        this.healthCheckPeriod = MainVerticle.appConfig.getInt("app.ha.healthcheck.period", 2500);
        this.healthCheckTimeout = MainVerticle.appConfig.getInt("app.ha.healthcheck.timeout", 2000);
        this.stateSynchronizationPeriod = MainVerticle.appConfig.getInt("app.ha.state.synchronization.period", 2000);
        // Maximum open period handed to the CircuitBreaker, in milliseconds, 30000 by default.
        long circuitBreakerMaxOpenPeriod = MainVerticle.appConfig.getInt("app.ha.max.open.period", 30_000);
        this.circuitBreaker = new CircuitBreaker(circuitBreakerMaxOpenPeriod);
    }

    @Override
    public void start() throws Exception {
        this.webClient = WebClientSingleton.getInstance().getWebClient();

        // configureHAManager must run before configureHACommandHandler, which passes the manager
        // on; the open handler reads haManager only when it fires.
        configCircuitBreaker();
        configureHAManager();
        configureHACommandHandler();

        vertx.setPeriodic(this.healthCheckPeriod, timer -> checkHealth());
        if (haManager.isPrimaryTCC()) {
            // Runs sendState on its own thread rather than the event loop, first at once and then
            // every stateSynchronizationPeriod milliseconds, 2000 by default.
            ScheduledExecutorService stateSendingExecutor = Executors.newScheduledThreadPool(1);
            stateSendingExecutor.scheduleAtFixedRate(this::sendState, 0, this.stateSynchronizationPeriod,
                                                     TimeUnit.MILLISECONDS);
        }
    }

    private void configCircuitBreaker() {
        // Failover starts only when the breaker opens; the rule for when it opens is inside
        // CircuitBreaker.
        circuitBreaker.openHandler(aVoid -> {
            logger.info("Circuit breaker OPEN");
            haManager.handleFailover();
        });
    }

    private void configureHACommandHandler() {
        HACommandHandler haCommandHandler = HACommandHandler.INSTANCE;
        haCommandHandler.setHaManager(haManager);
        haCommandHandler.setHaNode(highAvailabilityNode);
    }

    /**
     * Uses the same host and port keys as checkHealth. fromString yields null when app.ha.state is
     * missing or unrecognised, and that null goes to setPrimaryTCC as is.
     */
    protected void configureHAManager() {
        Integer port = MainVerticle.appConfig.getInt("app.ha.secondary.host.rest.api.port", 9595);
        String host = MainVerticle.appConfig.getString("app.ha.secondary.host.ip", "localhost");
        String state = MainVerticle.appConfig.getString("app.ha.state");

        this.haManager = new HAManager(this.webClient, port, host);
        haManager.setCircuitBreaker(circuitBreaker);

        HAState initialState = HAState.fromString(state);
        this.haManager.setPrimaryTCC(initialState);
    }

    private void sendState() {
        // This catch keeps the schedule alive, because an exception escaping a scheduleAtFixedRate
        // task cancels all later runs.
        try {
            // dataSync runs only after handleTCCStates succeeds; a failure in either step is
            // logged only at debug level.
            haManager.handleTCCStates().compose(result -> haManager.dataSync())
                     .onFailure(cause -> logger.debug("HA state synchronization failed", cause));
        } catch (Exception exception) {
            logger.error("HA state synchronization failed", exception);
        }
    }

    /**
     * Re-reads the configuration on every tick. The request goes to secondary.host when it is set,
     * and otherwise to app.ha.secondary.host.ip; the self-check tests the latter. Example: host
     * localhost and port 8080 with app.port 8080 records a failure without sending anything.
     */
    void checkHealth() {
        logger.debug("Number of failed HA health checks: {}", circuitBreaker.failureCount());
        Integer port = MainVerticle.appConfig.getInt("app.ha.secondary.host.rest.api.port", 9595);
        String host = MainVerticle.appConfig.getString("app.ha.secondary.host.ip", "localhost");
        String secondaryHost = MainVerticle.appConfig.getString("secondary.host", host);
        String path = "/api/internal/ha/healthcheck";

        if (isCheckingHealthToItself(port, host)) {
            circuitBreaker.fail();
            return;
        }

        // Copies MainVerticle's current HA state into the manager before each check.
        haManager.setState(MainVerticle.getHaState());

        try {
            // A non-200 status, a timeout after healthCheckTimeout ms, a connection error or an
            // exception while sending each count as one failure. Only a 200 resets the breaker.
            webClient.get(port, secondaryHost, path).timeout(healthCheckTimeout).send(asyncResponse -> {
                if (asyncResponse.succeeded()) {
                    int statusCode = asyncResponse.result().statusCode();
                    if (statusCode != 200) {
                        logger.error("Health check failed with status code: {}", statusCode);
                        circuitBreaker.fail();
                    } else {
                        circuitBreaker.reset();
                    }
                } else {
                    if (hasHaState(HAState.ACTIVE)) {
                        logger.error("Connection with secondary TCC lost while we are in active state.");
                    }
                    logger.error("Failed to get health check", asyncResponse.cause());
                    circuitBreaker.fail();
                }
            });
        } catch (Exception exception) {
            logger.error("Sending HA health check failed", exception);
            circuitBreaker.fail();
        }
    }

    boolean isCheckingHealthToItself(Integer secondaryTccPort, String secondaryTccHost){

        if (!secondaryTccHost.equals("localhost") && !secondaryTccHost.equals("127.0.0.1"))
            return false;

        if (!secondaryTccPort.equals(MainVerticle.appConfig.getInt("app.port", 8080)))
            return false;

        logger.error("Fail to find secondary TCC. TCC points to itself.");
        return true;
    }

    private boolean hasHaState(HAState state) {
        return MainVerticle.getHaState() == state;
    }
}
