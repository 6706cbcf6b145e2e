/*
 * Builds a metrics map for each organization on a timer, puts it on the PhoneSystemManager queue
 * as a HeartbeatEvent, and keeps the latest one per organization in memory. start() creates one
 * daemon scheduler thread that runs sendHeartbeats. stop() shuts that thread down and clears the
 * field, so start() can run again later. Each round gathers the process-wide values once (host,
 * JVM, queue, timers, phone status), then copies them into each organization's map with that
 * organization's counters added. All state is static, and the private constructor keeps the class
 * from being instantiated.
 */
package com.evbenex.tcc.metrics;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.manager.OrganizationAffiliationConfigParser;
import com.evbenex.tcc.manager.psevents.HeartbeatEvent;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes the heartbeats: every "app.heartbeat.interval" seconds (default 60) once start() has run, a
 * HeartbeatEvent per organization with the metrics of MetricNames goes onto the event queue (and from
 * there to the cloud). The last heartbeat of each organization is kept for GET /api/metrics.
 */
public class MetricsStore {

    private static final Logger logger = LoggerFactory.getLogger(MetricsStore.class);

    /**
     * The scheduler thread writes this map while other threads read it through getLastHeartbeats,
     * hence the concurrent map. Each round replaces the entry of every organization it visits.
     */
    private static final Map<String, HeartbeatEvent> lastHeartbeats = new ConcurrentHashMap<>();
    /**
     * This field is null while stopped. It is guarded by the class lock, because start and stop
     * are both synchronized and both test it.
     */
    private static ScheduledExecutorService heartbeatExecutor;

    private MetricsStore() {
    }

    public static Collection<HeartbeatEvent> getLastHeartbeats() {
        // Returns a copy, so callers can iterate over it while the next round overwrites entries.
        return new ArrayList<>(lastHeartbeats.values());
    }

