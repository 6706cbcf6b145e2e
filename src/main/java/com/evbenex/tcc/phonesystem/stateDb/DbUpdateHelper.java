/*
 * Provides linear lookups that return the first match: an agent by loginId, an extension by id,
 * and an agent's first extension. It also has the fallback DatabaseUpdater uses to find an agent's
 * previous extension among the stored extensions.
 */
package com.evbenex.tcc.phonesystem.stateDb;

import com.evbenex.tcc.phonesystem.stateDb.model.AgentEntity;
import com.evbenex.tcc.phonesystem.stateDb.model.ExtensionEntity;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public class DbUpdateHelper {


    public static Optional<AgentEntity> getAgentFromList(List<AgentEntity> allAgentsWithExtensions, String loginId) {
        return allAgentsWithExtensions
                .stream()
                .filter(agent -> agent.getLoginId().equals(loginId))
                .findFirst();
    }

    public static Optional<ExtensionEntity> getExtensionFromList(List<ExtensionEntity> allExtensions, String id) {
        return allExtensions
                .stream()
                .filter(extension -> extension.getId().equals(id))
                .findFirst();
    }

    /**
     * Returns null for a null agent, a null extension list or an empty one, and otherwise the
     * first extension.
     */
    public static ExtensionEntity getExtensionFromAgent(AgentEntity newAgent) {
        return Optional
                .ofNullable(newAgent)
                .map(AgentEntity::getExtensions)
                .map(extensions -> {
                    if (extensions.isEmpty()) {
                        return null;
                    }
                    return extensions.get(0);
                })
                .orElse(null);
    }

    /**
     * An instance method, unlike the others. It returns true when any agent's loginId equals
     * pkAgentId.
     */
    public boolean checkIfAgentWithIdExists(LinkedList<AgentEntity> allDbAgents, String pkAgentId) {
        return allDbAgents
                .stream()
                .anyMatch(agent -> agent.getLoginId().equals(pkAgentId));
    }

    /**
     * Prefers the stored agent's first extension. Otherwise it looks up the id of the new agent's
     * first extension among the stored extensions, so an existing row is reused. newAgent's
     * extension list must be non-null here.
     */
    public static ExtensionEntity tryToFindOldExtension(StateDb stateDb, AgentEntity agentFromDb, AgentEntity newAgent) {
        ExtensionEntity oldExtension = DbUpdateHelper.getExtensionFromAgent(agentFromDb);

        if (oldExtension != null) {
            return oldExtension;
        }

        LinkedList<ExtensionEntity> extensions = newAgent.getExtensions();
        if (extensions.size() == 0) {
            return null;
        }

        return DbUpdateHelper
                .getExtensionFromList(stateDb.getAllDbExtensions(), extensions.get(0).getId())
                .orElse(null);
    }
}
