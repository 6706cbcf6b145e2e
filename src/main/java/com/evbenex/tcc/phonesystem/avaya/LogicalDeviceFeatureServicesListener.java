/*
 * Receives one monitored skill's agent feature events, logs them and turns login and logout into
 * adapter updates, poll-algorithm updates (when one is set) and AgentActionEvents for the shared
 * event listener. AgentLoginExtension results arrive in parts: each part with extensions is handed
 * to the adapter on its own executor, and its future is recorded. The final part waits on every
 * recorded future and removes this skill from the adapter's pending set. The listener that finds
 * that set empty first runs the one-time completion: it either saves agents and sends logouts, or
 * runs the state synchronizer. A terminated stream hands the skill to the reconnection handler.
 */
package com.evbenex.tcc.phonesystem.avaya;

import ch.ecma.csta.binding.AgentBusyEvent;
import ch.ecma.csta.binding.AgentLoggedOffEvent;
import ch.ecma.csta.binding.AgentLoggedOnEvent;
import ch.ecma.csta.binding.AgentNotReadyEvent;
import ch.ecma.csta.binding.AgentReadyEvent;
import ch.ecma.csta.binding.AgentWorkingAfterCallEvent;
import ch.ecma.csta.binding.AutoAnswerEvent;
import ch.ecma.csta.binding.AutoWorkModeEvent;
import ch.ecma.csta.binding.CallBackEvent;
import ch.ecma.csta.binding.CallBackMessageEvent;
import ch.ecma.csta.binding.CallerIDStatusEvent;
import ch.ecma.csta.binding.DoNotDisturbEvent;
import ch.ecma.csta.binding.ForwardingEvent;
import ch.ecma.csta.logical.LogicalDeviceFeatureListener;

import com.avaya.csta.binding.AgentLoginExtensionEvent;
import com.avaya.csta.binding.AgentLoginExtensionList;
import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.metrics.StateTracker;
import com.evbenex.tcc.metrics.TccEvent;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.avaya.agentstatus.PollAlgorithm;
import com.evbenex.tcc.phonesystem.avaya.reconnection.SkillReconnectionHandler;
import com.evbenex.tcc.phonesystem.stateDb.AgentsSavingSettings;
import com.evbenex.tcc.phonesystem.stateDb.DatabaseUpdater;
import com.evbenex.tcc.phonesystem.stateDb.model.AgentEntity;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles logical device feature events for a single monitored skill.
 */
public class LogicalDeviceFeatureServicesListener implements LogicalDeviceFeatureListener {

    /**
     * The Constant logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(LogicalDeviceFeatureServicesListener.class);

    /**
     * The poll algorithm.
     */
    private final PollAlgorithm pollAlgorithm;

    /**
     * Receives this skill's id when the event stream terminates, so the skill can be monitored
     * again.
     */
    private final SkillReconnectionHandler skillReconnectionHandler;

    /**
     * The skill id.
     */
    private String skillID = "";

    /**
     * The listener.
     */
    private static PSEventListener listener;

    private final AvayaAdapter avayaAdapter;

    /**
     * One entry per login-extension part that had extensions; it grows across parts, and the final
     * part waits on every entry recorded so far.
     */
    private final LinkedList<Future<?>> agentLoginExtensionFutures;

    private final DatabaseUpdater databaseUpdater;

    /**
     * Chooses the completion path once all skills are processed: save to the database for
     * AVAYA_AES_SERVER, otherwise the agent state synchronizer.
     */
    private final DataRetrievalType dataRetrievalType;

    private final AgentStateSynchronizer agentStateSynchronizer;

    public LogicalDeviceFeatureServicesListener(AvayaAdapter avayaAdapter,
                                                PollAlgorithm pollAlgorithm,
                                                SkillReconnectionHandler skillReconnectionHandler,
                                                String skillID) {
        this.skillID = skillID;
        this.avayaAdapter = avayaAdapter;
        this.pollAlgorithm = pollAlgorithm;
        // The field is static, so each new instance overwrites the listener used by every
        // instance; all of them take it from their adapter.
        LogicalDeviceFeatureServicesListener.listener = avayaAdapter.getEventListener();
        this.skillReconnectionHandler = skillReconnectionHandler;
        this.agentLoginExtensionFutures = new LinkedList<>();
        this.databaseUpdater = avayaAdapter.getDatabaseUpdater();
        this.dataRetrievalType = avayaAdapter.getDataRetrievalType();
        // This must come after databaseUpdater is assigned; otherwise the synchronizer would
        // receive a null updater.
        this.agentStateSynchronizer = new AgentStateSynchronizer(this.databaseUpdater, this.avayaAdapter, pollAlgorithm);
    }

