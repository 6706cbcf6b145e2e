/*
 * Holds this instance's failover switches: whether it started as hot standby, whether failover is
 * enabled and whether it is paused. Failover is unlocked only when all three allow it.
 */
package com.evbenex.tcc.ha;

import com.evbenex.tcc.MainVerticle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FailoverHandler {
    private static final Logger logger = LoggerFactory.getLogger(FailoverHandler.class);
    /**
     * Read once when the handler is constructed, so a later HA state change in MainVerticle does
     * not change it.
     */
    private final boolean isStandby = (MainVerticle.getHaState() == HAState.HOT_STANDBY);
    /**
     * Volatile so flags set on one thread are seen by others calling isUnLocked(); both start
     * false, so failover stays locked until enabled.
     */
    private volatile boolean pausedFailover;
    private volatile boolean enabledFailover;

    boolean isUnLocked() {
        return isStandby && enabledFailover && !pausedFailover;
    }

    boolean isDisabledFailover() {
        return !enabledFailover;
    }

    void setEnabledFailover(boolean isEnabledFailover) {
        this.enabledFailover = isEnabledFailover;
        logger.info("Failover is {}", enabledFailover ? "enabled" : "disabled");
    }

    public void setPausedFailover(boolean pausedFailover) {
        this.pausedFailover = pausedFailover;
        logger.info("Failover is {}", pausedFailover ? "paused" : "unpaused");
    }

    @Override
    public String toString() {
        return "FailoverHandler{" +
                "isStandby=" + isStandby +
                ", pausedFailover=" + pausedFailover +
                ", enabledFailover=" + enabledFailover +
                '}';
    }
}
