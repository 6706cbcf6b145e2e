package com.evbenex.tcc.phonesystem.ciscoucm;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CiscoUCMExecutorService {

    private static final Logger logger = LoggerFactory.getLogger(CiscoUCMExecutorService.class);

    /**
     * In milliseconds; shutdown() waits this long before forcing cancellation.
     */
    private final long DEFAULT_TIMEOUT = 1000;
    private final int DEFAULT_THREAD_POOL_SIZE = 16;

    private long serviceTimeout = DEFAULT_TIMEOUT;
    private int threadPoolSize = DEFAULT_THREAD_POOL_SIZE;

    private ExecutorService executorService;

    /**
     * Only tasks sent through submitRunnable and submitCallable are recorded here; tasks run
     * through invokeAll are not.
     */
    private List<Future<?>> submittedTasksFutures;

    public CiscoUCMExecutorService() {
        init(DEFAULT_TIMEOUT, DEFAULT_THREAD_POOL_SIZE);
    }

    public CiscoUCMExecutorService(long serviceTimeout, int threadPoolSize) {
        this.serviceTimeout = serviceTimeout;
        this.threadPoolSize = threadPoolSize;
        init(serviceTimeout, threadPoolSize);
    }

    /**
     * Creates a fixed thread pool executor service and starts a new list of submitted task futures.
     *
     * @param serviceTimeout timeout for ExecutorService (only logged here)
     * @param threadPoolSize thread pool size
     */
    public void init(long serviceTimeout, int threadPoolSize) {
        // Each call replaces both the futures list and the pool; the previous pool is not shut
        // down here.
        submittedTasksFutures = new LinkedList<>();

        logger.info("Initializing ExecutorService...");
        executorService = Executors.newFixedThreadPool(threadPoolSize);
        logger.info("Creating ExecutorService completed successfully with thread pool size:{} and timeout: {}",
                threadPoolSize, serviceTimeout);
    }


    /**
     * Invoke submit method on ExecutorService and return result
     *
     * @param runnable Runnable object which contains application logic for one task
     * @return Runnable future for single task
     */
    public Future<?> submitRunnable(Runnable runnable) {
        Future<?> future = executorService.submit(runnable);
        submittedTasksFutures.add(future);
        return future;
    }


    /**
     * Invoke submit method on ExecutorService and return result
     *
     * @param callable Callable object which contains application logic for one task
     * @return Callable future for single task
     */
    public <T> Future<T> submitCallable(Callable<T> callable) {
        Future<T> future = executorService.submit(callable);
        submittedTasksFutures.add(future);
        return future;
    }


    /**
     * Blocks the calling thread until the ExecutorService has terminated or the timeout elapses
     * */
    public boolean awaitTermination(long timeout, TimeUnit timeUnit) {
        try {
            return executorService.awaitTermination(timeout, timeUnit);
        } catch (InterruptedException e) {
            logger.error("Error occurred when calling awaitTermination on executorService.", e);
        }
        return false;
    }


    /**
     * Blocks until every task has finished. Returns null if interrupted while waiting.
     */
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) {
        try {
            return executorService.invokeAll(tasks);
        } catch (InterruptedException e) {
            logger.error("Exception occurred when executing executorService.invokeAll", e);
        }
        return null;
    }


    /**
     * Method for returning state of executor service (terminated or not)
     * @return true if all tasks have completed following shut down
     * */
    public boolean isTerminated() {
        return executorService.isTerminated();
    }



    /**
     * Shutting down Executor Service
     *
     * */
    public void shutdown() {
        logger.info("Shutting down Executor Service...");

        // Disable new tasks from being submitted
        executorService.shutdown();
        // Running tasks get up to serviceTimeout ms to finish. After that, shutdownNow interrupts
        // them, and queued tasks that never started are dropped without being reported.
        try {
            // Wait a while for existing tasks to terminate
            if (!executorService.awaitTermination(serviceTimeout, TimeUnit.MILLISECONDS)) {
                // Cancel currently executing tasks
                executorService.shutdownNow();
            }
        } catch (InterruptedException ie) {
            // (Re-)Cancel if current thread also interrupted
            executorService.shutdownNow();
        }

        // Logged even when tasks had to be cancelled.
        logger.info("Shutting down Executor Service was successful.");
    }

    /**
     * Check whether executor service is shut down or not
     *
     * @return true if executor service is shut down, else false
     * */
    public boolean isShutdown() {
        return executorService.isShutdown();
    }



    /**
     * Returns the live list, so later submissions show up in it.
     */
    public List<Future<?>> getAllTasksFutures() {
        return submittedTasksFutures;
    }
}
