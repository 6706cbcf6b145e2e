/*
 * Pairs an org id with a metrics map, both stored as given. toString prints every metric, so the
 * log line grows with the map.
 */
package com.evbenex.tcc.manager.psevents;

import com.evbenex.tcc.phonesystem.PSEvent;

import java.util.Map;

/**
 * The periodic state report of TCC for one organization: metric name (MetricNames) -> value.
 */
public class HeartbeatEvent extends PSEvent {

    private final String orgId;
    /**
     * Values are untyped Objects, so each metric keeps whatever type its producer put in.
     */
    private final Map<String, Object> metrics;

    public HeartbeatEvent(String orgId, Map<String, Object> metrics) {
        this.orgId = orgId;
        this.metrics = metrics;
    }

    public String getOrgId() {
        return orgId;
    }

    public Map<String, Object> getMetrics() {
        return metrics;
    }

    @Override
    public String toString() {
        return "HeartbeatEvent{org=" + orgId + ", metrics=" + metrics + "}";
    }
}
