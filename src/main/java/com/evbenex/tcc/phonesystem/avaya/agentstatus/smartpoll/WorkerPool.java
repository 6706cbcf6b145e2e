/*
 * Limits how many agent state requests are outstanding at once over one connector. A caller checks
 * isWorkerAvailable before startWork; startWork takes an invoke id from the connector, records a
 * pending entry and sends the request. The pool passes itself to the connector as its
 * WorkFinishedNotifier: onWorkFinished removes an entry by invoke id, and onRecovery wipes all
 * pending and dropped state. Entries older than the request timeout are counted as dropped, and
 * once enough accumulate, the pool forces a reconnect.
 */
package com.evbenex.tcc.phonesystem.avaya.agentstatus.smartpoll;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.phonesystem.avaya.AvayaAESServer;
import com.evbenex.tcc.phonesystem.avaya.CmapiConnectorParameters;
import com.evbenex.tcc.phonesystem.avaya.agentstatus.AgentStatusPollPriorityModifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkerPool implements WorkFinishedNotifier {
    private static final Logger logger = LoggerFactory.getLogger(WorkerPool.class);
    private final int poolsize; // maximum workers in the pool (maximum number of simultaneous agent polling request sent to CM API at a same time)
    private final SmartCmapiXMLConnector cmapiConnector;
    /**
     * Pending requests, one entry per invoke id, wrapped in a synchronized list by the
     * constructor.
     */
    private final List<CMApiInvoke> invokes;
    /**
     * Timed-out requests, kept across calls to isWorkerAvailable until their count reaches
     * maxDroppedRequests or onRecovery clears them.
     */
    private final ArrayList<CMApiInvoke> droppedInvokes = new ArrayList<>();
    private final int maxDroppedRequests = MainVerticle.appConfig.getInt("avayaaes.agentstatus.smartpoll.max.dropped.requests", 100); // how many failed requests should trigger the re-connection;
    private final int requestTimeout = MainVerticle.appConfig.getInt("avayaaes.agentstatus.smartpoll.request.timeout", 30000); //wait time for response in milliseconds

    public WorkerPool(AgentStatusPollPriorityModifier agentStatusPollPriorityModifier, int poolSize, CmapiConnectorParameters cmapiConnectorParameters) {
        this.invokes = Collections.synchronizedList(new ArrayList<>());
        this.poolsize = poolSize;
        this.cmapiConnector = new SmartCmapiXMLConnector(this, agentStatusPollPriorityModifier, cmapiConnectorParameters);
    }

    public int getAvailableWorkers(){
        return poolsize;
    }

    public boolean startWork(String nextAgent) {
        // The connector supplies the id, so onWorkFinished can later remove this entry by the same
        // value.
        int invokeId =  cmapiConnector.getInvokeId();
        //create a new work and add it to list
        invokes.add(new CMApiInvoke(invokeId));
        //polls agent status
        cmapiConnector.sendGetAgentStateRequest(invokeId, nextAgent);
        return true;
    }

    @Override
    public void onWorkFinished(int invokeId) {
        // Removes every entry with this id; an unknown id removes nothing.
        invokes.removeIf(invoke -> invoke.getInvokeId() == invokeId);
    }

    @Override
    public void onRecovery() {
        // Clearing both lists resets the pending count and the dropped count, so drops seen before
        // recovery don't count toward the next reconnect.
        invokes.clear();
        droppedInvokes.clear();
    }

    public boolean isWorkerAvailable(){
        if (invokes.size() < poolsize) {
            return true;
        }
        // Iterates over a copy because entries are removed from invokes inside the loop, which
        // would otherwise throw ConcurrentModificationException.
        final ArrayList<CMApiInvoke> invokesCopy = new ArrayList<>(invokes);
        for (CMApiInvoke invoke : invokesCopy) {
            // With the default 30000 ms timeout, an entry started 31000 ms ago is moved to
            // droppedInvokes and frees one slot.
            if (System.currentTimeMillis() - invoke.getOperationStartTime() > requestTimeout) {
                logger.error("Invoke {} was dropped", invoke.getInvokeId());
                droppedInvokes.add(invoke);
                invokes.remove(invoke);
            }
        }
        // check if connection needs to be reinitialized
        if (droppedInvokes.size() >= maxDroppedRequests) {
            // With the default limit of 100, the hundredth drop, counted across calls, triggers
            // the reconnect; both lists are cleared so counting restarts on the new connection.
            logger.error("Agent status polling connection is inactive, reconnecting");
            cmapiConnector.restoreConnection();
            invokes.clear();
            droppedInvokes.clear();
        }

        // Example: pool size 10 with 10 pending, one of them timed out, gives 9 < 10 and returns
        // true; if none timed out it returns false.
        return invokes.size() < poolsize;
    }

    public void reconnectConnector(){
        this.cmapiConnector.restoreConnection();
    }

    public void refreshSession() {
        this.cmapiConnector.refreshSession();
    }

    public void stopConnector() {
        try {
            // If sending the stop request fails, the failure is only logged, so cleanUp still
            // runs.
            this.cmapiConnector.sendStopSession();
        }
        catch (Exception e) {
            logger.warn("Sending stop session request failed");
        }
        this.cmapiConnector.cleanUp();
    }

    public void changeServer(AvayaAESServer aesServer) {
        cmapiConnector.changeServer(aesServer);
    }
}