    /**
     * This and the other agent and feature callbacks that only log change no state.
     */
    @Override
    public void agentBusy(AgentBusyEvent event) {
        logger.debug(skillID + " " + AvayaAdapter.getString("agentBusy", event));
    }

    @Override
    public void agentLoggedOff(AgentLoggedOffEvent event) {
        String extension = event.getAgentDevice().getDeviceIdentifier().getExtension();
        logger.info(skillID + " " + AvayaAdapter.getString("AgentLoggedOffEvent", event));
        // The flag defaults to false; when it is true the event is only logged, and the adapter,
        // poll algorithm and listener are not told.
        if (MainVerticle.appConfig.getBoolean("avayaaes.agentstatus.ignore.skill.logout", false)) {
            logger.debug("Ignoring agent skill logout event");
            return;
        }

        this.avayaAdapter.handleAgentLoggedOffEvent(skillID, extension);

        // pollAlgorithm may be null, so both login and logout guard the call.
        if (pollAlgorithm != null) {
            pollAlgorithm.handleAgentLogout(event.getAgentID());
        }
        // The logout event is published only after the adapter and poll algorithm have been
        // updated.
        AgentActionEvent agentLogoutSuccessEvent = AgentActionEvent.buildLogoutSuccessEvent(event.getAgentID(), extension);
        listener.handleEvent(agentLogoutSuccessEvent);
    }

    @Override
    public void agentLoggedOn(AgentLoggedOnEvent event) {
        String extension = event.getAgentDevice().getDeviceIdentifier().getExtension();
        logger.info(skillID + " " + AvayaAdapter.getString("AgentLoggedOnEvent", event));

        // The adapter is updated before the poll algorithm and before the success event is sent,
        // the same order as logout.
        this.avayaAdapter.handleAgentLoggedInEvent(skillID, extension, event.getAgentID());

        if (pollAlgorithm != null) {
            pollAlgorithm.handleAgentLogin(event.getAgentID());
        }

        AgentActionEvent agentLoginSuccessEvent = AgentActionEvent.buildLoginSuccessEvent(event.getAgentID(), extension);
        listener.handleEvent(agentLoginSuccessEvent);
    }

    @Override
    public void agentLoginExtensionEvent(AgentLoginExtensionEvent event) {
        logger.info(skillID + " " + AvayaAdapter.getString("AgentLoginExtensionEvent", event));

        boolean isFinalResponse = event.getIsFinalResponse();
        AgentLoginExtensionList agentList = event.getAgentLoginExtensionList();

        logger.info("isFinalResponse=" + isFinalResponse);

        LinkedList<String> extensionsWithSkill = new LinkedList<>();

        // The enumeration is raw, so each element is cast to String.
        for (Enumeration enumeration = agentList.enumerateAgentExtension(); enumeration.hasMoreElements(); ) {
            String extension = (String) enumeration.nextElement();
            extensionsWithSkill.add(extension);
        }

        // This is recorded for every part, including empty and non-final ones.
        StateTracker.addEvent("pbx.connection.status", String.format("Skill %s is monitored", skillID), TccEvent.Type.INFO);

        // A part with no extensions submits nothing, but a final empty part still triggers the
        // completion handling.
        if (extensionsWithSkill.isEmpty()) {
            logger.info("No agent is currently logged in with skill: {}, so no new extension will be monitored", skillID);
            // An empty non-final part returns without touching the futures.
            if (isFinalResponse) {
                handleLastAgentLoginExtensionResponse();
            }
            return;
        }

        logger.info("Submitting ExecutorService processAgentsWithExtensions for skill: {}", skillID);
        // Each part gets its own single-thread executor, so tasks from different parts of the same
        // skill may run concurrently.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The lambda captures extensionsWithSkill, which this method does not change after
        // submission.
        Runnable processAgentsTask = () -> this.avayaAdapter.processAgentsWithExtensions(extensionsWithSkill, skillID);
        Future<?> processAgentsFuture = executor.submit(processAgentsTask);
        agentLoginExtensionFutures.add(processAgentsFuture);

        // The wait runs after this part's own extensions are submitted, so a final part's
        // extensions are among the awaited futures.
        if (isFinalResponse) {
            handleLastAgentLoginExtensionResponse();
        }
    }

