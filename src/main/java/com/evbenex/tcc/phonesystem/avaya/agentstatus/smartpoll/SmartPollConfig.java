/*
 * Reads the smart poll settings from properties once, in the constructor; the values never change
 * afterwards.
 */
package com.evbenex.tcc.phonesystem.avaya.agentstatus.smartpoll;

import java.util.Properties;

/**
 * Smart poll settings: how many agent-state requests may be in flight at once, and how often an
 * agent of high priority (logged in) and of low priority (logged out) is polled, in milliseconds.
 */
public class SmartPollConfig {

    private static final String PROP_POOL_SIZE = "avayaaes.agentstatus.smartpoll.pool.size";
    private static final String PROP_HIGH_PRIORITY_PERIOD = "avayaaes.agentstatus.smartpoll.high.priority.period";
    private static final String PROP_LOW_PRIORITY_PERIOD = "avayaaes.agentstatus.smartpoll.low.priority.period";

    private final int poolSize;
    private final long highPriorityPeriod;
    private final long lowPriorityPeriod;

    public SmartPollConfig(Properties config) {
        // Defaults are a pool of 10 requests, high priority every 2000 ms and low priority every
        // 60000 ms. Values are trimmed, so " 5 " reads as 5. Text that is not a number throws
        // NumberFormatException from the constructor.
        this.poolSize = Integer.parseInt(config.getProperty(PROP_POOL_SIZE, "10").trim());
        this.highPriorityPeriod = Long.parseLong(config.getProperty(PROP_HIGH_PRIORITY_PERIOD, "2000").trim());
        this.lowPriorityPeriod = Long.parseLong(config.getProperty(PROP_LOW_PRIORITY_PERIOD, "60000").trim());
    }

    public int getPoolSize() {
        return poolSize;
    }

    public long getHighPriorityPeriod() {
        return highPriorityPeriod;
    }

    public long getLowPriorityPeriod() {
        return lowPriorityPeriod;
    }
}
