/*
 * Groups four agent lists, to log in, to log out, to add and to update, each null until set.
 */
package com.evbenex.tcc.phonesystem.stateDb;

import com.evbenex.tcc.phonesystem.stateDb.model.AgentEntity;

import java.util.LinkedList;

public class AgentsDbChangesResult {

    public LinkedList<AgentEntity> agentsToLogin, agentsToLogout, agentDbsToAdd, agentDbsToUpdate;
    
}
