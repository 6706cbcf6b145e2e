package com.evbenex.tcc.tfcloud.ccm;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.Test;

class CcmMessageTest {

    @Test
    void callHomeGoesOutAsTypedEnvelope() throws Exception {
        Ccm.CloudConnectInfo info = Ccm.CloudConnectInfo.newBuilder()
                .setOrganizationId("org1").setTccIdentifier("tcc-1").build();

        JsonObject json = new CcmMessage(CcmMessage.CALL_HOME, info).toJson();

        assertThat(json.getString("type")).isEqualTo("callHome");
        assertThat(json.getJsonObject("message").getString("organizationId")).isEqualTo("org1");
        assertThat(json.getJsonObject("message").getString("tccIdentifier")).isEqualTo("tcc-1");
    }

    @Test
    void receivedEnvelopesGiveTheMessageOfTheirType() throws Exception {
        CcmMessage command = new CcmMessage(new JsonObject(
                "{\"type\":\"command\",\"message\":{\"id\":\"7\",\"command\":\"CmdGetAgents\",\"extra\":1}}"));
        CcmMessage response = new CcmMessage(new JsonObject("{\"type\":\"response\",\"message\":{\"success\":true}}"));

        assertThat(command.getMessage()).isInstanceOf(Ccm.Command.class);
        assertThat(((Ccm.Command) command.getMessage()).getCommand()).isEqualTo(Ccm.Command.Type.CmdGetAgents);
        assertThat(((Ccm.Command) command.getMessage()).getId()).isEqualTo("7");
        assertThat(response.getMessage()).isInstanceOf(Ccm.CcmResponse.class);
        assertThat(((Ccm.CcmResponse) response.getMessage()).getSuccess()).isTrue();
        assertThatThrownBy(() -> new CcmMessage(new JsonObject("{\"type\":\"other\",\"message\":{}}")))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void ackSurvivesTheRoundTrip() throws Exception {
        Ccm.CcmResponse ack = Ccm.CcmResponse.newBuilder()
                .setSuccess(true)
                .setCommand(Ccm.Command.newBuilder().setId("7").setCommand(Ccm.Command.Type.CmdGetAgents))
                .addUsers(Ccm.User.newBuilder().setUsername("agent1"))
                .build();

        CcmMessage received = new CcmMessage(new JsonObject(new CcmMessage(CcmMessage.ACK, ack).toJson().encode()));

        assertThat(received.getType()).isEqualTo("ack");
        assertThat(received.getMessage()).isEqualTo(ack);
    }
}
