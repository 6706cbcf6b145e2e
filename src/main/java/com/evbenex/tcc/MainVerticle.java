/*
 * Boots the service on Vert.x and then switches it between serving and standing by. main builds
 * Vert.x with Dropwizard metrics and deploys this verticle. start loads config on a worker thread,
 * decides the HA state and starts the services that state needs, then deploys the REST verticle
 * and, for a configured pair, the health checker. Later HA changes arrive through start(HAState),
 * which starts or stops the event processor thread and the cloud link and redeploys the REST API.
 * appConfig, previousAppConfig and haState are static so other classes read them directly.
 */
package com.evbenex.tcc;

import com.evbenex.tcc.api.RestVerticle;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.config.PropertiesLoader;
import com.evbenex.tcc.ha.HAOtherTccStateChecker;
import com.evbenex.tcc.ha.HARole;
import com.evbenex.tcc.ha.HAState;
import com.evbenex.tcc.ha.HealthCheckerVerticle;
import com.evbenex.tcc.ha.HighAvailabilityNode;
import com.evbenex.tcc.manager.PSEventProcessor;
import com.evbenex.tcc.metrics.MetricsStore;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;
import com.evbenex.tcc.setup.ConfigMonitor;
import com.evbenex.tcc.setup.StateManager;
import com.evbenex.tcc.tfcloud.ccm.CCMDiscoveryService;
import com.evbenex.tcc.tfcloud.utils.PhoneNumberFormatter;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.dropwizard.DropwizardMetricsOptions;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts TCC: loads config.properties, decides the HA state, starts the phone system, the event
 * processor, the cloud link, the state file, the config monitor and the REST API, and, in an HA
 * pair, the health checker. stop() saves the state and shuts them down.
 */
public class MainVerticle extends AbstractVerticle implements HighAvailabilityNode {
    private static final Logger logger = LoggerFactory.getLogger(MainVerticle.class);
    public static final String VERSION = "1.0.0-Beta";
    private static final String CONFIG_PROPERTIES = "config.properties";

    /**
     * Process-wide config built from config.properties as string values. Other classes read it
     * directly, so start sets it before anything that reads it.
     */
    public static ConfigurationHolder appConfig;
    /**
     * This node's own config, kept when a primary's config snapshot replaces appConfig.
     */
    public static ConfigurationHolder previousAppConfig;

    /**
     * Volatile because start(HAState) writes it under this verticle's lock while REST handlers on
     * other threads read it through getHaState without locking.
     */
    private static volatile HAState haState = HAState.NOT_CONFIGURED;

    private final StateManager stateManager = new StateManager();
    private PSEventProcessor psEventProcessor;
    /**
     * Keeps the discovery service and metrics store from being started twice; it is changed only
     * while holding this object's lock.
     */
    private boolean cloudLinkStarted;
    /**
     * Deployment id of the current REST verticle. It stays null until the first deployment
     * completes, which keeps start(HAState) from redeploying during startup.
     */
    private volatile String restVerticleId;

