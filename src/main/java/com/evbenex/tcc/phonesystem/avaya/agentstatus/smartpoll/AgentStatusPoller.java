/*
 * Schedules agent-state requests on one daemon thread and hands each chosen agent to a WorkerPool.
 * Priority moves, deletes and the pick of the next agent share this object's lock, so the sets and
 * poll times change under one thread at a time. Single polls go through a lock-free queue instead.
 * Nothing is polled until start runs, stopPolling ends the loop, and the connector methods pass
 * straight to the pool.
 */
package com.evbenex.tcc.phonesystem.avaya.agentstatus.smartpoll;

import com.evbenex.tcc.phonesystem.avaya.AvayaAESServer;
import com.evbenex.tcc.phonesystem.avaya.CmapiConnectorParameters;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls the agent states through the worker pool on its own thread. Agents of high priority
 * (logged in) are polled every high priority period, agents of low priority (logged out) every low
 * priority period; a single poll is sent before any of them. Of the agents that are due, the one
 * polled longest ago goes first, and a request is only sent when the pool has a free worker.
 */
public class AgentStatusPoller {
    private static final Logger logger = LoggerFactory.getLogger(AgentStatusPoller.class);
    /**
     * Pause in milliseconds when no agent is due.
     */
    private static final long IDLE_SLEEP = 100;
    /**
     * Pause in milliseconds between checks for a free worker.
     */
    private static final long WORKER_WAIT_SLEEP = 10;

    private final SmartPollConfig smartPollConfig;
    private final WorkerPool workerPool;

    /**
     * Insertion order decides ties: among agents with equal last poll times, the one added first
     * wins. A move appends the agent at the end of its new set.
     */
    private final Set<String> highPriorityAgents = new LinkedHashSet<>();
    private final Set<String> lowPriorityAgents = new LinkedHashSet<>();
    /**
     * A missing entry means never polled. Entries survive priority moves and are removed only by
     * deleteAgent.
     */
    private final Map<String, Long> lastPollTimes = new HashMap<>();
    /**
     * A concurrent queue lets doSinglePoll add without taking the lock.
     */
    private final ConcurrentLinkedQueue<String> singlePolls = new ConcurrentLinkedQueue<>();

    /**
     * Volatile, so the loop thread sees the write made by stopPolling.
     */
    private volatile boolean polling;
    private Thread pollingThread;

    public AgentStatusPoller(SmartPoll smartPoll, SmartPollConfig smartPollConfig, CmapiConnectorParameters cmapiConnectorParameters) {
        this.smartPollConfig = smartPollConfig;
        this.workerPool = new WorkerPool(smartPoll, smartPollConfig.getPoolSize(), cmapiConnectorParameters);
    }

    /**
     * With pollNow the agent's state is also asked for at once, as after a login or hook change.
     */
    public synchronized void moveToHighPriority(String agentId, boolean pollNow) {
        lowPriorityAgents.remove(agentId);
        highPriorityAgents.add(agentId);
        logger.debug("Agent {} moved to high priority polling", agentId);
        if (pollNow) {
            doSinglePoll(agentId);
        }
    }

    public synchronized void moveToLowPriority(String agentId, boolean pollNow) {
        highPriorityAgents.remove(agentId);
        lowPriorityAgents.add(agentId);
        logger.debug("Agent {} moved to low priority polling", agentId);
        if (pollNow) {
            doSinglePoll(agentId);
        }
    }

    public synchronized void deleteAgent(String agentId) {
        highPriorityAgents.remove(agentId);
        lowPriorityAgents.remove(agentId);
        lastPollTimes.remove(agentId);
        logger.debug("Agent {} removed from polling", agentId);
    }

    public void doSinglePoll(String agentId) {
        singlePolls.add(agentId);
    }

    public synchronized void start() {
        // A running thread is kept, so a second start does nothing. After stopPolling the field is
        // null again, and start creates a fresh thread.
        if (pollingThread != null) {
            return;
        }
        polling = true;
        pollingThread = new Thread(this::pollLoop, "AgentStatusPoller");
        // A daemon thread never keeps the JVM running on its own.
        pollingThread.setDaemon(true);
        pollingThread.start();
        logger.info("Agent status polling started");
    }

    public synchronized void stopPolling() {
        polling = false;
        if (pollingThread != null) {
            // The interrupt ends a sleep at once, and the loop then exits through the
            // InterruptedException branch.
            pollingThread.interrupt();
            pollingThread = null;
        }
        logger.info("Agent status polling stopped");
    }

    public void stopMonitorPool() {
        workerPool.stopConnector();
    }

    public void restoreConnection() {
        workerPool.reconnectConnector();
    }

    public void refreshAesSession() {
        workerPool.refreshSession();
    }

    public void changeServer(AvayaAESServer aesServer) {
        workerPool.changeServer(aesServer);
    }

    private void pollLoop() {
        while (polling) {
            try {
                // The agent is chosen before waiting for a worker, so its poll time is already
                // recorded at this point.
                String agentId = nextAgentToPoll(System.currentTimeMillis());
                if (agentId == null) {
                    Thread.sleep(IDLE_SLEEP);
                    continue;
                }
                // Sending waits in 10 ms steps until the pool has room; a stop during this wait
                // skips the send.
                while (polling && !workerPool.isWorkerAvailable()) {
                    Thread.sleep(WORKER_WAIT_SLEEP);
                }
                if (polling) {
                    logger.trace("Polling state of agent {}", agentId);
                    workerPool.startWork(agentId);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag before leaving the loop.
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                // Any other failure is logged, and the loop goes on with the next agent.
                logger.error("Agent status polling failed", e);
            }
        }
    }

    /**
     * Picks the next agent to poll and records the time of its poll; null when none is due.
     */
    synchronized String nextAgentToPoll(long now) {
        // Queued single polls come first and ignore due times. Such an agent need not be in either
        // set, yet its poll time is still recorded.
        String agentId = singlePolls.poll();
        if (agentId == null) {
            // High-priority agents are checked first, so due low-priority agents wait while any
            // high-priority agent is due.
            agentId = longestWaiting(highPriorityAgents, now - smartPollConfig.getHighPriorityPeriod());
        }
        if (agentId == null) {
            agentId = longestWaiting(lowPriorityAgents, now - smartPollConfig.getLowPriorityPeriod());
        }
        if (agentId != null) {
            // Recording the time here, under the lock, stops the same agent from being picked
            // again on the next turn.
            lastPollTimes.put(agentId, now);
        }
        return agentId;
    }

    private String longestWaiting(Set<String> agents, long dueBefore) {
        String selected = null;
        long selectedTime = Long.MAX_VALUE;
        for (String agentId : agents) {
            // A never-polled agent gets Long.MIN_VALUE, so it is always due and ahead of all
            // others. Example: now 10000 with a high period of 2000 gives dueBefore 8000. An agent
            // polled at 7500 is due and one at 8500 is not; between 7000 and 7500, the 7000 one is
            // picked.
            long lastPollTime = lastPollTimes.getOrDefault(agentId, Long.MIN_VALUE);
            // Strict less-than keeps the earlier agent when times are equal.
            if (lastPollTime <= dueBefore && lastPollTime < selectedTime) {
                selected = agentId;
                selectedTime = lastPollTime;
            }
        }
        return selected;
    }
}
