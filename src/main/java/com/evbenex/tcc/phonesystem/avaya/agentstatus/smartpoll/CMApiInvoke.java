/*
 * Tracks one outstanding agent-state request by its invoke ID and send time.
 */
package com.evbenex.tcc.phonesystem.avaya.agentstatus.smartpoll;

/**
 * One agent-state request in flight: its invoke id and when it was sent, so the worker pool can
 * drop it after the request timeout.
 */
public class CMApiInvoke {

    private final int invokeId;
    private final long operationStartTime;

    public CMApiInvoke(int invokeId) {
        this.invokeId = invokeId;
        // The timeout age counts from construction, in milliseconds since the epoch.
        this.operationStartTime = System.currentTimeMillis();
    }

    public int getInvokeId() {
        return invokeId;
    }

    public long getOperationStartTime() {
        return operationStartTime;
    }
}