    public static void main(String[] args) {
        Vertx vertx = Vertx.vertx(new VertxOptions()
                .setMetricsOptions(new DropwizardMetricsOptions().setEnabled(true)));
        // A failed start closes Vert.x so the process does not keep running with nothing deployed.
        vertx.deployVerticle(new MainVerticle(), result -> {
            if (result.failed()) {
                logger.error("Failed to start TCC", result.cause());
                vertx.close();
            }
        });
        // Closing Vert.x undeploys this verticle and so runs stop(); the hook waits up to 60
        // seconds for that, then lets the JVM exit anyway.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            CountDownLatch latch = new CountDownLatch(1);
            vertx.close(closed -> latch.countDown());
            try {
                latch.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
    }

    public static HAState getHaState() {
        return haState;
    }

    private static ConfigurationHolder loadConfig() {
        Properties properties = PropertiesLoader.getProperties(CONFIG_PROPERTIES);
        JsonObject config = new JsonObject();
        // Every value is stored as a string, so readers must parse numbers themselves; for example
        // app.port=8080 becomes the string "8080".
        properties.stringPropertyNames().forEach(key -> config.put(key, properties.getProperty(key)));
        return new ConfigurationHolder(config);
    }

    @Override
    public void start(Promise<Void> startPromise) {
        // Runs on a worker thread because config loading and the check of the other TCC block. The
        // false argument lets it run without ordering against other blocking tasks of this
        // context.
        vertx.<HAState>executeBlocking(promise -> {
            appConfig = loadConfig();
            // A deep copy, so later replacing or changing appConfig leaves this node's own values
            // intact.
            previousAppConfig = new ConfigurationHolder(appConfig.getInnerConfig().copy());
            logger.info("Starting TCC {} with configuration: {}", VERSION, appConfig);
            // Built from the freshly loaded config, so it must follow loadConfig.
            PhoneNumberFormatter.instance = new PhoneNumberFormatter(appConfig);

            HAState startState = decideHaState();
            logger.info("TCC starts in HA state: {}", startState);
            // Only an ACTIVE start creates and starts the phone system here.
            if (HAState.ACTIVE.equals(startState)) {
                PhoneSystemManager.getInstance().createAndStart();
            }
            // restVerticleId is still null here, so this call starts or stops services but never
            // redeploys the REST API.
            start(startState);
            // The saved state is loaded only after the phone system and the active services are
            // up, and never on a standby start.
            if (HAState.ACTIVE.equals(startState)) {
                stateManager.loadOnStart();
            }
            new ConfigMonitor().monitor();
            promise.complete(startState);
        }, false).compose(startState ->
                vertx.deployVerticle(new RestVerticle(this, startState))
                        .compose(restId -> {
                            // Stored before the health checker exists, so any later start(HAState)
                            // call finds the id and can redeploy.
                            restVerticleId = restId;
                            return isHaPair()
                                    ? vertx.deployVerticle(new HealthCheckerVerticle(this)).mapEmpty()
                                    : Future.<Void>succeededFuture();
                        })
        ).onComplete(result -> {
            // Any failure in the blocking setup or in either deployment ends up here and fails the
            // start, which main answers by closing Vert.x.
            if (result.succeeded()) {
                logger.info("TCC started");
                startPromise.complete();
            } else {
                logger.error("TCC failed to start", result.cause());
                startPromise.fail(result.cause());
            }
        });
    }

    private boolean isHaPair() {
        // A configured pair is any app.ha.state that HAState.fromString recognizes; a missing or
        // unknown value means a single node.
        return HAState.fromString(appConfig.getString("app.ha.state")) != null;
    }

    /**
     * Without app.ha.state the TCC runs alone and is ACTIVE. A primary (app.ha.state=active)
     * stands by if the secondary has already taken over; a secondary becomes ACTIVE only when no
     * active primary answers.
     */
    private HAState decideHaState() {
        HAState configuredState = HAState.fromString(appConfig.getString("app.ha.state"));
        if (configuredState == null) {
            return HAState.ACTIVE;
        }
        HAOtherTccStateChecker stateChecker = new HAOtherTccStateChecker();
        if (HAState.ACTIVE.equals(configuredState)) {
            HAState secondaryState = stateChecker.getOtherTccState(HARole.SECONDARY);
            // Example: a primary is configured active and the secondary answers ACTIVE, so this
            // node returns HOT_STANDBY. Any other answer, including null, returns ACTIVE.
            return HAState.ACTIVE.equals(secondaryState) ? HAState.HOT_STANDBY : HAState.ACTIVE;
        }
        HAState primaryState = stateChecker.getOtherTccState(HARole.PRIMARY);
        // A secondary keeps its configured state only while the primary reports ACTIVE; for
        // example, configured HOT_STANDBY with no active primary gives ACTIVE.
        return HAState.ACTIVE.equals(primaryState) ? configuredState : HAState.ACTIVE;
    }

    /**
     * An ACTIVE node processes the phone system's events and holds the link to the cloud; a
     * standby node stops both. A standby node that becomes ACTIVE (promote) gets its REST API
     * redeployed as ACTIVE, which serves the phone system now running and sends its capabilities
     * to the cloud.
     */
    @Override
    public synchronized void start(HAState newState) {
        logger.info("HA state change: {} -> {}", haState, newState);
        HAState previousState = haState;
        haState = newState;
        if (HAState.ACTIVE.equals(newState)) {
            // The null check makes repeated ACTIVE calls start only one processor thread.
            // stopActiveServices clears the field so the next promotion starts a fresh one.
            if (psEventProcessor == null) {
                psEventProcessor = new PSEventProcessor();
                Thread processorThread = new Thread(psEventProcessor, "PSEventProcessor");
                processorThread.start();
            }
            if (!cloudLinkStarted) {
                CCMDiscoveryService.getInstance().start();
                MetricsStore.start();
                cloudLinkStarted = true;
            }
            // Redeploys only on a change into ACTIVE and only after the first REST deployment;
            // going from ACTIVE to ACTIVE keeps the current REST verticle.
            if (restVerticleId != null && !HAState.ACTIVE.equals(previousState)) {
                redeployRestVerticle(newState);
            }
        } else {
            // Every non-ACTIVE state stops the same services, and the phone system itself is left
            // running.
            stopActiveServices();
        }
    }

    /**
     * Runs on this verticle's context, so the new RestVerticle is deployed as this one's child even
     * when the state change comes from a request the old RestVerticle is handling.
     */
    private void redeployRestVerticle(HAState newState) {
        context.runOnContext(v -> vertx.undeploy(restVerticleId)
                .compose(undeployed -> vertx.deployVerticle(new RestVerticle(this, newState)))
                .onSuccess(restId -> restVerticleId = restId)
                .onFailure(e -> logger.error("Failed to redeploy the REST API as {}", newState, e)));
    }

    private void stopActiveServices() {
        // Each part is stopped only if it was started, so calling this twice, or on a node that
        // was never ACTIVE, does nothing.
        if (cloudLinkStarted) {
            MetricsStore.stop();
            CCMDiscoveryService.getInstance().stop();
            cloudLinkStarted = false;
        }
        if (psEventProcessor != null) {
            psEventProcessor.stop();
            psEventProcessor = null;
        }
    }

    @Override
    public void stop() {
        logger.info("Stopping TCC");
        // Only an ACTIVE node saves state, matching start, which loads it only when ACTIVE.
        if (HAState.ACTIVE.equals(haState)) {
            stateManager.saveOnShutdown();
        }
        // Takes the same lock as start(HAState), so a concurrent state change cannot restart
        // services while they are being stopped.
        synchronized (this) {
            stopActiveServices();
        }
        // Phone systems are shut down on every node, whatever the HA state, after the event
        // processor and cloud link have stopped.
        PhoneSystemManager.getInstance().getConfiguredPhoneSystems().shutdownPs(false);
        logger.info("TCC stopped");
    }
}
