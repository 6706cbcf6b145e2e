/*
 * Base for one organization's cloud command channel. At construction it reads its identity,
 * heartbeat interval and call-home flag from MainVerticle.appConfig, and it builds the
 * CloudConnectInfo report; connecting, the watchdog and call home are left to subclasses.
 * CCMDiscoveryService drives it in this order: init, startConnectionWatchdog, scheduled callHome
 * while runningCallHome is true, then stopConnectionWatchdog and deinit on stop.
 */
package com.evbenex.tcc.tfcloud.ccm;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.TccStatus;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The command channel of one organization to the cloud (CCM). The cloud sends commands on it; the
 * TCC answers them and calls home every heartbeatInterval seconds.
 */
public abstract class CcmChannel {
    protected final String organizationId;
    /**
     * Empty when app.instanceid is unset.
     */
    protected final String tccIdentifier = MainVerticle.appConfig.getString("app.instanceid", "");
    /**
     * Seconds between two calls home.
     */
    protected final int heartbeatInterval = MainVerticle.appConfig.getInt("ccm.heartbeat.interval", 30);
    /**
     * Set once the channel has been initialized; the scheduled call home runs only then.
     */
    protected final AtomicBoolean runningCallHome = new AtomicBoolean(false);

    public CcmChannel(String organizationId) {
        this.organizationId = organizationId;
    }

    /**
     * What the TCC tells the cloud when it calls home.
     */
    protected Ccm.CloudConnectInfo getCcInfo() {
        // The phone system type and status are read on each call, so every call home reports the
        // current state; String.valueOf turns a null type into "null".
        return Ccm.CloudConnectInfo.newBuilder()
                .setOrganizationId(organizationId)
                .setTccIdentifier(tccIdentifier)
                .setVersion(MainVerticle.VERSION)
                .setPhoneSystem(String.valueOf(PhoneSystemManager.getInstance().getConfiguredPhoneSystems().getType()))
                .setStatus(TccStatus.status.getName())
                .build();
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public abstract void init() throws Exception;

    public abstract void deinit();

    public abstract void callHome();

    public abstract boolean isConnected();

    public abstract void startConnectionWatchdog();

    public abstract void stopConnectionWatchdog();
}
