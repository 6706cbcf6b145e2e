/*
 * Runs a health check on its own one-thread scheduler and, once a subclass's doHealthCheck decides
 * the condition is met, calls the listener callback that matches the failover type. The
 * constructor takes the interval and retry limit from the config and sets retries to that limit.
 * Start schedules run every checkInterval seconds after a 30-second delay. Stop cancels the task
 * and shuts the scheduler down, so an instance cannot be started again after stop. Subclasses
 * share retries and healthCheckStatus across runs.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.failover;

import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseConfig;
import com.evbenex.tcc.phonesystem.ciscofinesse.failover.factory.HealthCheckFactory;

import java.net.URISyntaxException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HealthChecker implements Runnable {

    protected static final Logger logger = LoggerFactory.getLogger(HealthChecker.class);

    protected FinesseHealthCheck finesseHealthCheck;

    protected FinesseFailoverListener listener;
    protected final Integer maxRetries;
    protected final Integer checkInterval;
    private final FinesseFailoverType failoverType;

    /**
     * scheduleAtFixedRate never runs the task concurrently with itself, so the fields below are
     * only touched by one check at a time.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * The failover subclass counts this down on each failed check and resets it to maxRetries on
     * success.
     */
    protected Integer retries;

    /**
     * Starts true, so the server is treated as up until the first probe says otherwise.
     */
    protected boolean healthCheckStatus = true;

    private ScheduledFuture<?> heartbeatHandle;

    public HealthChecker(FinesseFailoverListener listener, FinesseHealthCheck finesseHealthCheck, CiscoFinesseConfig config, FinesseFailoverType failoverType) {
        this.listener = listener;
        this.finesseHealthCheck = finesseHealthCheck;
        this.checkInterval = config.getHealthCheckInterval();
        this.maxRetries = config.getHealthCheckMaxRetries();
        this.retries = this.maxRetries;
        this.failoverType = failoverType;
    }

    /**
     * Builds the probe from the config through HealthCheckFactory. A host value without an
     * address:port pair makes this constructor throw IllegalArgumentException.
     */
    public HealthChecker(FinesseFailoverListener listener, CiscoFinesseConfig config, FinesseFailoverType failoverType) {
        this(listener, new HealthCheckFactory().getHealthCheck(config, failoverType),
                config, failoverType);
    }

    protected abstract void doHealthCheck() throws URISyntaxException;

    public void start() {
        logger.info("Starting health check for: {}.", finesseHealthCheck);
        // For example, with checkInterval 10 the first check runs 30 seconds after start, then at
        // 40, 50 and so on. A non-positive interval is rejected by the scheduler.
        heartbeatHandle = scheduler.scheduleAtFixedRate(this, 30L, checkInterval, TimeUnit.SECONDS);
    }

    public void stop() {
        // start must have run first, since only start sets the handle. Passing true interrupts the
        // thread of a check in progress.
        heartbeatHandle.cancel(true);
        scheduler.shutdownNow();
    }

    @Override
    public void run() {
        // Runtime exceptions are caught and logged as well, since any exception leaving run()
        // cancels all later scheduled runs.
        try {
            doHealthCheck();
        } catch (URISyntaxException e) {
            logger.error("Failed to perform failover health check for: {}.", finesseHealthCheck);
        } catch (RuntimeException e) {
            logger.error("Failed to perform failover health check for: {}.", finesseHealthCheck, e);
        }
    }

    public ScheduledFuture<?> getHeartbeatHandle() {
        return this.heartbeatHandle;
    }

    /**
     * Called by subclasses once their condition holds; each failover type maps to exactly one
     * listener callback.
     */
    protected void initiateFailover() {
        switch (this.failoverType) {
            case FINESSE_FAILOVER:
                listener.onFinesseFailover();
                break;
            case UCM_FAILOVER:
                listener.onFinesseUCMFailover();
                break;
            case FINESSE_FAILBACK:
                listener.onFinesseFailback();
                break;
            case UCM_FAILBACK:
                listener.onFinesseUCMFailback();
                break;
            default:
                logger.warn("Failover type {} is not recognized as valid failover type. Failover procedure will not start.", failoverType);
        }
    }
}
