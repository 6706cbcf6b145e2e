// Stand-in for the Genesys Platform SDK (standby.WarmStandby): opens a protocol on its primary endpoint, or on the
// backup endpoint when the primary can't be opened, retrying every retry delay while auto-restore is on.
package com.genesyslab.platform.standby;

import com.genesyslab.platform.commons.protocol.ClientChannel;
import com.genesyslab.platform.commons.protocol.Endpoint;
import com.genesyslab.platform.commons.protocol.ProtocolException;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WarmStandby {
    private static final Logger logger = LoggerFactory.getLogger(WarmStandby.class);

    private final ClientChannel channel;
    private final List<Endpoint> endpoints;
    private final Config config = new Config();
    private boolean autoRestore;
    private volatile Thread restoreThread;
    private final Random random = new Random();

    public WarmStandby(ClientChannel channel, Endpoint... endpoints) {
        this.channel = channel;
        this.endpoints = Arrays.asList(endpoints);
    }

    public void autoRestore(boolean autoRestore) {
        this.autoRestore = autoRestore;
    }

    public Config getConfig() {
        return config;
    }

    public void open() throws ProtocolException {
        try {
            tryOpen();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ProtocolException("Interrupted while opening");
        } catch (ProtocolException e) {
            if (!autoRestore) {
                throw e;
            }
            logger.warn("No endpoint could be opened, retrying every {} ms", config.retryDelay);
            // Retrying starts only after a failed open here, while the SDK's auto-restore also
            // reopens a channel whose connection is lost.
            restoreThread = new Thread(this::restore, "WarmStandby-restore");
            restoreThread.setDaemon(true);
            restoreThread.start();
        }
    }

    private void tryOpen() throws ProtocolException, InterruptedException {
        ProtocolException last = null;
        for (Endpoint endpoint : endpoints) {
            if (last != null) {
                // the backup is tried after the backup delay
                Thread.sleep(config.backupDelay);
            }
            try {
                channel.setEndpoint(endpoint);
                channel.open();
                return;
            } catch (ProtocolException e) {
                logger.warn("Failed to open {}: {}", endpoint, e.getMessage());
                last = e;
            }
        }
        throw last != null ? last : new ProtocolException("No endpoint");
    }

    private void restore() {
        while (restoreThread == Thread.currentThread() && !channel.isOpened()) {
            try {
                Thread.sleep(config.retryDelay + random.nextInt(Math.max(1, config.reconnectionRandomDelayRange)));
                tryOpen();
            } catch (InterruptedException e) {
                return;
            } catch (ProtocolException e) {
                // try again after the next delay
            }
        }
    }

    public void close() throws InterruptedException {
        Thread thread = restoreThread;
        restoreThread = null;
        if (thread != null) {
            thread.interrupt();
            thread.join(config.timeout);
        }
        channel.close();
    }

    public static class Config {
        private int backupDelay;
        private int reconnectionRandomDelayRange;
        private int retryDelay = 5000;
        private int timeout = 10000;

        public Config setBackupDelay(int backupDelay) {
            this.backupDelay = backupDelay;
            return this;
        }

        public Config setReconnectionRandomDelayRange(int reconnectionRandomDelayRange) {
            this.reconnectionRandomDelayRange = reconnectionRandomDelayRange;
            return this;
        }

        public Config setRetryDelay(int retryDelay) {
            this.retryDelay = retryDelay;
            return this;
        }

        public Config setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }
    }
}
