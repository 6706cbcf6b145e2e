package com.evbenex.tcc.phonesystem.cache;

import static org.assertj.core.api.Assertions.assertThat;

import com.evbenex.tcc.manager.AgentStatusType;
import com.evbenex.tcc.phonesystem.PSStatusMapping;
import com.evbenex.tcc.phonesystem.StatusReasonCodePair;

import org.junit.jupiter.api.Test;

class StatusPairTest {

    @Test
    void agentStatusWithoutExtensionIsCachedUnderTheAgentsExtension() {
        PSCache cache = new PSCache();
        cache.handleCacheEvent(new UsernameExtensionCacheEvent("agent1", "1001"));
        cache.handleCacheEvent(new AgentStatusCacheEvent("agent1", AgentStatusType.BUSY.getName(), "12"));

        StatusReasonCodePair busy = new StatusReasonCodePair("busy", "12");
        assertThat(cache.getStatusByAgent("agent1")).isEqualTo(busy);
        assertThat(cache.getStatusByExtension("1001")).isEqualTo(busy);
    }

    @Test
    void pairsAreEqualOnlyWithEqualStatusAndReasonCode() {
        assertThat(new StatusReasonCodePair("busy", null)).isEqualTo(new StatusReasonCodePair("busy", null))
                .hasSameHashCodeAs(new StatusReasonCodePair("busy", null))
                .isNotEqualTo(new StatusReasonCodePair("busy", "12"))
                .isNotEqualTo(new StatusReasonCodePair("available", null));
        assertThat(new StatusReasonCodePair("busy", "12")).isNotEqualTo(new StatusReasonCodePair("busy", null));
    }

    @Test
    void unmappedPhoneSystemStateGivesTheDefaultPair() {
        StatusReasonCodePair offline = new StatusReasonCodePair(AgentStatusType.OFFLINE.getName(), null);
        PSStatusMapping mapping = new PSStatusMapping(offline);
        mapping.addMapping("agentReady", new StatusReasonCodePair(AgentStatusType.AVAILABLE.getName(), null));

        assertThat(mapping.getTenfoldStatus("agentReady").getStatus()).isEqualTo("available");
        assertThat(mapping.getTenfoldStatus("agentUnknown")).isEqualTo(offline);
    }
}
