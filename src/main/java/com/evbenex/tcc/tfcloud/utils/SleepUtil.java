/*
 * Blocks the current thread for a while without making callers handle InterruptedException.
 */
package com.evbenex.tcc.tfcloud.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SleepUtil {
    private static final Logger logger = LoggerFactory.getLogger(SleepUtil.class);

    /**
     * Sleeps for the given milliseconds. An interrupt ends the sleep early and is kept on the
     * thread.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            logger.warn("Sleep interrupted");
            // Restores the interrupt flag that the exception cleared, so the caller's loop or next
            // blocking call can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
