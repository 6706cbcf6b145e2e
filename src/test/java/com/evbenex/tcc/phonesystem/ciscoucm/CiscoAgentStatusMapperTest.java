package com.evbenex.tcc.phonesystem.ciscoucm;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cisco.cup.presence.soap.GetPresenceStatusType;

import com.evbenex.tcc.manager.AgentStatusType;
import com.evbenex.tcc.tfcloud.Ccm;

import org.junit.jupiter.api.Test;

class CiscoAgentStatusMapperTest {

    @Test
    void presenceStatesMapToAgentStatusesAndBack() {
        assertThat(CiscoAgentStatusMapper.fromCisco(GetPresenceStatusType.AVAILABLE).getStatus()).isEqualTo(AgentStatusType.AVAILABLE.getName());
        assertThat(CiscoAgentStatusMapper.fromCisco(GetPresenceStatusType.DND).getStatus()).isEqualTo(AgentStatusType.BUSY.getName());
        assertThat(CiscoAgentStatusMapper.fromCisco(GetPresenceStatusType.AWAY).getStatus()).isEqualTo(AgentStatusType.WRAPUP.getName());
        assertThat(CiscoAgentStatusMapper.fromCisco(GetPresenceStatusType.VACATION).getStatus()).isEqualTo(AgentStatusType.OFFLINE.getName());

        for (GetPresenceStatusType presence : GetPresenceStatusType.values()) {
            assertThat(CiscoAgentStatusMapper.toCisco(CiscoAgentStatusMapper.fromCisco(presence))).isEqualTo(presence);
        }
    }

    @Test
    void agentStatusWithoutPresenceReasonMapsByStatus() {
        Ccm.UserStatus wrapup = Ccm.UserStatus.newBuilder().setStatus(AgentStatusType.WRAPUP.getName()).setReasonCode("Lunch").build();
        Ccm.UserStatus offline = Ccm.UserStatus.newBuilder().setStatus(AgentStatusType.OFFLINE.getName()).build();

        assertThat(CiscoAgentStatusMapper.toCisco(wrapup)).isEqualTo(GetPresenceStatusType.AWAY);
        assertThat(CiscoAgentStatusMapper.toCisco(offline)).isEqualTo(GetPresenceStatusType.UNAVAILABLE);
        assertThatThrownBy(() -> CiscoAgentStatusMapper.toCisco(Ccm.UserStatus.newBuilder().setStatus("ringing").build()))
                .isInstanceOf(IllegalArgumentException.class);
    }
}
