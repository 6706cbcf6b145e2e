/*
 * Checks that PSCache, told first that agent1 is at extension 1001, files a status event naming
 * only the agent under both the agent and 1001.
 */
package com.evbenex.tcc.phonesystem.cache;

import static org.assertj.core.api.Assertions.assertThat;

import com.evbenex.tcc.manager.AgentStatusType;
import com.evbenex.tcc.phonesystem.StatusReasonCodePair;

import org.junit.jupiter.api.Test;

class StatusPairTest {

    @Test
    void agentStatusWithoutExtensionIsCachedUnderTheAgentsExtension() {
        PSCache cache = new PSCache();
        cache.handleCacheEvent(new UsernameExtensionCacheEvent("agent1", "1001"));
        // The status event has no extension; 1001 can only come from the earlier mapping.
        cache.handleCacheEvent(new AgentStatusCacheEvent("agent1", AgentStatusType.BUSY.getName(), "12"));

        StatusReasonCodePair busy = new StatusReasonCodePair("busy", "12");
        assertThat(cache.getStatusByAgent("agent1")).isEqualTo(busy);
        assertThat(cache.getStatusByExtension("1001")).isEqualTo(busy);
    }

}
