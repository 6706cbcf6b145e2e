/*
 * Counts failures and switches to OPEN, calling the registered failover action, once failures have
 * gone on longer than the configured period; reset() returns it to CLOSED. Only fail() and reset()
 * are synchronized; state() and failureCount() read without locking.
 */
package com.evbenex.tcc.ha;

import io.vertx.core.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CircuitBreaker {
    private static final Logger logger = LoggerFactory.getLogger(CircuitBreaker.class);
    private final long maxFailingPeriod;
    private int failureCount = 0;
    private long failingStart = 0;
    private CircuitBreakerState state = CircuitBreakerState.CLOSED;
    private Handler<Void> failoverAction;

    /**
     * The period is in milliseconds, because fail() compares it against System.currentTimeMillis
     * differences.
     */
    public CircuitBreaker(long maxFailingPeriod) {
        this.maxFailingPeriod = maxFailingPeriod;
    }

    public void openHandler(Handler<Void> action) {
        this.failoverAction = action;
    }

    public CircuitBreakerState state() {
        return state;
    }

    public int failureCount() {
        return failureCount;
    }

    /**
     * The first failure records the start time and later failures measure elapsed time from it, so
     * openHandler() must be set before a failure can exceed the period. Example with a 5000 ms
     * period: failures at 0, 3000 and 6000 ms give HALF_OPEN, HALF_OPEN, then OPEN since 6000 >
     * 5000. Every later fail() past the period calls the action again.
     */
    public synchronized void fail() {
        failureCount++;
        if (failureCount == 1) {
            failingStart = System.currentTimeMillis();
        }
        if (failingStart != 0 && System.currentTimeMillis() - failingStart > maxFailingPeriod) {
            logger.info("Circuit breaker is open");
            state = CircuitBreakerState.OPEN;
            failoverAction.handle(null);
        } else {
            state = CircuitBreakerState.HALF_OPEN;
            logger.info("Circuit breaker is half open");
        }
    }

    public synchronized void reset() {
        failureCount = 0;
        failingStart = 0;
        state = CircuitBreakerState.CLOSED;
        logger.info("Circuit breaker is closed");
    }

    public enum CircuitBreakerState {OPEN, HALF_OPEN, CLOSED}

}
