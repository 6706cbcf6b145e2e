package com.evbenex.tcc.phonesystem.avaya;

import com.avaya.cmapi.ServiceProvider;
import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.TccStatus;
import com.evbenex.tcc.ha.SnapshotHolder;
import com.evbenex.tcc.metrics.StateTracker;
import com.evbenex.tcc.metrics.TccEvent;
import com.evbenex.tcc.tfcloud.utils.SleepUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class ProviderManager.
 */
public class ProviderManager {

    /**
     * The Constant logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(ProviderManager.class);

    /**
     * The connected.
     */
    private volatile boolean connected = true;

    /**
     * Flag which describe if TCC is connected to secondary Avaya AES.
     */
    private boolean connectedToSecondary = false;

    /**
     * Whether the reconnection is the first after startup.
     */
    private boolean firstConnect = true;

    /**
     * The adapter.
     */
    private final AvayaAdapter adapter;

    /**
     * Service provider of primary server.
     */
    private ServiceProvider primaryProvider;

    /**
     * Service provider of secondary server.
     */
    private ServiceProvider secondaryProvider;

    /**
     * The shutdown initiated.
     */
    private boolean shutdownInitiated = false;

    /**
     * The sync adapter thread.
     */
    private Thread syncAdapterThread;

    /**
     * Lets reconnect() try an in-place reconnect once per connected period; the reconnection
     * thread clears it each time it goes back to waiting.
     */
    private final AtomicBoolean triedToReconnect = new AtomicBoolean(false);

    /**
     * Keeps repeated init() calls from starting a second reconnection thread.
     */
    private final AtomicBoolean reconnectionThreadRunning = new AtomicBoolean(false);

    /**
     * Pause in milliseconds, default 5000, taken before each reconnection attempt and again after
     * a failed loop pass.
     */
    private final int pauseBeforeReconnection = MainVerticle.appConfig.getInt("avayaaes.cmapi.reconnection.pause", 5000);

