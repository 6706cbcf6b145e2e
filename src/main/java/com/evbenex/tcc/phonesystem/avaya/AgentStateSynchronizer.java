/*
 * Rebuilds the stored agent state after a restart by comparing the agents saved in the state
 * database with the extension-to-agent map that the Avaya adapter reads from the phone system. The
 * no-argument processAllAgents starts that read in the background, takes a snapshot of the
 * database agents, and passes the snapshot to the list overload once the read completes.
 * processAgentDbs sorts agents into three groups: still on the same extension, on a new extension,
 * and no longer logged in. It raises a logout event for each agent in the second group. The groups
 * are then saved through DatabaseUpdater, the adapter's live map is replaced, and each snapshot
 * agent is polled once.
 */
package com.evbenex.tcc.phonesystem.avaya;

import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.avaya.agentstatus.PollAlgorithm;
import com.evbenex.tcc.phonesystem.stateDb.AgentsSavingSettings;
import com.evbenex.tcc.phonesystem.stateDb.DatabaseUpdater;
import com.evbenex.tcc.phonesystem.stateDb.NewAgentsDbData;
import com.evbenex.tcc.phonesystem.stateDb.StateDb;
import com.evbenex.tcc.phonesystem.stateDb.model.AgentEntity;
import com.evbenex.tcc.phonesystem.stateDb.model.ExtensionEntity;
import com.evbenex.tcc.phonesystem.stateDb.model.IvrData;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Agent State Synchronizer class. Contains logic for proper restoring of agent
 * state upon the restart.
 */
public class AgentStateSynchronizer {

   private static final Logger logger = LoggerFactory.getLogger(AgentStateSynchronizer.class);

   /**
    * PollAlgorithm object.
    */
   private final PollAlgorithm pollAlgorithm;

   /**
    * This is a temporary place, where the state of the current Agents/Extensions
    * is stored.
    */
   private HashMap<String, AvayaAgent> extensionAgentMapAfterRestart;

   /**
    * Database state updater (updates database upon agent state change)
    */
   private final DatabaseUpdater databaseUpdater;

   /**
    * Phone system for communication.
    */
   private final AvayaAdapter avayaAdapter;

   /**
    * Creates a new instance of an agent state synchronizer.
    *
    * @param databaseUpdater the database updater used to update agents state
    * @param avayaAdapter    phone system used for communication with AESCTI
    * @param pollAlgorithm   used to poll agents until correct state will be
    *                        obtained
    */
   public AgentStateSynchronizer(DatabaseUpdater databaseUpdater, AvayaAdapter avayaAdapter, PollAlgorithm pollAlgorithm) {
      this.databaseUpdater = databaseUpdater;
      this.avayaAdapter = avayaAdapter;
      // Starts empty; each run of processAllAgents(List) replaces it with a copy of the adapter's
      // after-restart map, whose keys are extension IDs and whose values are the agents logged in
      // on them.
      this.extensionAgentMapAfterRestart = new HashMap<>();
      this.pollAlgorithm = pollAlgorithm;
   }

   /**
    * Restore the state of all agents.
    */
   public void processAllAgents() {
      // The adapter refresh runs on the common fork-join pool, so this method returns before any
      // agent is processed, and the database snapshot below is taken while the refresh may still
      // be running.
      CompletableFuture<Void> asyncTask = CompletableFuture
            .runAsync(avayaAdapter::retrieveAndUpdateAvayaAgentsInfo);
      StateDb stateDb = databaseUpdater.getStateDb();
      List<AgentEntity> oldAgentEntities = new LinkedList<>();
      // Each database agent is cloned, so the comparison works on its own objects rather than on
      // the entities held by StateDb.
      stateDb.getAllDbAgents().forEach(agentDb -> oldAgentEntities
            .add((AgentEntity) agentDb.clone()));
      // thenRun fires only if the refresh completes normally; if retrieveAndUpdateAvayaAgentsInfo
      // throws, no agent is processed and nothing is logged here.
      asyncTask.thenRun(() -> this.processAllAgents(oldAgentEntities));
   }

   /**
    * Process all agents
    */
   public void processAllAgents(List<AgentEntity> oldAgentEntities) {
      try {
         logger.info("Started processing agents loaded from database.");
         // A copy is taken so that the grouping and the map later given back to the adapter come
         // from the same snapshot, even if the adapter's own map changes meanwhile.
         extensionAgentMapAfterRestart = new HashMap<>(avayaAdapter.getExtensionAgentMapAfterRestart());
         NewAgentsDbData newAgentsDbData = processAgentDbs(oldAgentEntities,
               extensionAgentMapAfterRestart);
         logger.info("Using local database to maintain state.");

         LinkedList<AgentEntity> newAgents = newAgentsDbData.createAllNewAgentsList();
         AgentsSavingSettings savingSettings = new AgentsSavingSettings();
         // All three groups are saved in one call, as a single list built by NewAgentsDbData.
         databaseUpdater.saveAgentsChanges(newAgents, savingSettings);
         logger.info("Updated the database state successfully.");

         logger.info("Updating extensionAgentMap...");
         // The live map is replaced only after the database save returns; an exception above skips
         // this step and the polls.
         avayaAdapter.setExtensionAgentMap(extensionAgentMapAfterRestart);

         // One poll goes to each agent that was in the database before the restart, whether or not
         // it is still logged in.
         for (AgentEntity agent : oldAgentEntities) {
            pollAlgorithm.doSinglePoll(agent.getLoginId());
         }
      } catch (Exception ex) {
         // Failures are logged and swallowed, so nothing is rethrown to the future that thenRun
         // created.
         logger.error("Failed to synchronize agent state between Avaya CM and TCC", ex);
      }
   }

