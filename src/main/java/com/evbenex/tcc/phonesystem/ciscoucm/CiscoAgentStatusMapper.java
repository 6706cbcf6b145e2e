/*
 * Maps both ways between presence states and Ccm.UserStatus. fromCisco picks an agent status by
 * presence state and keeps the state's string as the reason code. toCisco first tries that reason
 * code against every presence state, so a round trip returns the exact state, e.g. DND becomes
 * busy with reason DND and maps back to DND, not BUSY. Only when the reason code matches no state
 * is the status name used.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import cisco.cup.presence.soap.GetPresenceStatusType;

import com.evbenex.tcc.manager.AgentStatusType;
import com.evbenex.tcc.tfcloud.Ccm;

import org.apache.commons.lang3.StringUtils;

/**
 * Maps presence states to agent statuses and back. AVAILABLE is available, BUSY and DND are busy,
 * AWAY is wrap-up, UNAVAILABLE and VACATION are offline. The presence state itself travels as the
 * reason code, so a status read from the presence server maps back to the same state.
 */
public final class CiscoAgentStatusMapper {

    private CiscoAgentStatusMapper() {
        // this class is not supposed to be instantiated
    }

    public static Ccm.UserStatus fromCisco(GetPresenceStatusType presenceStatus) {
        // Exhaustive switch with no default: an enum constant added at compile time breaks the
        // build, and a null argument throws NullPointerException.
        AgentStatusType agentStatus = switch (presenceStatus) {
            case AVAILABLE -> AgentStatusType.AVAILABLE;
            case BUSY, DND -> AgentStatusType.BUSY;
            case AWAY -> AgentStatusType.WRAPUP;
            case UNAVAILABLE, VACATION -> AgentStatusType.OFFLINE;
        };
        return Ccm.UserStatus.newBuilder()
                .setStatus(agentStatus.getName())
                .setReasonCode(presenceStatus.value())
                .build();
    }

    /**
     * Throws IllegalArgumentException for a status with no presence state.
     */
    public static GetPresenceStatusType toCisco(Ccm.UserStatus userStatus) {
        String reasonCode = userStatus.getReasonCode();
        for (GetPresenceStatusType presenceStatus : GetPresenceStatusType.values()) {
            // Comparison ignores case, so any casing of a state's value matches.
            if (presenceStatus.value().equalsIgnoreCase(reasonCode)) {
                return presenceStatus;
            }
        }
        // The fallback picks one state per agent status: busy gives BUSY, never DND, and offline
        // gives UNAVAILABLE, never VACATION.
        String status = userStatus.getStatus();
        if (AgentStatusType.AVAILABLE.getName().equalsIgnoreCase(status)) {
            return GetPresenceStatusType.AVAILABLE;
        } else if (AgentStatusType.BUSY.getName().equalsIgnoreCase(status)) {
            return GetPresenceStatusType.BUSY;
        } else if (AgentStatusType.WRAPUP.getName().equalsIgnoreCase(status)) {
            return GetPresenceStatusType.AWAY;
        } else if (AgentStatusType.OFFLINE.getName().equalsIgnoreCase(status)) {
            return GetPresenceStatusType.UNAVAILABLE;
        }
        // defaultString puts an empty string in the message for a null status.
        throw new IllegalArgumentException("No Cisco presence status for agent status: " + StringUtils.defaultString(status));
    }
}
