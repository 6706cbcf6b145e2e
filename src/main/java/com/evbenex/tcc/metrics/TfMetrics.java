/*
 * Keeps static counters keyed by metric name and then by organization, and timers keyed by name.
 * Code across TCC writes them, and MetricsStore reads them each heartbeat round. Nothing is ever
 * reset, so the values are totals since the process started.
 */
package com.evbenex.tcc.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters (overall or per organization) and timers of TCC, read into the heartbeats by MetricsStore.
 * Names are those of MetricNames.
 */
public class TfMetrics {

    /**
     * This key collects counts made without an organization, including calls that pass a null org.
     */
    private static final String NO_ORG = "";

    private static final Map<String, Map<String, AtomicLong>> counters = new ConcurrentHashMap<>();
    private static final Map<String, TimerStats> timers = new ConcurrentHashMap<>();

    private TfMetrics() {
    }

    public static void incCounter(String name) {
        incCounter(name, NO_ORG);
    }

    public static void incCounter(String name, String org) {
        counters.computeIfAbsent(name, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(org == null ? NO_ORG : org, k -> new AtomicLong())
                .incrementAndGet();
    }

    /**
     * The count of the organization, with the counts made for no organization added.
     */
    public static long getCounter(String name, String org) {
        Map<String, AtomicLong> byOrg = counters.get(name);
        if (byOrg == null) {
            return 0;
        }
        // getOrDefault with a fresh AtomicLong reads 0 without adding an entry. With NO_ORG at 3
        // and org "a" at 5, getCounter(name, "a") returns 8, and getCounter(name, null) returns 3.
        long count = byOrg.getOrDefault(NO_ORG, new AtomicLong()).get();
        if (org != null && !NO_ORG.equals(org)) {
            count += byOrg.getOrDefault(org, new AtomicLong()).get();
        }
        return count;
    }

    /**
     * Runs the task and records how long it took, also when it throws.
     */
    public static void recTimer(String name, Runnable task) {
        long start = System.currentTimeMillis();
        try {
            task.run();
        } finally {
            // The time is recorded in finally, so a failing task still counts, and its exception
            // still propagates.
            recTime(name, System.currentTimeMillis() - start);
        }
    }

    /**
     * Records the time from startTs (epoch ms) until now.
     */
    public static void recTimer(String name, long startTs) {
        recTime(name, System.currentTimeMillis() - startTs);
    }

    public static TimerStats getTimer(String name) {
        // An unknown name gets a new, unstored TimerStats, so reading never creates timers.
        return timers.getOrDefault(name, new TimerStats());
    }

    private static void recTime(String name, long durationMs) {
        timers.computeIfAbsent(name, k -> new TimerStats()).record(durationMs);
    }

    /**
     * Count, average, maximum and latest of the recorded times, in ms.
     */
    public static class TimerStats {
        private long count;
        private long total;
        private long max;
        private long latest;

        /**
         * The method is synchronized, so the four fields always change together; readers see
         * consistent values.
         */
        synchronized void record(long durationMs) {
            count++;
            total += durationMs;
            max = Math.max(max, durationMs);
            latest = durationMs;
        }

        public synchronized long getCount() {
            return count;
        }

        public synchronized long getAverage() {
            // Integer division truncates, so times of 10 and 15 ms give an average of 12. With no
            // recordings the average is 0.
            return count == 0 ? 0 : total / count;
        }

        public synchronized long getMax() {
            // max starts at 0, so it never reports a value below 0.
            return max;
        }

        public synchronized long getLatest() {
            return latest;
        }
    }
}
