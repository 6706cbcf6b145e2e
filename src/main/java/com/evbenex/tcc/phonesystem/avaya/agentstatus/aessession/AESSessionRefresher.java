/*
 * Keeps the AES session alive by running the poller's session refresh at a fixed rate on a
 * single-thread scheduler. The constructor derives the period from application config. start
 * creates the scheduler and schedules the task. stop cancels the task and shuts the scheduler
 * down, but only once start has run, since it checks for a scheduled task first.
 */
package com.evbenex.tcc.phonesystem.avaya.agentstatus.aessession;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.phonesystem.avaya.agentstatus.smartpoll.AgentStatusPoller;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An AESSession request is periodically resent to the CM API to keep the session
 * alive even when no agent status polling is happening.
 */
public class AESSessionRefresher {

    private static final Logger logger = LoggerFactory.getLogger(AESSessionRefresher.class);

    private RefreshWork work;
    private ScheduledFuture<?> scheduledFuture;
    /**
     * The first refresh runs 60 seconds after start.
     */
    private int initialDelay = 1 * 60;
    private int period;
    private ScheduledExecutorService scheduledExecutorService;

    public AESSessionRefresher(AgentStatusPoller statusPoller) {
        work = new RefreshWork(statusPoller);
        Integer sessionDuration = MainVerticle.appConfig.getInt("avayaaes.agentstatus.requested.session.duration", 180);
        // An explicit refresh period overrides the derived one. Without that key the period is a
        // third of the requested session duration, for example 180 / 3 = 60 seconds.
        Integer sessionRefreshPeriod = MainVerticle.appConfig.getInt("avayaaes.session.refresh.period", null);
        if (sessionRefreshPeriod != null) {
            this.period = sessionRefreshPeriod;
        } else {
            this.period = sessionDuration / 3;
        }
        // Lower bound on the period: a configured or derived value under 60 is raised to 60. For
        // example, a 150-second session gives 150 / 3 = 50, which becomes 60.
        if (this.period < 60) {
            logger.warn("Session Refresh period cannot be smaller than 60 secs. Please check configuration. Using default 60 secs");
            this.period = 60;
        }
    }

    public void start() {
        logger.info("Starting AES Session Refresher with initial delay: {} secs, refresh period: {} secs",
                initialDelay, period);
        // A new scheduler is created on each start, so a stopped refresher can be started again.
        this.scheduledExecutorService = Executors.newScheduledThreadPool(1);
        this.scheduledFuture = this.scheduledExecutorService.scheduleAtFixedRate(work, initialDelay, period, TimeUnit.SECONDS);
    }

    public void stop() {
        if (this.scheduledFuture != null) {
            logger.info("Stopping AES session refresher");
            // cancel(true) also interrupts a refresh that is running at that moment.
            this.scheduledFuture.cancel(true);
            this.scheduledExecutorService.shutdown();
        }
    }

    /**
     * Task body: each scheduled run calls the poller's refreshAesSession, which does the actual
     * request.
     */
    private class RefreshWork implements Runnable {
        private AgentStatusPoller poller;

        public RefreshWork(AgentStatusPoller statusPoller) {
            this.poller = statusPoller;
        }

        @Override
        public void run() {
            logger.debug("Refreshing AES Session");
            poller.refreshAesSession();
        }
    }
}
