package com.evbenex.tcc.phonesystem.avaya.reconnection;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.phonesystem.avaya.AvayaAdapter;
import com.evbenex.tcc.tfcloud.utils.SleepUtil;

import io.vertx.core.impl.ConcurrentHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restores the call control monitor of an extension whose monitor the switch ended. One shared
 * instance runs a thread that waits for extensions added to the queue and re-monitors them, every
 * avayaaes.extension.reconnection.period milliseconds, until it succeeds.
 */
public class ReconnectionHandler {

    private static final Logger logger = LoggerFactory.getLogger(ReconnectionHandler.class);
    private static final ReconnectionHandler instance = new ReconnectionHandler();

    private final Set<String> extensionsToReconnect = new ConcurrentHashSet<>();
    private volatile AvayaAdapter adapter;
    private Thread reconnectionThread;

    private ReconnectionHandler() {
    }

    public static ReconnectionHandler getInstance() {
        return instance;
    }

    /**
     * Binds the handler to the adapter; the thread is started on the first call only.
     */
    public synchronized void init(AvayaAdapter adapter) {
        this.adapter = adapter;
        if (reconnectionThread == null) {
            reconnectionThread = new Thread(this::run, "EXTENSION_RECONNECTION");
            reconnectionThread.setDaemon(true);
            reconnectionThread.start();
        }
    }

    /**
     * The extension will be remonitored.
     */
    public void addToReconnect(String extension) {
        logger.info("Extension {} added to ReconnectionHandler", extension);
        extensionsToReconnect.add(extension);

        synchronized (this) {
            notify();
        }
    }

    private void run() {
        final int mainLoopWait = MainVerticle.appConfig.getInt("avayaaes.extension.reconnection.period", 10000);
        while (true) {
            synchronized (this) {
                if (extensionsToReconnect.isEmpty()) {
                    try {
                        logger.info("Extension reconnection thread entered waiting state");
                        this.wait();
                        logger.info("Extension reconnection thread entered active state");
                    } catch (InterruptedException e) {
                        logger.error("Wait failed", e);
                    }
                }
            }

            //Wait between remonitor attempts
            SleepUtil.sleep(mainLoopWait);

            if (adapter.isReconnectInProgress()) {
                logger.warn("Reconnect is in progress, canceling individual extension remonitoring");
                extensionsToReconnect.clear();
                continue;
            }

            List<String> tmpExtensions = new ArrayList<>(extensionsToReconnect);
            for (String extension : tmpExtensions) {
                logger.info("Restoring monitor on extension {}", extension);
                try {
                    if (adapter.tryToRemonitorExtension(extension)) {
                        logger.info("Restored monitor on extension {}", extension);
                        extensionsToReconnect.remove(extension);
                    } else {
                        logger.error("Restoring monitor on extension {} failed", extension);
                    }
                } catch (Exception e) {
                    logger.error("Restoring monitor on extension {} failed", extension, e);
                }
            }
        }
    }
}
