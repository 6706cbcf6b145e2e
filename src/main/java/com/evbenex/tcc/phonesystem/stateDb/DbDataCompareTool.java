/*
 * Works out which agent or extension records to add, update or log out by comparing an old list
 * with a new one, keyed by loginId or extension id. Each list is indexed into a HashMap, so when
 * ids repeat the last entry wins. Entries only in the new list are additions, and entries in both
 * lists are updates that carry the new object. Old-only entries are changed in place before being
 * returned, which is why DatabaseUpdater passes clones.
 */
package com.evbenex.tcc.phonesystem.stateDb;

import com.evbenex.tcc.phonesystem.stateDb.model.AgentEntity;
import com.evbenex.tcc.phonesystem.stateDb.model.ExtensionEntity;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.assertj.core.util.Objects;

public class DbDataCompareTool {

    /**
     * Old-only extensions are always treated as removed, by nulling pkAgentId and listing them as
     * updates. Example: old E1 and E2, new E2 and E3, which gives add E3, update E2 with its new
     * object, and update E1 unlinked.
     */
    public ExtensionsDbChangesResult calculateExtensionsDbChanges(List<ExtensionEntity> oldExtensions, List<ExtensionEntity> newExtensions) {
        HashMap<String, ExtensionEntity> oldExtensionsMap = new HashMap<>();
        oldExtensions.forEach(extensionDb -> oldExtensionsMap.put(extensionDb.getId(), extensionDb));

        HashMap<String, ExtensionEntity> newExtensionsMap = new HashMap<>();
        newExtensions.forEach(extensionDb -> newExtensionsMap.put(extensionDb.getId(), extensionDb));

        LinkedList<ExtensionEntity> extensionDbsToAdd = new LinkedList<>();
        LinkedList<ExtensionEntity> extensionDbsToUpdate = new LinkedList<>();

        newExtensionsMap.forEach((id, extensionDb) -> {
            ExtensionEntity oldExtension = oldExtensionsMap.get(id);
            if (oldExtension == null) {
                extensionDbsToAdd.add(extensionDb);
            } else {
                extensionDbsToUpdate.add(extensionDb);
            }
        });

        oldExtensionsMap.forEach((id, extensionDb) -> {
            ExtensionEntity newExtension = newExtensionsMap.get(id);
            if (newExtension == null) {
                extensionDb.setPkAgentId(null);
                extensionDbsToUpdate.add(extensionDb);
            }
        });

        return new ExtensionsDbChangesResult(extensionDbsToAdd, extensionDbsToUpdate);
    }

    /**
     * The flag decides whether old-only agents are logged out and marked as not logged in. Agents
     * present in both lists are checked with shouldLogoutOldAgent.
     */
    public AgentsDbChangesResult calculateAgentsDbChanges(List<AgentEntity> oldAgentEntities, List<AgentEntity> newAgentEntities, boolean shouldSaveAgentsToRemove) {
        HashMap<String, AgentEntity> oldAgentsMap = new HashMap<>();
        oldAgentEntities.forEach(agentDb -> oldAgentsMap.put(agentDb.getLoginId(), agentDb));

        HashMap<String, AgentEntity> newAgentsMap = new HashMap<>();
        newAgentEntities.forEach(agentDb -> newAgentsMap.put(agentDb.getLoginId(), agentDb));

        LinkedList<AgentEntity> agentDbsToAdd = new LinkedList<>();
        LinkedList<AgentEntity> agentDbsToUpdate = new LinkedList<>();
        LinkedList<AgentEntity> agentsToLogout = new LinkedList<>();

        newAgentsMap.forEach((id, newAgentDb) -> {
            AgentEntity oldAgent = oldAgentsMap.get(id);
            if (oldAgent == null) {
                agentDbsToAdd.add(newAgentDb);
            } else {
                agentDbsToUpdate.add(newAgentDb);

                if (shouldLogoutOldAgent(oldAgent, newAgentDb)) {
                    agentsToLogout.add(oldAgent);
                }
            }
        });

        AgentsDbChangesResult result = new AgentsDbChangesResult();
        result.agentDbsToAdd = agentDbsToAdd;
        // agentsToLogin is the same list object as agentDbsToAdd, so every added agent gets a
        // login.
        result.agentsToLogin = agentDbsToAdd;

        // Without the flag, old-only agents are left out of every result list.
        if (shouldSaveAgentsToRemove == false) {
            result.agentDbsToUpdate = agentDbsToUpdate;
            result.agentsToLogout = agentsToLogout;
            return result;
        }

        // Each old-only agent is set to not logged in, updated and logged out.
        oldAgentsMap.forEach((id, agentDb) -> {
            AgentEntity newAgent = newAgentsMap.get(id);
            if (newAgent == null) {
                agentDb.setIsLoggedIn(false);
                agentDbsToUpdate.add(agentDb);
                agentsToLogout.add(agentDb);
            }
        });

        result.agentDbsToUpdate = agentDbsToUpdate;
        result.agentsToLogout = agentsToLogout;

        return result;
    }

    /**
     * Returns true when the new agent is null, has lost extensions, or has the same number of
     * extensions that differ by order-sensitive list equality. A gain in extensions returns false.
     * Example: old E1 and new E1, E2 gives false, while old E1 and new E2 gives true. A null old
     * list gives false, and a null new list gives true.
     */
    public boolean shouldLogoutOldAgent(AgentEntity oldAgent, AgentEntity newAgentDb) {
        if (oldAgent == null) {
            return false;
        }
        if (newAgentDb == null) {
            return true;
        }

        LinkedList<ExtensionEntity> oldExtensions = oldAgent.getExtensions();
        LinkedList<ExtensionEntity> newExtensions = newAgentDb.getExtensions();

        if (oldExtensions == null) {
            return false;
        }

        if (newExtensions == null) {
            return true;
        }

        if (oldExtensions.size() > newExtensions.size()) {
            return true;
        }
        if (oldExtensions.size() == newExtensions.size()) {
            return Objects.areEqual(oldExtensions, newExtensions) == false;
        }

        return false;
    }
}