    public static synchronized void start() {
        // A second start does nothing, so at most one scheduler runs at a time.
        if (heartbeatExecutor != null) {
            return;
        }
        // The interval is both the initial delay and the period. The first heartbeat therefore
        // goes out one full interval after start, for example after 60 s with the default.
        int interval = MainVerticle.appConfig.getInt("app.heartbeat.interval", 60);
        heartbeatExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "tcc-heartbeat");
            // The thread is a daemon, so the scheduler never keeps the JVM alive at shutdown.
            thread.setDaemon(true);
            return thread;
        });
        heartbeatExecutor.scheduleAtFixedRate(MetricsStore::sendHeartbeats, interval, interval, TimeUnit.SECONDS);
        logger.info("Heartbeats every {} s", interval);
    }

    public static synchronized void stop() {
        if (heartbeatExecutor != null) {
            // shutdown lets a round that is already running finish but runs no further ones.
            heartbeatExecutor.shutdown();
            heartbeatExecutor = null;
        }
    }

    /**
     * Builds, keeps and queues a heartbeat for every organization.
     */
    public static void sendHeartbeats() {
        // Every exception is caught here, because an exception that escapes a scheduleAtFixedRate
        // task cancels all of its later runs.
        try {
            // The common values are collected once per round, so every organization's heartbeat in
            // that round carries the same common values.
            Map<String, Object> common = collectCommonMetrics();
            for (String org : OrganizationAffiliationConfigParser.getAllOrganizations()) {
                HeartbeatEvent heartbeat = new HeartbeatEvent(org, collectMetrics(org, common));
                lastHeartbeats.put(org, heartbeat);
                PhoneSystemManager.getInstance().addToQueue(heartbeat);
            }
        } catch (Exception e) {
            logger.error("Failed to send heartbeats", e);
        }
    }

    private static Map<String, Object> collectCommonMetrics() {
        Map<String, Object> metrics = new LinkedHashMap<>();
        Runtime runtime = Runtime.getRuntime();
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        File disk = new File(".");

        metrics.put(MetricNames.TCC_HOST_CPU_CORES, runtime.availableProcessors());
        metrics.put(MetricNames.TCC_HOST_DISK_AVAILABLE, disk.getUsableSpace());
        // This check keeps the division from dividing by zero; if the total space reads 0, the
        // utilization key is left out. The long arithmetic truncates: a total of 500 with 125
        // usable gives 100*375/500 = 75.
        if (disk.getTotalSpace() > 0) {
            metrics.put(MetricNames.TCC_HOST_DISK_UTILIZATION,
                    100 * (disk.getTotalSpace() - disk.getUsableSpace()) / disk.getTotalSpace());
        }
        metrics.put(MetricNames.TCC_JVM_MEMORY_AVAILABLE, runtime.maxMemory() - usedMemory);
        // Gives the percent of the maximum heap as a whole number, truncated: 300 MB used of 1024
        // MB gives 29.
        metrics.put(MetricNames.TCC_JVM_MEMORY_UTILIZATION, 100 * usedMemory / runtime.maxMemory());
        metrics.put(MetricNames.TCC_JVM_THREADS, Thread.activeCount());
        metrics.put(MetricNames.TCC_APP_UPTIME, ManagementFactory.getRuntimeMXBean().getUptime());

        PhoneSystemManager phoneSystemManager = PhoneSystemManager.getInstance();
        metrics.put(MetricNames.TCC_APP_QUEUE_SIZE, phoneSystemManager.getQueueSize());
        // For a timer that was never recorded, getTimer returns an empty TimerStats, so these
        // values read 0 until the first recording.
        metrics.put(MetricNames.TCC_APP_QUEUE_WAIT_AVG, TfMetrics.getTimer(MetricNames.TCC_APP_QUEUE_WAIT_AVG).getAverage());
        TfMetrics.TimerStats commands = TfMetrics.getTimer(MetricNames.TCC_APP_COMMANDS);
        metrics.put(MetricNames.TCC_APP_COMMANDS_RESPONSE_AVG, commands.getAverage());
        metrics.put(MetricNames.TCC_APP_COMMANDS_RESPONSE_MAX, commands.getMax());
        metrics.put(MetricNames.TCC_EXTENSION_MONITORED, StateTracker.getMonitoredExtensionsCount());
        // The phone status has its own catch, so a failure only drops the TCC_PHONE_STATUS key
        // instead of the whole heartbeat.
        try {
            PsStatus psStatus = phoneSystemManager.getConfiguredPhoneSystems().getPhoneSystemStatus();
            metrics.put(MetricNames.TCC_PHONE_STATUS, psStatus.toJson());
        } catch (Exception e) {
            logger.warn("Failed to get phone system status for heartbeat", e);
        }
        return metrics;
    }

    private static Map<String, Object> collectMetrics(String org, Map<String, Object> common) {
        // Starts from a copy of the common map, so adding one organization's values never changes
        // what the next organization starts from.
        Map<String, Object> metrics = new LinkedHashMap<>(common);
        // These are the per-organization counters. For each one, TfMetrics.getCounter adds the
        // counts recorded without an organization to the organization's own count.
        metrics.put(MetricNames.TCC_USERS_ACTIVE, StateTracker.getActiveUsersCount(org));
        metrics.put(MetricNames.TCC_APP_COMMANDS_SUCCESS, TfMetrics.getCounter(MetricNames.TCC_APP_COMMANDS_SUCCESS, org));
        metrics.put(MetricNames.TCC_APP_COMMANDS_FAIL, TfMetrics.getCounter(MetricNames.TCC_APP_COMMANDS_FAIL, org));
        metrics.put(MetricNames.TCC_USERS_LOGINS_SUCCESS, TfMetrics.getCounter(MetricNames.TCC_USERS_LOGINS_SUCCESS, org));
        metrics.put(MetricNames.TCC_USERS_LOGINS_FAIL, TfMetrics.getCounter(MetricNames.TCC_USERS_LOGINS_FAIL, org));
        metrics.put(MetricNames.TCC_CALLS_PROCESSED, TfMetrics.getCounter(MetricNames.TCC_CALLS_PROCESSED, org));
        return metrics;
    }
}
