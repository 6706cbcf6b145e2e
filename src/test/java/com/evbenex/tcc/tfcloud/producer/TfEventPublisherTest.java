/*
 * Builds an agent status from a user that has a password, then publishes it through
 * TfEventPublisher.toPublishedJson. The username must stay under data.user, while the password
 * text must not appear anywhere in the encoded JSON.
 */
package com.evbenex.tcc.tfcloud.producer;

import static org.assertj.core.api.Assertions.assertThat;

import com.evbenex.tcc.manager.psevents.AgentStatusEvent;
import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.model.TfAgentStatus;

import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.Test;

class TfEventPublisherTest {

    @Test
    void agentStatusGoesWithoutPassword() {
        Ccm.User user = Ccm.User.newBuilder().setUsername("agent1").setPassword("secret").build();
        TfAgentStatus status = new TfAgentStatus(new AgentStatusEvent(user, "available", null));

        JsonObject statusJson = TfEventPublisher.toPublishedJson(status);

        assertThat(statusJson.getJsonObject("data").getJsonObject("user").getString("username")).isEqualTo("agent1");
        // Checking the whole encoded string catches the password under any key, not only under
        // data.user.
        assertThat(statusJson.encode()).doesNotContain("secret");
    }
}
