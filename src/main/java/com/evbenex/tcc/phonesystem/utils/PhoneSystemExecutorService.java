/*
 * Wraps a fixed-size ExecutorService and records the timeout and pool size it was built with.
 * Tasks go in through submitRunnable and submitCallable. reInitialize swaps in a new pool and
 * shuts the old one down gently. shutdown stops the current pool, waiting up to serviceTimeout
 * milliseconds before interrupting its tasks. The two default getters report the constants, and
 * the other two report the live settings.
 */
package com.evbenex.tcc.phonesystem.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fixed thread pool on which a phone system adapter runs its switch requests (answer, hold, transfer,
 * ...) off the caller's thread. The pool size and the shutdown timeout can be changed at run time with
 * reInitialize.
 */
public class PhoneSystemExecutorService {

    private static final Logger logger = LoggerFactory.getLogger(PhoneSystemExecutorService.class);

    /**
     * In milliseconds; shutdown() waits this long before forcing cancellation.
     */
    private static final long DEFAULT_TIMEOUT = 1000;
    private static final int DEFAULT_THREAD_POOL_SIZE = 16;

    /**
     * init resets both of these together each time the pool is replaced.
     */
    private long serviceTimeout;
    private int threadPoolSize;

    /**
     * Every submit reads this field, so after reInitialize new tasks go to the new pool.
     */
    private ExecutorService executorService;

    public PhoneSystemExecutorService() {
        this(DEFAULT_TIMEOUT, DEFAULT_THREAD_POOL_SIZE);
    }

    public PhoneSystemExecutorService(long serviceTimeout, int threadPoolSize) {
        init(serviceTimeout, threadPoolSize);
    }

    /**
     * Used by both the constructor and reInitialize. A pool size below 1 makes newFixedThreadPool
     * throw IllegalArgumentException, and the two settings are assigned before that call.
     */
    private void init(long serviceTimeout, int threadPoolSize) {
        this.serviceTimeout = serviceTimeout;
        this.threadPoolSize = threadPoolSize;
        logger.info("Initializing ExecutorService...");
        executorService = Executors.newFixedThreadPool(threadPoolSize);
        logger.info("Creating ExecutorService completed successfully with thread pool size:{} and timeout: {}",
                threadPoolSize, serviceTimeout);
    }

    /**
     * Replaces the pool by one with the new settings. The old pool takes no new tasks; the tasks it
     * already holds still run to their end.
     */
    public synchronized void reInitialize(long serviceTimeout, int threadPoolSize) {
        // The old pool is captured before init overwrites the field, and it is shut down only
        // after the new pool is in place, so the field never points at a pool that has been shut
        // down.
        ExecutorService oldExecutorService = executorService;
        init(serviceTimeout, threadPoolSize);
        oldExecutorService.shutdown();
    }

    /**
     * Throws RejectedExecutionException once the pool has been shut down.
     */
    public Future<?> submitRunnable(Runnable runnable) {
        return executorService.submit(runnable);
    }

    public <T> Future<T> submitCallable(Callable<T> callable) {
        return executorService.submit(callable);
    }

    /**
     * Running tasks get up to serviceTimeout ms to finish. After that, shutdownNow interrupts them,
     * and queued tasks that never started are dropped.
     */
    public void shutdown() {
        logger.info("Shutting down Executor Service...");

        // Disable new tasks from being submitted
        executorService.shutdown();
        try {
            // Wait a while for existing tasks to terminate
            if (!executorService.awaitTermination(serviceTimeout, TimeUnit.MILLISECONDS)) {
                // Cancel currently executing tasks
                executorService.shutdownNow();
            }
        } catch (InterruptedException ie) {
            // (Re-)Cancel if current thread also interrupted
            executorService.shutdownNow();
            // Restoring the interrupt flag lets the caller still see that it was interrupted.
            Thread.currentThread().interrupt();
        }

        logger.info("Shutting down Executor Service was successful.");
    }

    /**
     * Reports on the current pool only; a pool retired by reInitialize is not reflected.
     */
    public boolean isShutdown() {
        return executorService.isShutdown();
    }

    public Long getDefaultTimeout() {
        return DEFAULT_TIMEOUT;
    }

    public Integer getDefaultThreadPoolSize() {
        return DEFAULT_THREAD_POOL_SIZE;
    }

    public Long getServiceTimeout() {
        return serviceTimeout;
    }

    public Integer getThreadPoolSize() {
        return threadPoolSize;
    }
}