    /**
     * Instantiates a new provider manager.
     *
     * @param adapter the adapter.
     */
    public ProviderManager(AvayaAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Init.
     *
     * @return true, if successful.
     */
    boolean init() {
        shutdownInitiated = false;
        // The thread starts while connected is still true, so it first waits for a disconnection
        // notice.
        startReconnectionThread();
        primaryProvider = getServiceProvider(adapter.getPrimaryAvayaAESServer());

        if (primaryProvider == null) {
            // Wakes the reconnection thread so that it starts retrying at once instead of waiting.
            connected = false;

            synchronized (this) {
                notifyAll();
            }

            return false;
        }

        // getProvider returns the secondary provider only while connectedToSecondary is set.
        addServiceProviderListener(getProvider());
        return true;
    }

    /**
     * Start reconnection thread.
     */
    private void startReconnectionThread() {
        if (!reconnectionThreadRunning.getAndSet(true)) {
            Thread reconnectionThread = new Thread(this::reconnectionThread);
            reconnectionThread.start();
        }
    }

    /**
     * Gets the provider.
     *
     * @return the provider.
     */
    public ServiceProvider getProvider() {
        // Only a successful primary reconnection clears connectedToSecondary; a failed secondary
        // attempt clears it as well.
        if (connectedToSecondary) {
            return secondaryProvider;
        }
        return primaryProvider;
    }

    /**
     * Sets the shutdown initiated.
     */
    public void setShutdownInitiated() {
        this.shutdownInitiated = true;
    }

    /**
     * Checks if is shutdown initiated.
     *
     * @return true, if is shutdown initiated.
     */
    public boolean isShutdownInitiated() {
        return shutdownInitiated;
    }

    /**
     * Disconnect.
     *
     * @param provider         the provider
     * @param terminateSession the terminate session
     */
    public void disconnect(ServiceProvider provider, boolean terminateSession) {
        // Failures are logged and swallowed, so the reconnection loop keeps going.
        try {
            provider.disconnect(terminateSession);
            logger.info("Disconnected from provider");
        } catch (Exception e) {
            logger.error("Provider disconnect failed");
        }
    }

    /**
     * Disconnect.
     *
     * @param terminateSession the terminate session
     */
    public void disconnect(boolean terminateSession) {
        disconnect(getProvider(), terminateSession);
    }

    /**
     * The main loop of AES reconnection thread.
     */
    private void reconnectionThread() {
        // Loops forever. While connected it waits on this object's monitor; once woken it retries
        // primary, then secondary, every pause, until one succeeds. It ends only on a shutdown
        // notice.
        logger.info("Started AES reconnection thread.");

        while (true) {
            try {
                if (connected) {
                    // Sync after reconnection, except after the first connection, then wait for a disconnection
                    synchronized (this) {
                        try {
                            logger.info("AES reconnection thread enters waiting state.");
                            // The in-progress flag is cleared while waiting and set right after
                            // waking.
                            adapter.setReconnectInProgress(false);
                            triedToReconnect.set(false); // reset conn flag
                            // The first connection is not synced; every later return to waiting
                            // follows a reconnection and starts a sync.
                            if (!firstConnect) {
                                syncAvayaAdapter();
                            } else {
                                firstConnect = false;
                            }
                            // Pause the thread
                            if (connected) {
                                wait();
                            }
                            adapter.setReconnectInProgress(true);
                            logger.info("Received disconnection notification");
                            // If shutdown was initiated then finish reconnection thread
                            if (shutdownInitiated) {
                                logger.info("Ignoring disconnection notification and closing reconnection thread");
                                return;
                            }
                            connected = false;
                        } catch (InterruptedException e) {
                            logger.error("reconnectionThread InterruptedException", e);
                        }
                    }
                }

                // Pause between each reconnection attempt
                SleepUtil.sleep(pauseBeforeReconnection);

                // The current provider is disconnected with session termination before a new one
                // is built.
                ServiceProvider oldProvider = getProvider();
                if (oldProvider != null) {
                    logger.info("Disconnecting old provider");
                    disconnect(true);
                }

                // Try to reconnect to primary AES server
                if (reconnectToPrimaryServer()) {
                    restartServicesAfterReconnection();
                    reportReconnectionSuccess("Connected to primary AES");
                } else {
                    // Reconnection to primary failed
                    if (adapter.getSecondaryAvayaAESServer().isValid()) {
                        if (reconnectToSecondaryServer()) {
                            restartServicesAfterReconnection();
                            reportReconnectionSuccess("Connected to secondary AES");
                        }
                    } else {
                        logger.info("Missing secondary AES configuration");
                    }
                }
            } catch (Exception e) {
                logger.error("AES reconnection loop failed", e);
                // Wait for next attempt
                SleepUtil.sleep(pauseBeforeReconnection);
            }
        }
    }

    /**
     * Controlled by avayaaes.sync.adapter (default true). At most one sync thread runs at a time;
     * syncCalls runs on its own thread so the reconnection thread can go back to waiting.
     */
    private void syncAvayaAdapter() {
        try {
            if (MainVerticle.appConfig.getBoolean("avayaaes.sync.adapter", true)) {
                if (syncAdapterThread == null || !syncAdapterThread.isAlive()) {
                    logger.info("Starting avaya adapter post reconnection synchronization thread");
                    syncAdapterThread = new Thread(adapter::syncCalls);
                    syncAdapterThread.start();
                } else {
                    logger.error("Not starting new avaya adapter post reconnection synchronization thread because previous one is still running");
                }
            }
        } catch (Exception e) {
            logger.error("Failed to start avaya adapter post reconnection synchronization thread", e);
        }
    }

    /**
     * Reconnect to secondary AES server from configuration. Prepare required objects for properly reconnect.
     *
     * @return true, if reconnection was successeful
     */
    private boolean reconnectToSecondaryServer() {
        logger.debug("Attempting to reconnect to secondary AES server");
        try {
            secondaryProvider = reconnectToAes(adapter.getSecondaryAvayaAESServer());
            connected = (secondaryProvider != null);
            // A failed secondary attempt clears the flag, so getProvider falls back to the primary
            // provider.
            connectedToSecondary = connected;
            return connected;
        } catch (Exception e) {
            logger.error("Reconnection to secondary AES server failed", e);
            return false;
        }
    }

    /**
     * Reconnect to primary AES server. Prepare required objects for proper reconnect.
     *
     * @return true, if reconnection was successeful
     */
    private boolean reconnectToPrimaryServer() {
        logger.debug("Attempting to reconnect to primary AES server");
        try {
            primaryProvider = reconnectToAes(adapter.getPrimaryAvayaAESServer());
            connected = (primaryProvider != null);
            // A failed primary attempt leaves connectedToSecondary as it was.
            if (connected) {
                connectedToSecondary = false;
            }
            return connected;
        } catch (Exception e) {
            logger.error("Reconnection to primary AES server failed", e);
            return false;
        }
    }

    /**
     * Starts reconnection to the AES.
     *
     * @return true, if reconnect was successeful
     */
    public boolean reconnect() {
        // Only the first call per connected period tries provider.reconnect(); later calls return
        // false at once until the reconnection thread resets the flag.
        if (!triedToReconnect.getAndSet(true)) {
            ServiceProvider provider = getProvider();
            try {
                logger.info("Trying to reconnect to provider");
                provider.reconnect();
                logger.info("Reconnection to AES provider succeeded");
                return true;
            } catch (Exception e) {
                logger.error("Provider reconnect failed", e);
                return false;
            }
        }
        logger.info("Reconnect already tried.");
        return false;
    }

    /**
     * Perform reconnection with server described in {@link AvayaAESServer} object.
     *
     * @param aesServer contains avaya aes info
     * @return new service provider after reconnect or null
     */
    ServiceProvider reconnectToAes(AvayaAESServer aesServer) {
        // Order: listener, new services, session recovery, other services, then ACTIVE status. Any
        // failure disconnects the new provider and returns null, which callers treat as a failed
        // attempt.
        logger.info("Starting AES reconnection");

        // Get the new service provider
        ServiceProvider provider = getServiceProvider(aesServer);
        if (provider == null) {
            return null;
        }

        try {
            // Add service provider listener to it
            addServiceProviderListener(provider);

            // The new services must be created
            adapter.createAllServices(provider);
            adapter.recoverFromTerminatedSession(provider);

            // Update other services
            adapter.updateOtherServices(aesServer);

            // Mark status of TCC as active
            TccStatus.status = TccStatus.Status.ACTIVE;
            adapter.setAesStatus(TccStatus.status.getName());
            logger.info("Finished AES reconnection");
            return provider;
        } catch (Exception e) {
            logger.error("Reconnecting to AES failed, disconnecting from provider", e);
            disconnect(provider, true);
            return null;
        }
    }

    /**
     * Initialize a service provider.
     *
     * @param aesServer contains info about AES server
     * @return the service provider
     */
    ServiceProvider getServiceProvider(AvayaAESServer aesServer) {
        // Any failure, address resolution included, gives null instead of an exception.
        try {
            logger.info("Getting new Service provider");
            aesServer.resolveIP();
            ServiceProvider serviceProvider = ServiceProvider.getServiceProvider(aesServer.getServiceProperties());
            logger.info("Successfully got new Service provider");
            return serviceProvider;
        } catch (Exception exception) {
            logger.error("getServiceProvider failed", exception);
            return null;
        }
    }

    /**
     * Adds the service provider listener.
     *
     * @param provider the provider
     */
    void addServiceProviderListener(ServiceProvider provider) {
        try {
            // Each provider gets its own listener bound to this manager.
            provider.addServiceProviderListener(new AvayaServiceProviderListener(adapter, this));
        } catch (Exception e) {
            logger.error("Adding ServiceProviderListener failed", e);
        }
    }

    /**
     * Report reconnection success.
     *
     * @param message the message
     */
    private void reportReconnectionSuccess(String message) {
        TccStatus.status = TccStatus.Status.ACTIVE;
        adapter.setAesStatus(TccStatus.status.getName());
        StateTracker.addEvent("pbx.connection.status", message, TccEvent.Type.INFO);
    }

    /**
     * Returns true if TCC is connected to Avaya AES.
     *
     * @return true if TCC is connected to Avaya AES, otherwise false
     */
    public boolean isConnected() {
        return connected;
    }

    private void restartServicesAfterReconnection() {
        // Reloads the phone system snapshot after a successful reconnection.
        SnapshotHolder.getInstance().loadPhoneSystemSnapshot();
    }
}
