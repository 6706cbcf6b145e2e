/*
 * Keeps agent and extension state in step in two places: the StateDb's in-memory collections
 * allDbAgents and allDbExtensions, and the database. SQL-like command strings for the database
 * come from AgentDbHelper or ExtensionDbHelper and are run through runCommandAndSendToSecondary.
 * Most mutators change memory first, then build and run the command, then optionally report an
 * agent login or logout to the PSEventListener taken from the StateDb. The collections are the
 * StateDb's own, so every change here is seen by anything else that reads them.
 */
package com.evbenex.tcc.phonesystem.stateDb;

import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.stateDb.model.AgentEntity;
import com.evbenex.tcc.phonesystem.stateDb.model.ExtensionEntity;
import com.evbenex.tcc.phonesystem.stateDb.model.IvrData;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class DbCommandExecutor {
    private final StateDb stateDb;
    /**
     * Read once in the constructor, so the StateDb must already hold its listener when this
     * executor is built; later events all go to that instance.
     */
    private final PSEventListener psEventListener;

    public DbCommandExecutor(StateDb stateDb) {
        this.stateDb = stateDb;
        this.psEventListener = stateDb.getPsEventListener();
    }

    /**
     * No duplicate check is made: adding an agent already present leaves two entries in memory and
     * issues a second insert.
     */
    public void addAgent(AgentEntity agentEntity, boolean sendCloudEvent) {
        stateDb.allDbAgents.add(agentEntity);
        AgentDbHelper agentDbHelper = stateDb.getAgentDbHelper();
        String insertForAgent = agentDbHelper.createInsertForAgent(agentEntity);
        stateDb.runCommandAndSendToSecondary(insertForAgent);

        if (sendCloudEvent) {
            sendAgentLoginEvent(agentEntity);
        }
    }

    public void addAgents(List<AgentEntity> agentEntities, boolean sendCloudEvents) {
        // A null or empty list returns before memory or the database is touched, so no insert is
        // built for zero agents.
        if (CollectionUtils.isEmpty(agentEntities)) {
            return;
        }

        stateDb.allDbAgents.addAll(agentEntities);
        AgentDbHelper agentDbHelper = stateDb.getAgentDbHelper();
        // One combined command covers every agent, instead of one command per agent.
        String insertForAgents = agentDbHelper.createInsertForManyAgents(agentEntities);
        stateDb.runCommandAndSendToSecondary(insertForAgents);

        if (sendCloudEvents) {
            agentEntities.forEach(this::sendAgentLoginEvent);
        }
    }

    /**
     * Agents are matched by login id and only the first match is changed; the database update
     * still runs when no stored agent matches.
     */
    public void updateAgentIsLoggedIn(AgentEntity agentToUpdate, boolean isLoggedIn, boolean sendCloudEvent) {
        stateDb.allDbAgents.stream()
                .filter(agentDb -> agentDb.getLoginId().equals(agentToUpdate.getLoginId()))
                .findFirst()
                .ifPresent(agentDb -> agentDb.setIsLoggedIn(isLoggedIn));

        AgentDbHelper agentDbHelper = stateDb.getAgentDbHelper();
        String updateForAgent = agentDbHelper.createUpdateForAgent(agentToUpdate, isLoggedIn);
        stateDb.runCommandAndSendToSecondary(updateForAgent);

        if (sendCloudEvent) {
            // A login event needs a login id and at least one extension (see sendAgentLoginEvent),
            // while a logout event needs only the login id.
            if (isLoggedIn) {
                sendAgentLoginEvent(agentToUpdate);
            } else {
                sendAgentLogoutEvent(agentToUpdate.getLoginId());
            }
        }
    }

    /**
     * Follows the same match-then-update pattern as updateAgentIsLoggedIn, but sends no cloud
     * event.
     */
    public void updateAgentIvrData(AgentEntity agentToUpdate, IvrData ivrData) {
        stateDb.allDbAgents.stream()
                .filter(agentDb -> agentDb.getLoginId().equals(agentToUpdate.getLoginId()))
                .findFirst()
                .ifPresent(agentDb -> agentDb.setIvrData(ivrData));

        AgentDbHelper agentDbHelper = stateDb.getAgentDbHelper();
        String updateForAgent = agentDbHelper.createUpdateForAgent(agentToUpdate, ivrData);
        stateDb.runCommandAndSendToSecondary(updateForAgent);
    }

    public void removeAgent(AgentEntity agentEntity, boolean sendCloudEvent) {
        AgentEntity agentEntity2 = stateDb.allDbAgents.stream()
                .filter(agentDb -> agentDb.getLoginId().equals(agentEntity.getLoginId()))
                .findFirst()
                .orElse(null);

        // An unknown login id ends the call silently, with no delete command and no logout event.
        if (agentEntity2 == null) {
            return;
        }

        stateDb.allDbAgents.remove(agentEntity);
        AgentDbHelper agentDbHelper = stateDb.getAgentDbHelper();
        String deleteForAgent = agentDbHelper.createDeleteForAgent(agentEntity);
        stateDb.runCommandAndSendToSecondary(deleteForAgent);

        if (sendCloudEvent) {
            sendAgentLogoutEvent(agentEntity.getLoginId());
        }
    }

    public void addExtension(ExtensionEntity extensionEntity) {
        stateDb.allDbExtensions.add(extensionEntity);
        ExtensionDbHelper extensionDbHelper = stateDb.getExtensionDbHelper();
        String insertForExtension = extensionDbHelper.createInsertForExtension(extensionEntity);
        stateDb.runCommandAndSendToSecondary(insertForExtension);
    }

    public void addExtensions(List<ExtensionEntity> extensionEntities) {
        if (CollectionUtils.isEmpty(extensionEntities)) {
            return;
        }

        stateDb.allDbExtensions.addAll(extensionEntities);
        ExtensionDbHelper extensionDbHelper = stateDb.getExtensionDbHelper();
        String insertForExtensions = extensionDbHelper.createInsertForManyExtensions(extensionEntities);
        stateDb.runCommandAndSendToSecondary(insertForExtensions);
    }

    public void updateExtension(ExtensionEntity extensionEntity, String pkAgentId) {
        // The HashSet copy holds the same entity references, so setPkAgentId below changes the
        // stored entity. Iteration order is unspecified, so if ids repeat, which entity gets
        // updated is arbitrary.
        Set<ExtensionEntity> extensionEntitySet = new HashSet<>(stateDb.allDbExtensions);

        extensionEntitySet.stream()
                .filter(extensionDb -> extensionDb.getId().equals(extensionEntity.getId()))
                .findFirst()
                .ifPresent(extensionDb -> extensionDb.setPkAgentId(pkAgentId));

        ExtensionDbHelper extensionDbHelper = stateDb.getExtensionDbHelper();
        String updateForExtension = extensionDbHelper.createUpdateForExtension(extensionEntity, pkAgentId);
        stateDb.runCommandAndSendToSecondary(updateForExtension);
    }

    public void removeExtension(ExtensionEntity extensionEntity) {
        ExtensionEntity extensionEntity2 = stateDb.allDbExtensions.stream()
                .filter(extensionDb -> extensionDb.getId().equals(extensionEntity.getId()))
                .findFirst()
                .orElse(null);

        // An unknown extension id ends the call with no delete command.
        if (extensionEntity2 == null) {
            return;
        }

        stateDb.allDbExtensions.remove(extensionEntity);
        ExtensionDbHelper extensionDbHelper = stateDb.getExtensionDbHelper();
        String deleteForExtension = extensionDbHelper.createDeleteForExtension(extensionEntity);
        stateDb.runCommandAndSendToSecondary(deleteForExtension);
    }

    public void addAgentWithExtensions(AgentEntity agentEntity, boolean sendCloudEvent) {
        stateDb.allDbAgents.add(agentEntity);
        // A null list is replaced by an empty one before addAll, which cannot take null; this also
        // gives sendAgentLoginEvent a list to size.
        if (agentEntity.getExtensions() == null) {
            agentEntity.setExtensions(new LinkedList<>());
        }
        stateDb.allDbExtensions.addAll(agentEntity.getExtensions());
        AgentDbHelper agentDbHelper = stateDb.getAgentDbHelper();
        // The helper returns several commands, which are run one by one in list order.
        List<String> commands = agentDbHelper.createAddingAgentWithExtensions(agentEntity);
        for (String command : commands) {
            stateDb.runCommandAndSendToSecondary(command);
        }

        if (sendCloudEvent) {
            sendAgentLoginEvent(agentEntity);
        }
    }

    public void addAgentsWithExtensions(List<AgentEntity> agentsToSave, boolean sendCloudEvents) {
        // Every agent's extension list is made non-null before the helper builds commands for the
        // whole batch.
        for (AgentEntity agentEntity : agentsToSave) {
            stateDb.allDbAgents.add(agentEntity);
            if (agentEntity.getExtensions() == null) {
                agentEntity.setExtensions(new LinkedList<>());
            }
            stateDb.allDbExtensions.addAll(agentEntity.getExtensions());
        }

        AgentDbHelper agentDbHelper = stateDb.getAgentDbHelper();
        List<String> commands = agentDbHelper.createAddingAgentsWithExtensions(agentsToSave);
        for (String command : commands) {
            stateDb.runCommandAndSendToSecondary(command);
        }

        if (sendCloudEvents) {
            agentsToSave.forEach(this::sendAgentLoginEvent);
        }
    }

    public void removeAgentWithExtension(String extensionId, String agentId, boolean sendCloudEvent) {
        AgentEntity agentEntity = stateDb.allDbAgents.stream()
                .filter(agentDb -> agentDb.getLoginId().equals(agentId))
                .findFirst()
                .orElse(null);

        if (agentEntity == null) {
            return;
        }

        stateDb.allDbAgents.remove(agentEntity);

        // The delete commands are built from new entities made from the two ids, not from the
        // stored agent; the extension delete runs before the agent delete.
        ExtensionEntity extensionEntity = new ExtensionEntity(extensionId, agentId);
        ExtensionDbHelper extensionDbHelper = stateDb.getExtensionDbHelper();
        String command = extensionDbHelper.createDeleteForExtension(extensionEntity);
        stateDb.runCommandAndSendToSecondary(command);
        // Every in-memory extension with this id is dropped, whichever agent owns it;
        // Objects.equals also lets null ids match.
        stateDb.allDbExtensions.removeIf(extensionDb -> Objects.equals(extensionDb.getId(), extensionId));

        AgentDbHelper agentDbHelper = stateDb.getAgentDbHelper();
        LinkedList<ExtensionEntity> extensionEntities = new LinkedList<>();
        extensionEntities.add(extensionEntity);
        // The agent passed to createDeleteForAgent carries just the one extension and an empty
        // IvrData.
        AgentEntity agentEntity2 = new AgentEntity(agentId, extensionEntities, new IvrData());
        String command2 = agentDbHelper.createDeleteForAgent(agentEntity2);
        stateDb.runCommandAndSendToSecondary(command2);

        if (sendCloudEvent) {
            sendAgentLogoutEvent(agentId);
        }
    }

    /**
     * Reports only the first extension: an agent "a1" with extensions [e1, e2] yields a login
     * event for ("a1", e1).
     */
    private void sendAgentLoginEvent(AgentEntity agentEntity) {
        String agentId = agentEntity.getLoginId();
        LinkedList<ExtensionEntity> extensions = agentEntity.getExtensions();
        // An empty login id or an empty extension list sends nothing.
        if (StringUtils.isEmpty(agentId) || extensions.size() <= 0) {
            return;
        }

        AgentActionEvent agentLoginSuccessEvent = AgentActionEvent
                .buildLoginSuccessEvent(agentId, extensions.get(0).getId());
        psEventListener.handleEvent(agentLoginSuccessEvent);
    }

    private void sendAgentLogoutEvent(String agentId) {
        // Unlike the login event, this makes no check on agentId before building the event.
        AgentActionEvent agentLogoutSuccessEvent = AgentActionEvent
                .buildLogoutSuccessEvent(agentId);
        psEventListener.handleEvent(agentLogoutSuccessEvent);
    }

    /**
     * Returns the shared StateDb whose collections this class changes.
     */
    public StateDb getStateDb() {
        return stateDb;
    }
}