    /**
     * Blocks the event thread until each recorded future finishes. A task that failed or was
     * interrupted is logged and does not stop the wait for the rest.
     */
    private void handleLastAgentLoginExtensionResponse() {
        logger.info("Final response for skill: {}, waiting for all previous agentLoginExtension events to be processed", skillID);
        for (Future<?> future : agentLoginExtensionFutures) {
            try {
                future.get();
            } catch (Exception e) {
                logger.error("Exception occurred when trying to get future result" +
                        "from agentLoginExtensionFutures: {}", e.getMessage());
            }
        }

        logger.info("Finished processing all previous agentLoginExtension events for skill: {}", skillID);

        // The skill is removed before the emptiness check, so the last skill to finish sees an
        // empty set and triggers completion.
        this.avayaAdapter.removeFromSkillsToProcess(skillID);

        // The flag check means completion runs once, for whichever skill empties the set first.
        // Skills finishing later skip it.
        if (this.avayaAdapter.getAgentSkillsToProcess().isEmpty() &&
                !this.avayaAdapter.areAllSkillsLoginEventsProcessed()) {

            this.avayaAdapter.setAllSkillsLoginEventsProcessed(true);

            if (this.dataRetrievalType == DataRetrievalType.AVAYA_AES_SERVER) {
                saveLoggedInAgentsWithSkillToDb();
                this.avayaAdapter.sendLogoutEventsForAgents();
            } else {
                this.agentStateSynchronizer.processAllAgents();
            }
        }

        // This is recorded on every final part, whether or not completion ran.
        StateTracker.addEvent("tcc.secondary.promoted", TccEvent.Type.INFO);
    }

    @Override
    public void agentNotReady(AgentNotReadyEvent event) {
        logger.debug(skillID + " " + AvayaAdapter.getString("AgentNotReadyEvent", event));
    }

    @Override
    public void agentReady(AgentReadyEvent event) {
        logger.debug(skillID + " " + AvayaAdapter.getString("AgentReadyEvent", event));
    }

    @Override
    public void agentWorkingAfterCall(AgentWorkingAfterCallEvent event) {
        logger.debug(skillID + " " + AvayaAdapter.getString("AgentWorkingAfterCallEvent", event));
    }

    @Override
    public void autoAnswer(AutoAnswerEvent event) {
        logger.debug(skillID + " " + AvayaAdapter.getString("AutoAnswerEvent", event));
    }

    @Override
    public void autoWorkMode(AutoWorkModeEvent event) {
        logger.debug(skillID + " " + AvayaAdapter.getString("AutoWorkModeEvent", event));
    }

    @Override
    public void callBack(CallBackEvent event) {
        logger.debug(skillID + " " + AvayaAdapter.getString("CallBackEvent", event));
    }

    @Override
    public void callBackMessage(CallBackMessageEvent event) {
        logger.debug(skillID + " " + AvayaAdapter.getString("CallBackMessageEvent", event));

    }

    @Override
    public void callerIDStatus(CallerIDStatusEvent event) {
        logger.debug(skillID + " " + AvayaAdapter.getString("CallerIDStatusEvent", event));

    }

    @Override
    public void doNotDisturb(DoNotDisturbEvent event) {
        logger.debug(skillID + " " + AvayaAdapter.getString("DoNotDisturbEvent", event));
    }

    @Override
    public void forwarding(ForwardingEvent event) {
        logger.debug(skillID + " " + AvayaAdapter.getString("ForwardingEvent", event));
    }

    @Override
    public void terminated() {
        logger.error(skillID + " " + AvayaAdapter.getString("terminated", ""));
        StateTracker.addEvent("pbx.connection.status", String.format("Skill %s terminated", skillID), TccEvent.Type.ERROR);
        // Hands the skill to the reconnection handler; this listener is not reused here.
        skillReconnectionHandler.addSkill(skillID);
    }

    /**
     * Keeps only those agents from the full Avaya list whose login ID appears among the agents
     * logged in with a skill. For example, agents A, B, C and logged-in list [B, C, C] save B and
     * C.
     */
    public void saveLoggedInAgentsWithSkillToDb() {
        List<AgentEntity> allAvayaAgents = this.avayaAdapter.getAllAvayaAgents();
        List<String> agentsLoggedInWithSkill = this.avayaAdapter.getAgentsLoggedInWithSkill();

        logger.info("saveLoggedInAgentsWithSkillToDb: the data will be saved because the data retrieval type is AVAYA_AES_SERVER.");

        // The set gives constant-time lookups, and duplicate login IDs in the list collapse.
        Set<String> agentsLoggedInWithSkillsSet = new HashSet<>(agentsLoggedInWithSkill);
        LinkedList<AgentEntity> agentsToSave = allAvayaAgents.stream()
                .filter(a -> agentsLoggedInWithSkillsSet.contains(a.getLoginId()))
                .collect(Collectors.toCollection(LinkedList::new));

        AgentsSavingSettings savingSettings = new AgentsSavingSettings();
        savingSettings.sendCloudEvents = true;
        savingSettings.shouldSaveExtensionsChanges = true;
        // Agents outside agentsToSave are passed with removal disabled, so this partial list does
        // not ask the updater to delete them.
        savingSettings.shouldRemoveAgentsNotFromList = false;

        this.databaseUpdater.saveAgentsChanges(agentsToSave, savingSettings);
        logger.info("saveLoggedInAgentsWithSkillToDb: saved the data to db successfully.");
    }
}