   /**
    * Synchronized, so two runs never build groups at once. For example, suppose the database holds
    * agent 100 on extension 5001 and agent 200 on 5003, and the map is {5002 -> 100}. Agent 100's
    * old extension 5001 differs from 5002, so agent 100 goes to the extension-change group as a
    * new entity on 5002 and gets a logout event. Agent 200 is no value of the map, so it goes to
    * the not-logged-in group with no extensions.
    */
   public synchronized NewAgentsDbData processAgentDbs(List<AgentEntity> oldAgentEntities,
         HashMap<String, AvayaAgent> extensionAgentMapAfterRestart) {

      logger.info("Starting process of creating data for updating database state.");

      PSEventListener eventListener = avayaAdapter.getEventListener();

      Map<String, AgentEntity> oldAgentDbsMap = new HashMap<>();
      // Keyed by login ID, so if two entities share one, the later one wins.
      oldAgentEntities.forEach(agentDb -> oldAgentDbsMap.put(agentDb.getLoginId(), (AgentEntity) agentDb.clone()));

      logger.info("processAgentDbs: filled in oldAgentDbs");

      List<AgentEntity> newAgentsLoggedInWithoutExtensionChange = new LinkedList<>();
      List<AgentEntity> newAgentsLoggedInWithExtensionChange = new LinkedList<>();

      logger.info(
            "Starting iterating through extensionAgentMap to see what changes were made for agents and extensions during restart");
      extensionAgentMapAfterRestart.forEach((key, value) -> {
         logger.info("Iterating through agentExtensionMap");
         // A null here means the agent was not in the database before the restart; its old
         // extension stays null, so Objects.equals fails and the agent is treated as having
         // changed extension.
         AgentEntity oldAgent = oldAgentDbsMap.get(value.getAgentID());

         String oldExtension = null;
         IvrData ivrData = null;

         if (oldAgent != null) {
            oldExtension = getExtensionIdForAgent(oldAgent);
            ivrData = oldAgent.getIvrData();
         }
         // IVR data reported by the phone system takes precedence; the stored IVR data is kept
         // only when the live agent has none.
         if (value.getIvrData() != null) {
            ivrData = value.getIvrData();
         }
         logger.info("processAgentDbs:: creating AgentEntity which will be saved or updated in database.");
         AgentEntity agentEntity = createAgent(value.getAgentID(), key, ivrData);
         if (Objects.equals(oldExtension, key)) {
            newAgentsLoggedInWithoutExtensionChange.add(agentEntity);
         } else {
            newAgentsLoggedInWithExtensionChange.add(agentEntity);
         }

      });

      // Sends one logout event through the adapter's listener for each agent whose extension
      // differs from the stored one, including agents that are new since the restart, before
      // anything is saved.
      newAgentsLoggedInWithExtensionChange.forEach(agentDb -> {
         String loginId = agentDb.getLoginId();
         AgentActionEvent agentLogout = AgentActionEvent.buildLogoutSuccessEvent(loginId);
         eventListener.handleEvent(agentLogout);
      });

      Map<String, String> extensionAgentLoginIdMap = new HashMap<>();
      extensionAgentMapAfterRestart
            .forEach((key, value) -> extensionAgentLoginIdMap.put(key, value.getAgentID()));

      // Snapshot agents whose login ID is no value of the map are marked logged out with an empty
      // extension list; peek changes the clones, not the snapshot entries.
      List<AgentEntity> newAgentsDbNotLoggedIn = oldAgentEntities
            .stream()
            .map(AgentEntity::clone)
            .map(clone -> (AgentEntity) clone)
            .filter(agentDb -> !extensionAgentLoginIdMap.containsValue(agentDb.getLoginId()))
            .peek(agentDb -> agentDb.setIsLoggedIn(false))
            .peek(agentDb -> agentDb.setExtensions(new LinkedList<>()))
            .collect(Collectors.toList());

      return new NewAgentsDbData(newAgentsLoggedInWithExtensionChange, newAgentsLoggedInWithoutExtensionChange,
            newAgentsDbNotLoggedIn);
   }

   /**
    * Only the first stored extension counts; null is returned when there is none, and the caller
    * treats that as an extension change.
    */
   private String getExtensionIdForAgent(AgentEntity oldAgent) {
      logger.info("getExtensionIdForAgent, agent id: {}", oldAgent.getLoginId());
      LinkedList<ExtensionEntity> extensions = oldAgent.getExtensions();
      if (extensions == null || extensions.isEmpty()) {
         logger.info("getExtensionIdForAgent, return null because extensions are null or empty");
         return null;
      }
      return extensions.getFirst().getId();
   }

   /**
    * Builds a new entity bound to exactly one extension and carries the chosen IVR data over.
    */
   private AgentEntity createAgent(String loginId, String extension, IvrData ivrData) {
      ExtensionEntity extensionEntity = new ExtensionEntity(extension, loginId);
      LinkedList<ExtensionEntity> extensionEntities = new LinkedList<>();
      extensionEntities.add(extensionEntity);
      return new AgentEntity(loginId, extensionEntities, ivrData);
   }

}
