/*
 * Applies agent and extension changes to the state database and keeps the in-memory agent and
 * extension lists held by StateDb in step with the SQL commands it runs. Work enters through
 * saveAgentChanges or saveAgentsChanges, either directly or through runDbChangeCommand, which
 * unpacks a queued command and calls the same methods. When this TCC is ACTIVE and a sender is
 * set, each save first queues a copy of its request for the other TCC. Diffs come from
 * DbDataCompareTool run on cloned lists, SQL text comes from the agent and extension helpers, and
 * login or logout events go to the PSEventListener when cloud events are requested.
 */
package com.evbenex.tcc.phonesystem.stateDb;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.ha.HAState;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand.DbChangeCommand;
import com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand.DbChangeCommandType;
import com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand.SaveAgentChangesCommand;
import com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand.SaveAgentChangesParams;
import com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand.SaveAgentsChangesCommand;
import com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand.SaveAgentsChangesParams;
import com.evbenex.tcc.phonesystem.stateDb.model.AgentEntity;
import com.evbenex.tcc.phonesystem.stateDb.model.ExtensionEntity;
import com.evbenex.tcc.phonesystem.stateDb.model.IvrData;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseUpdater {

    private static final Logger logger = LoggerFactory.getLogger(DatabaseUpdater.class);
    private final DbDataCompareTool dbDataCompareTool;
    private final StateDb stateDb;
    private final HADbCommandSender haDbCommandSender;
    /**
     * Not final because setPsEventListener can replace it; while it is null, login and logout
     * events are silently dropped.
     */
    private PSEventListener psEventListener;

    public DatabaseUpdater(DbDataCompareTool dbDataCompareTool, StateDb stateDb, PSEventListener psEventListener, HADbCommandSender haDbCommandSender) {
        this.dbDataCompareTool = dbDataCompareTool;
        this.stateDb = stateDb;
        this.psEventListener = psEventListener;
        this.haDbCommandSender = haDbCommandSender;
    }

    /**
     * Dispatches on the command type, and any other type is ignored. The batch list is copied into
     * a new LinkedList, so the list later stored as the agent list is not the command's own list.
     */
    public void runDbChangeCommand(DbChangeCommand<?> command) {
        logger.info("runDbChangeCommand with id: {}", command.getId());

        if (command.getCommandType() == DbChangeCommandType.SaveAgentChanges) {
            SaveAgentChangesCommand dbChangeCommand = (SaveAgentChangesCommand) command;
            SaveAgentChangesParams params = dbChangeCommand.getParams();

            AgentEntity newAgent = params.getNewAgent();
            boolean saveExtensionsChanges = params.getSaveExtensionsChanges();
            boolean sendCloudEvents = params.getSendCloudEvents();

            saveAgentChanges(newAgent, saveExtensionsChanges, sendCloudEvents);
        } else if (command.getCommandType() == DbChangeCommandType.SaveAgentsChanges) {
            SaveAgentsChangesCommand dbChangeCommand = (SaveAgentsChangesCommand) command;
            SaveAgentsChangesParams params = dbChangeCommand.getParams();

            AgentsSavingSettings savingSettings = params.getSavingSettings();
            List<AgentEntity> agentsToSave = params.getAgentEntitiesToSave();

            saveAgentsChanges(new LinkedList<>(agentsToSave), savingSettings);
        }
    }

    /**
     * Upserts one agent row without its extensions, then optionally reconciles only the agent's
     * first extension. The old extension is the stored agent's first extension or, failing that, a
     * stored extension with the new agent's first extension id. A new extension of null unlinks
     * the old row, a missing old extension inserts the new one, and different extensions move the
     * old row to the new pkAgentId.
     */
    public void saveAgentChanges(AgentEntity newAgent, boolean shouldSaveExtensionsChanges, boolean sendCloudEvents) {
        logger.info("saving AgentChanges for one agent with loginId: {} ...", newAgent.getLoginId());

        // Forwarding happens before any local change and carries a clone of the agent rather than
        // the caller's object.
        sendSaveAgentChangesToSecondary(newAgent, shouldSaveExtensionsChanges, sendCloudEvents);

        // agentFromDbOpt holds the live stored object, which is changed further down, while the
        // clone only decides between update and insert.
        Optional<AgentEntity> agentFromDbOpt = DbUpdateHelper.getAgentFromList(stateDb.getAllDbAgents(), newAgent.getLoginId());
        Optional<AgentEntity> agentFromDbCloneOpt = agentFromDbOpt.map(agent -> (AgentEntity) agent.clone());

        if (agentFromDbCloneOpt.isPresent()) {
            updateAgentWithoutExtensions(newAgent);
        } else {
            addAgentWithoutExtensions(newAgent);
        }

        if (shouldSaveExtensionsChanges == false) {
            return;
        }

        ExtensionEntity newExtension = DbUpdateHelper.getExtensionFromAgent(newAgent);
        // The old extension must be read before the stored agent's extension list is overwritten.
        // Otherwise it would equal the new first extension, and the method would return with
        // nothing changed.
        AgentEntity oldAgent = agentFromDbOpt.orElse(null);
        ExtensionEntity oldExtension = DbUpdateHelper.tryToFindOldExtension(stateDb, oldAgent, newAgent);

        if (agentFromDbOpt.isPresent()) {
            agentFromDbOpt.get().setExtensions(newAgent.getExtensions());
        } else {
            newAgent.setExtensions(newAgent.getExtensions());
        }

        logger.info("calculated oldExtension: {}, newExtension: {}", oldExtension, newExtension);
        // Objects.equals treats two nulls as equal, so an agent with neither an old nor a new
        // extension stops here.
        if (Objects.equals(oldExtension, newExtension)) {
            return;
        }

        // Example: the agent had E1 and now has none, so E1's pkAgentId becomes null in memory and
        // in the database, and a logout is sent for the stored agent.
        if (newExtension == null) {
            logger.info("newextension == null, updating extension pkAgentId");
            updateExtensionPkAgentId(oldExtension, null);

            if (oldAgent != null && sendCloudEvents) {
                sendAgentLogoutEvent(oldAgent.getLoginId());
            }
        } else if (oldExtension == null) {
            logger.info("oldExtension == null, adding new extension");
            addExtension(newExtension);

            if (sendCloudEvents) {
                sendAgentLoginEvent(newAgent);
            }
        } else {
            // Only a logout is sent in this branch. The old extension row is reassigned rather
            // than the new extension being inserted.
            if (sendCloudEvents && oldAgent != null) {
                sendAgentLogoutEvent(oldAgent.getLoginId());
            }

            logger.info("newextension != oldextension, updating extension pkAgentId");
            updateExtensionPkAgentId(oldExtension, newExtension.getPkAgentId());
        }
    }

    /**
     * Only the ACTIVE TCC forwards commands, and a null sender turns forwarding off.
     */
    private void sendSaveAgentChangesToSecondary(AgentEntity newAgent, boolean shouldSaveExtensionsChanges, boolean sendCloudEvents) {
        if (isCurrentTccInActiveState() == false) {
            logger.info("Current TCC is not in active state, so will not send any commands to another TCC.");
            return;
        }

        if (haDbCommandSender == null) {
            return;
        }

        SaveAgentChangesParams params = new SaveAgentChangesParams((AgentEntity) newAgent.clone(), shouldSaveExtensionsChanges, sendCloudEvents);
        SaveAgentChangesCommand agentChangesCommand = new SaveAgentChangesCommand(params);
        haDbCommandSender.addDbChangeToQueue(agentChangesCommand);
    }

    private boolean isCurrentTccInActiveState() {
        return MainVerticle.getHaState() == HAState.ACTIVE;
    }

    /**
     * Builds the UPDATE from the stored agent and the new values, and a null result means nothing
     * is run. Only isLoggedIn and ivrData are copied onto the stored object, leaving its extension
     * list untouched, and memory is changed before the command runs.
     */
    private void updateAgentWithoutExtensions(AgentEntity agentEntity) {
        AgentEntity agentFromDb = DbUpdateHelper.getAgentFromList(stateDb.getAllDbAgents(), agentEntity.getLoginId()).orElse(null);
        if (agentFromDb == null) {
            return;
        }

        AgentDbHelper agentDbHelper = stateDb.getAgentDbHelper();
        String updateForAgent = agentDbHelper.createUpdateForAgent(agentFromDb, agentEntity);
        if (updateForAgent == null) {
            logger.warn("updateAgentWithoutExtensions when update calculated is null.");
            return;
        }

        agentFromDb.setIsLoggedIn(agentEntity.getIsLoggedIn());
        agentFromDb.setIvrData(agentEntity.getIvrData());

        stateDb.runCommand(updateForAgent);
        logger.info("run update");
    }

    /**
     * Appends the caller's own object to the stored list, so later changes made to that object
     * also show in stored state.
     */
    private void addAgentWithoutExtensions(AgentEntity newAgent) {
        AgentDbHelper agentDbHelper = stateDb.getAgentDbHelper();
        String insertForAgent = agentDbHelper.createInsertForAgent(newAgent);
        stateDb.runCommand(insertForAgent);
        stateDb.getAllDbAgents().add(newAgent);
    }

    /**
     * Batch save. Example with removal on: stored A and B, input B and C. C is inserted and gets a
     * login, B is updated, and A is updated with isLoggedIn false and gets a logout. At the end
     * the stored agent list becomes the input list itself, so A also disappears from memory.
     */
    public void saveAgentsChanges(LinkedList<AgentEntity> agentEntitiesToSave, AgentsSavingSettings savingSettings) {
        boolean shouldSaveExtensionsChanges = savingSettings.shouldSaveExtensionsChanges;
        boolean shouldRemoveAgentsNotFromList = savingSettings.shouldRemoveAgentsNotFromList;
        boolean sendCloudEvents = savingSettings.sendCloudEvents;

        logger.info("saving AgentChanges for agents...");

        // savingSettings is read before this check and must be non-null. A null list returns
        // before anything is forwarded.
        if (agentEntitiesToSave == null) {
            logger.info("cannot save agent changes because list is  null.");
            return;
        }

        sendSaveAgentsChangesToSecondary(agentEntitiesToSave, savingSettings);

        List<AgentEntity> allDbAgentsClone = new LinkedList<>();
        // Clones are compared because the compare tool marks removed agents in place.
        // updateAgentWithoutExtensions later copies that isLoggedIn value onto the live object by
        // loginId.
        stateDb.getAllDbAgents().forEach(agent -> allDbAgentsClone.add((AgentEntity) agent.clone()));

        AgentsDbChangesResult compareResult = dbDataCompareTool.calculateAgentsDbChanges(allDbAgentsClone, agentEntitiesToSave, shouldRemoveAgentsNotFromList);
        List<AgentEntity> agentsToAdd = compareResult.agentDbsToAdd;
        List<AgentEntity> agentsToUpdate = compareResult.agentDbsToUpdate;

        stateDb.getAllDbAgents().addAll(agentsToAdd);

        logger.info("adding new agents...");
        AgentDbHelper agentDbHelper = stateDb.getAgentDbHelper();
        // The helper may return null, as when there are no agents to add, and in that case no
        // insert is run.
        String insertForAgents = agentDbHelper.createInsertForAgents(agentsToAdd);
        if (insertForAgents != null) {
            stateDb.runCommand(insertForAgents);
        }

        logger.info("updating existing agents...");
        agentsToUpdate.forEach(this::updateAgentWithoutExtensions);

        // The stored list is still replaced by the input list even when extensions are not saved.
        if (shouldSaveExtensionsChanges == false) {
            stateDb.setAllDbAgents(agentEntitiesToSave);
            return;
        }

        // Events are sent before any extension row changes.
        if (sendCloudEvents) {
            sendAgentAuthCloudEvents(compareResult);
        }

        LinkedList<ExtensionEntity> newExtensions = new LinkedList<>();
        // Each extension is first tagged with its agent's loginId as pkAgentId, so the extension
        // diff sees the new owner. Agents with a null extension list contribute nothing.
        agentEntitiesToSave.forEach(agentDb -> {
            if (agentDb.getExtensions() != null) {
                updateAgentExtensionsPkId(agentDb);
                newExtensions.addAll(agentDb.getExtensions());
            }
        });

        saveExtensionsChanges(newExtensions);

        // From here on the caller's list object is the stored agent list.
        stateDb.setAllDbAgents(agentEntitiesToSave);

        logger.info("saveAgentsChanges finished successfully.");
    }

    private void sendSaveAgentsChangesToSecondary(LinkedList<AgentEntity> agentEntitiesToSave, AgentsSavingSettings savingSettings) {
        if (isCurrentTccInActiveState() == false) {
            logger.info("Current TCC is not in active state, so will not send any commands to another TCC.");
            return;
        }

        if (haDbCommandSender == null) {
            return;
        }

        // The queued params hold the same list object that saveAgentsChanges later stores as the
        // agent list.
        SaveAgentsChangesParams params = new SaveAgentsChangesParams(agentEntitiesToSave, savingSettings);
        SaveAgentsChangesCommand agentsChangesCommand = new SaveAgentsChangesCommand(params);
        haDbCommandSender.addDbChangeToQueue(agentsChangesCommand);
    }

    private void updateAgentExtensionsPkId(AgentEntity agentEntity) {
        if (agentEntity.getExtensions() == null) {
            return;
        }

        agentEntity.getExtensions().forEach(extension -> extension.setPkAgentId(agentEntity.getLoginId()));
    }

    /**
     * Every newly added agent gets a login event, because agentsToLogin is the add list. Logouts
     * go to the agents that the compare tool marked.
     */
    private void sendAgentAuthCloudEvents(AgentsDbChangesResult agentChangesResult) {
        agentChangesResult.agentsToLogin.forEach(this::sendAgentLoginEvent);
        agentChangesResult.agentsToLogout.forEach(agent -> sendAgentLogoutEvent(agent.getLoginId()));
    }

    private void addExtension(ExtensionEntity extensionEntity) {
        ExtensionDbHelper extensionDbHelper = stateDb.getExtensionDbHelper();
        String insertForExtension = extensionDbHelper.createInsertForExtension(extensionEntity);
        stateDb.runCommand(insertForExtension);
        stateDb.getAllDbExtensions().add(extensionEntity);
    }

    /**
     * Extensions missing from newExtensions are not deleted. The compare tool nulls their
     * pkAgentId on the clone, and the update loop then unlinks the stored row and object. New ones
     * are appended and inserted with a single command, which is skipped when the helper returns
     * null.
     */
    private void saveExtensionsChanges(LinkedList<ExtensionEntity> newExtensions) {
        logger.info("saving extensions changes...");

        if (newExtensions == null) {
            logger.info("cannot save extensions changes because list is null.");
            return;
        }

        List<ExtensionEntity> allDbExtensionsClone = new LinkedList<>();
        stateDb.getAllDbExtensions().forEach(ext -> allDbExtensionsClone.add((ExtensionEntity) ext.clone()));

        ExtensionsDbChangesResult result = dbDataCompareTool.calculateExtensionsDbChanges(allDbExtensionsClone, newExtensions);

        logger.info("adding new extensions...");
        stateDb.getAllDbExtensions().addAll(result.getExtensionDbsToAdd());
        ExtensionDbHelper extensionDbHelper = stateDb.getExtensionDbHelper();

        String insertForExtensions = extensionDbHelper.createInsertForManyExtensions(result.getExtensionDbsToAdd());
        if (insertForExtensions != null) {
            stateDb.runCommand(insertForExtensions);
        }

        logger.info("Updating existing extensions...");
        result.getExtensionDbsToUpdate().forEach(extensionDb -> updateExtensionPkAgentId(extensionDb, extensionDb.getPkAgentId()));

        logger.info("saveExtensionsChanges finished successfully.");
    }

    /**
     * The HashSet copy holds the same stored objects, so the first match by id is changed in
     * place. The UPDATE is then built from the passed entity and pkAgentId, where null unlinks the
     * extension.
     */
    private void updateExtensionPkAgentId(ExtensionEntity extensionEntity, String pkAgentId) {
        logger.info("updateExtensionPkAgentId: Current all agents in statedb before update: {}", stateDb.getAllDbAgents());
        Set<ExtensionEntity> extensionEntitySet = new HashSet<>(stateDb.getAllDbExtensions());
        extensionEntitySet
                .stream()
                .filter(storedExtension -> storedExtension.getId().equals(extensionEntity.getId()))
                .findFirst()
                .ifPresent(storedExtension -> storedExtension.setPkAgentId(pkAgentId));

        ExtensionDbHelper extensionDbHelper = stateDb.getExtensionDbHelper();
        String updateForExtension = extensionDbHelper.createUpdateForExtension(extensionEntity, pkAgentId);
        stateDb.runCommand(updateForExtension);
        logger.info("updateExtensionPkAgentId: Current all agents in statedb after update: {}", stateDb.getAllDbAgents());
    }

    /**
     * Does nothing when no stored agent has agentId. Otherwise it removes the agent from memory,
     * deletes the extension row, drops every stored extension with that id, and deletes the agent
     * row. The agent row is deleted through a temporary AgentEntity that carries the extension and
     * an empty IvrData.
     */
    public void removeAgentWithExtension(String extensionId, String agentId) {
        AgentEntity agentEntity = stateDb.getAllDbAgents()
                .stream()
                .filter(agentDb -> agentDb.getLoginId().equals(agentId))
                .findFirst()
                .orElse(null);

        if (agentEntity == null) {
            return;
        }

        stateDb.getAllDbAgents().remove(agentEntity);

        ExtensionEntity extensionEntity = new ExtensionEntity(extensionId, agentId);
        ExtensionDbHelper extensionDbHelper = stateDb.getExtensionDbHelper();
        String deleteExtensionCommand = extensionDbHelper.createDeleteForExtension(extensionEntity);
        stateDb.runCommand(deleteExtensionCommand);
        stateDb.getAllDbExtensions().removeIf(extensionDb -> Objects.equals(extensionDb.getId(), extensionId));

        AgentDbHelper agentDbHelper = stateDb.getAgentDbHelper();
        LinkedList<ExtensionEntity> extensionEntities = new LinkedList<>();
        extensionEntities.add(extensionEntity);
        AgentEntity agentToDelete = new AgentEntity(agentId, extensionEntities, new IvrData());
        String deleteAgentCommand = agentDbHelper.createDeleteForAgent(agentToDelete);
        stateDb.runCommand(deleteAgentCommand);
    }

    private void sendAgentLoginEvent(AgentEntity agentEntity) {
        if (psEventListener == null) {
            return;
        }

        String agentId = agentEntity.getLoginId();
        LinkedList<ExtensionEntity> extensions = agentEntity.getExtensions();

        // Skips agents with an empty loginId or no extensions, and the event carries only the
        // first extension's id.
        if (StringUtils.isEmpty(agentId) || extensions.size() <= 0) {
            return;
        }

        AgentActionEvent agentLoginSuccessEvent = AgentActionEvent.buildLoginSuccessEvent(agentId, extensions.get(0).getId());
        psEventListener.handleEvent(agentLoginSuccessEvent);
    }

    private void sendAgentLogoutEvent(String agentId) {
        if (psEventListener == null) {
            return;
        }

        AgentActionEvent agentLogoutSuccessEvent = AgentActionEvent.buildLogoutSuccessEvent(agentId);
        psEventListener.handleEvent(agentLogoutSuccessEvent);
    }

    public StateDb getStateDb() {
        return stateDb;
    }

    /**
     * Lets a listener be attached after construction, and events raised before that are dropped.
     */
    public void setPsEventListener(PSEventListener psEventListener) {
        this.psEventListener = psEventListener;
    }
}
