/*
 * Reacts to the service provider's two loss callbacks, and both first go through
 * reportDisconnection. That helper stops everything during shutdown and otherwise marks the AES as
 * initializing and records an error event. A lost connection then tries providerManager.reconnect
 * in place and, on success, sets the global status back to active. A failed reconnect or a
 * terminated session instead wakes the threads waiting on the providerManager monitor.
 */
package com.evbenex.tcc.phonesystem.avaya;

import com.avaya.cmapi.ServiceProviderListener;

import com.evbenex.tcc.TccStatus;
import com.evbenex.tcc.metrics.StateTracker;
import com.evbenex.tcc.metrics.TccEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Told by the service provider when the link or the session to the AES is lost. The AES is then
 * reported as not connected; a lost link is first reconnected in place, and when that fails, or
 * the session has ended, the provider manager's reconnection thread is woken to build a new
 * provider. Nothing is done once shutdown has started.
 */
public class AvayaServiceProviderListener implements ServiceProviderListener {

    private static final Logger logger = LoggerFactory.getLogger(AvayaServiceProviderListener.class);

    private final AvayaAdapter adapter;
    private final ProviderManager providerManager;

    public AvayaServiceProviderListener(AvayaAdapter adapter, ProviderManager providerManager) {
        this.adapter = adapter;
        this.providerManager = providerManager;
    }

    @Override
    public void serverConnectionDown(String reason) {
        logger.error("Connection to AES is down: {}", reason);
        if (!reportDisconnection("Connection to AES is down: " + reason)) {
            return;
        }
        // A successful in-place reconnect returns before waking the reconnection thread, so no new
        // provider is built.
        if (providerManager.reconnect()) {
            // The shared TccStatus.status is set first and its name is then copied to the adapter,
            // so both report active.
            TccStatus.status = TccStatus.Status.ACTIVE;
            adapter.setAesStatus(TccStatus.status.getName());
            StateTracker.addEvent("pbx.connection.status", "Reconnected to AES", TccEvent.Type.INFO);
            return;
        }
        notifyReconnectionThread();
    }

    @Override
    public void serverSessionTerminated(String reason) {
        logger.error("AES session terminated: {}", reason);
        if (reportDisconnection("AES session terminated: " + reason)) {
            notifyReconnectionThread();
        }
    }

    /**
     * Returns false when shutdown has started and the loss is expected.
     */
    private boolean reportDisconnection(String message) {
        if (providerManager.isShutdownInitiated()) {
            logger.info("Shutdown initiated, not reconnecting");
            return false;
        }
        // Set before any reconnect attempt, so the adapter shows initializing for as long as the
        // AES is down.
        adapter.setAesStatus(TccStatus.Status.INITIALIZE.getName());
        StateTracker.addEvent("pbx.connection.status", message, TccEvent.Type.ERROR);
        return true;
    }

    private void notifyReconnectionThread() {
        // notifyAll needs the providerManager monitor held; without this block it throws
        // IllegalMonitorStateException.
        synchronized (providerManager) {
            logger.info("Notifying AES reconnection thread");
            providerManager.notifyAll();
        }
    }
}
