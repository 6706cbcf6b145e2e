/*
 * Holds a lookup table from phone system state strings to StatusReasonCodePair values, with a
 * default for unmapped states.
 */
package com.evbenex.tcc.phonesystem;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the agent states a phone system reports to the Tenfold status (AgentStatusType name) and reason
 * code sent to the cloud. A phone system fills the table with addMapping; a state with no entry maps to
 * the default pair given at construction.
 */
public class PSStatusMapping {

    /**
     * A plain HashMap with no locking, which a phone system fills through addMapping.
     */
    private final Map<String, StatusReasonCodePair> statusMapping = new HashMap<>();
    private final StatusReasonCodePair defaultStatus;

    public PSStatusMapping(StatusReasonCodePair defaultStatus) {
        this.defaultStatus = defaultStatus;
    }

    public void addMapping(String psStatus, StatusReasonCodePair tenfoldStatus) {
        // Adding the same psStatus again replaces the earlier pair.
        statusMapping.put(psStatus, tenfoldStatus);
    }

    public StatusReasonCodePair getTenfoldStatus(String psStatus) {
        // A state with no entry, including null unless null was mapped, gets the default pair.
        return statusMapping.getOrDefault(psStatus, defaultStatus);
    }
}
