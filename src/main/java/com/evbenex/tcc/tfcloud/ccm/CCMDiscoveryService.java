/*
 * Lazy singleton that owns the CCM channels, keyed by organization id. start reads the org id and
 * URL from MainVerticle.appConfig, opens a CcmWsChannel, starts its watchdog and schedules
 * callHome on a single thread. stop cancels the schedule and tears every channel down, while
 * fixBrokenChannels rebuilds channels that are not connected. start and stop are synchronized on
 * the service, and a non-null call-home executor marks the service as started.
 */
package com.evbenex.tcc.tfcloud.ccm;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.tfcloud.ccm.ws.CcmWsChannel;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens the command channel to the cloud (ccm.url) for the organization app.org.id, starts its
 * connection watchdog and calls home every heartbeat interval.
 */
public class CCMDiscoveryService {
    private static final Logger logger = LoggerFactory.getLogger(CCMDiscoveryService.class);

    private static CCMDiscoveryService instance;

    /**
     * Concurrent map, since callHome iterates it on the scheduler thread while start and stop
     * change it.
     */
    private final Map<String, CcmChannel> channels = new ConcurrentHashMap<>();
    private ScheduledExecutorService callHomeExecutor;

    private CCMDiscoveryService() {
    }

    public static synchronized CCMDiscoveryService getInstance() {
        if (instance == null) {
            instance = new CCMDiscoveryService();
        }
        return instance;
    }

    public synchronized void start() {
        // A second start without a stop does nothing, so no second channel or schedule is created.
        if (callHomeExecutor != null) {
            logger.info("CCM discovery service already started");
            return;
        }
        String organizationId = MainVerticle.appConfig.getString("app.org.id");
        String ccmUrl = MainVerticle.appConfig.getString("ccm.url");
        logger.info("Starting CCM channel to {} for Org ID: {}", ccmUrl, organizationId);

        CcmChannel channel = new CcmWsChannel(ccmUrl, organizationId);
        channels.put(organizationId, channel);
        try {
            channel.init();
        } catch (Exception e) {
            // The watchdog builds the channel again when it finds it closed.
            logger.error("Failed to open CCM channel for Org ID: {}", organizationId, e);
        }
        channel.startConnectionWatchdog();

        callHomeExecutor = Executors.newSingleThreadScheduledExecutor();
        // The first call home runs at once, then every heartbeatInterval seconds of the channel
        // just built; the interval must be positive, or scheduleAtFixedRate throws
        // IllegalArgumentException.
        callHomeExecutor.scheduleAtFixedRate(this::callHome, 0, channel.heartbeatInterval, TimeUnit.SECONDS);
    }

    /**
     * Each channel has its own try block, because an exception escaping a fixed-rate task would
     * cancel all later runs; channels whose runningCallHome is false are skipped.
     */
    private void callHome() {
        for (CcmChannel channel : channels.values()) {
            try {
                if (channel.runningCallHome.get()) {
                    channel.callHome();
                }
            } catch (Exception e) {
                logger.error("Call home failed for Org ID: {}", channel.getOrganizationId(), e);
            }
        }
    }

    public synchronized void stop() {
        logger.info("Stopping CCM discovery service");
        if (callHomeExecutor != null) {
            // shutdownNow interrupts a call home in progress, and clearing the field lets start
            // run again.
            callHomeExecutor.shutdownNow();
            callHomeExecutor = null;
        }
        for (CcmChannel channel : channels.values()) {
            channel.runningCallHome.set(false);
            channel.stopConnectionWatchdog();
            channel.deinit();
        }
        channels.clear();
    }

    /**
     * Rebuilds each channel that has not heard from the cloud within its heartbeat timeout and
     * returns their organization ids.
     */
    public ArrayList<String> fixBrokenChannels() {
        ArrayList<String> brokenChannels = new ArrayList<>();
        for (CcmChannel channel : channels.values()) {
            // The channel's own call home rebuilds the socket under this monitor.
            synchronized (channel) {
                // isConnected decides what counts as broken; each broken id is reported even if
                // the reconnect below fails.
                if (!channel.isConnected()) {
                    logger.warn("CCM channel for Org ID: {} is broken, reconnecting", channel.getOrganizationId());
                    brokenChannels.add(channel.getOrganizationId());
                    // deinit runs first, so the old connection is released before init opens a new
                    // one.
                    channel.deinit();
                    try {
                        channel.init();
                    } catch (Exception e) {
                        logger.error("Failed to reconnect CCM channel for Org ID: {}", channel.getOrganizationId(), e);
                    }
                }
            }
        }
        return brokenChannels;
    }
}
