package com.evbenex.tcc.tfcloud.producer;

import static org.assertj.core.api.Assertions.assertThat;

import com.evbenex.tcc.manager.EventTag;
import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.manager.psevents.AgentStatusEvent;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.psevents.HeartbeatEvent;
import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.model.TfAgentStatus;
import com.evbenex.tcc.tfcloud.model.TfHeartbeatEvent;

import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TfEventPublisherTest {

    @Test
    void callEventCarriesItsOrganizationsAndTheTagSetWhileConverting() {
        CallEvent<Object> callEvent = new CallEvent<>(CallEvent.PSCallDirection.Inbound, CallEvent.PSCallType.External,
                "pbx-1", List.of("1001", "5551234"), EventTag.Synthetic);
        callEvent.setExtension("1001");
        TenfoldCall<Object> call = new TenfoldCall<>(callEvent);
        call.setOrgIds(List.of("org1"));

        JsonObject json = TfEventPublisher.toPublishedJson(call);

        assertThat(json.getString("type")).isEqualTo("callevent");
        assertThat(json.getJsonObject("data").getString("extension")).isEqualTo("1001");
        assertThat(json.getJsonObject("data").getString("phoneNumber")).isEqualTo("5551234");
        assertThat(json.getJsonArray("orgIds").getList()).containsExactly("org1");
        assertThat(json.getString("eventTag")).isEqualTo("synthetic");
    }

    @Test
    void agentStatusGoesWithoutPasswordAndHeartbeatWithItsMetrics() {
        Ccm.User user = Ccm.User.newBuilder().setUsername("agent1").setPassword("secret").build();
        TfAgentStatus status = new TfAgentStatus(new AgentStatusEvent(user, "available", null));

        JsonObject statusJson = TfEventPublisher.toPublishedJson(status);
        JsonObject heartbeatJson = new TfHeartbeatEvent(new HeartbeatEvent("org1", Map.of("tcc.app.queue.size", 3))).toJson();

        assertThat(statusJson.getString("type")).isEqualTo("agentstatus");
        assertThat(statusJson.getJsonObject("data").getString("status")).isEqualTo("available");
        assertThat(statusJson.getJsonObject("data").getJsonObject("user").getString("username")).isEqualTo("agent1");
        assertThat(statusJson.encode()).doesNotContain("secret");
        assertThat(statusJson.containsKey("orgIds")).isFalse();
        assertThat(heartbeatJson.getString("type")).isEqualTo("heartbeat");
        assertThat(heartbeatJson.getJsonObject("data").getString("orgId")).isEqualTo("org1");
        assertThat(heartbeatJson.getJsonObject("data").getJsonObject("metrics").getInteger("tcc.app.queue.size")).isEqualTo(3);
    }
}
