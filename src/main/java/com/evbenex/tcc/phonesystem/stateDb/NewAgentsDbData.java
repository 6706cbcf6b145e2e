/*
 * Holds three lists of agent entities, grouped by login and extension-change status, and merges
 * them into one new list.
 */
package com.evbenex.tcc.phonesystem.stateDb;

import com.evbenex.tcc.phonesystem.stateDb.model.AgentEntity;

import java.util.LinkedList;
import java.util.List;

public class NewAgentsDbData {
    private final List<AgentEntity> agentsLoggedInWithoutExtensionChange;
    private final List<AgentEntity> agentsLoggedInWithExtensionChange;
    private final List<AgentEntity> agentsDbNotLoggedIn;

    public NewAgentsDbData(List<AgentEntity> agentsLoggedInWithoutExtensionChange,
                              List<AgentEntity> agentsLoggedInWithExtensionChange,
                              List<AgentEntity> agentsDbNotLoggedIn) {
        this.agentsLoggedInWithoutExtensionChange = agentsLoggedInWithoutExtensionChange;
        this.agentsLoggedInWithExtensionChange = agentsLoggedInWithExtensionChange;
        this.agentsDbNotLoggedIn = agentsDbNotLoggedIn;
    }

    /**
     * Builds a fresh LinkedList: agents logged in without an extension change come first, then
     * those with one, then those not logged in. Entities appearing in more than one list are kept
     * twice, and a null list makes addAll throw.
     */
    public LinkedList<AgentEntity> createAllNewAgentsList() {

        LinkedList<AgentEntity> newAgentEntities = new LinkedList<>();

        newAgentEntities.addAll(agentsLoggedInWithoutExtensionChange);
        newAgentEntities.addAll(agentsLoggedInWithExtensionChange);
        newAgentEntities.addAll(agentsDbNotLoggedIn);

        return newAgentEntities;
    }

}
