/*
 * Table from the switch's agent-state names to status pairs, none of which carries a reason code.
 */
package com.evbenex.tcc.phonesystem.avaya.agentstatus;

import com.evbenex.tcc.manager.AgentStatusType;
import com.evbenex.tcc.phonesystem.PSStatusMapping;
import com.evbenex.tcc.phonesystem.StatusReasonCodePair;

/**
 * Maps the agent states of the switch (agentReady, agentNotReady, agentBusy, agentWorkingAfterCall,
 * agentNull) to Tenfold statuses. An unknown state counts as offline.
 */
public class AvayaStatusMapping extends PSStatusMapping {

    public AvayaStatusMapping() {
        // The pair passed to the super constructor is the fallback for any state name not added
        // below.
        super(new StatusReasonCodePair(AgentStatusType.OFFLINE.getName(), null));
        addMapping("agentReady", new StatusReasonCodePair(AgentStatusType.AVAILABLE.getName(), null));
        // agentNotReady and agentBusy map to equal pairs, so the mapped statuses cannot tell these
        // two states apart.
        addMapping("agentNotReady", new StatusReasonCodePair(AgentStatusType.BUSY.getName(), null));
        addMapping("agentBusy", new StatusReasonCodePair(AgentStatusType.BUSY.getName(), null));
        addMapping("agentWorkingAfterCall", new StatusReasonCodePair(AgentStatusType.WRAPUP.getName(), null));
        addMapping("agentNull", new StatusReasonCodePair(AgentStatusType.OFFLINE.getName(), null));
    }
}
