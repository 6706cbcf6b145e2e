/*
 * Applies agent login and logout results to the state database as phone-system events pass by.
 * transformEvent returns the event it received; an AgentActionEvent with status exactly "success"
 * and at least one extension goes to the login or logout handler, chosen by its action. Login
 * builds an AgentEntity from the user's first extension, with IVR data taken from the PSCache user
 * for that extension, and seeds the cache first when it has none. Logout first resolves an
 * extension, if need be by a reverse search of extensionAgentMap, and only then marks the agent
 * logged off. Failures in the StateDb calls are logged and not rethrown.
 */
package com.evbenex.tcc.phonesystem;

import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.phonesystem.avaya.AvayaAgent;
import com.evbenex.tcc.phonesystem.cache.PSCache;
import com.evbenex.tcc.phonesystem.cache.UsernameExtensionCacheEvent;
import com.evbenex.tcc.phonesystem.stateDb.DatabaseUpdater;
import com.evbenex.tcc.phonesystem.stateDb.StateDb;
import com.evbenex.tcc.phonesystem.stateDb.model.AgentEntity;
import com.evbenex.tcc.phonesystem.stateDb.model.ExtensionEntity;
import com.evbenex.tcc.phonesystem.stateDb.model.IvrData;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.LinkedList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentActionEventTransformer implements EventTransformer {

    private static final Logger logger = LoggerFactory.getLogger(AgentActionEventTransformer.class);

    private final StateDb stateDb;
    private final DatabaseUpdater databaseUpdater;
    private final PSCache mappingHolder;
    /**
     * Maps extension number to agent. It is used only on logout, to find an extension by agent ID
     * when the user yields none, and may be null.
     */
    private final Map<String, AvayaAgent> extensionAgentMap;

    public AgentActionEventTransformer(StateDb stateDb, DatabaseUpdater databaseUpdater, PSCache mappingHolder,
            Map<String, AvayaAgent> extensionAgentMap) {
        this.stateDb = stateDb;
        this.databaseUpdater = databaseUpdater;
        this.mappingHolder = mappingHolder;
        this.extensionAgentMap = extensionAgentMap;
    }

    @Override
    public PSEvent transformEvent(PSEvent psEvent) {
        // Without both database collaborators there is nothing to write, so events pass through
        // untouched.
        if (stateDb == null || databaseUpdater == null) {
            return psEvent;
        }

        if (psEvent instanceof AgentActionEvent) {
            AgentActionEvent agentActionEvent = (AgentActionEvent) psEvent;
            processAgentActionEvent(agentActionEvent);
        }

        return psEvent;
    }

    private void processAgentActionEvent(AgentActionEvent event) {
        logger.info("processAgentActionEvent");
        Ccm.User user = event.getUser();

        // The status match is case-sensitive. Failed actions and users with zero extensions are
        // dropped before any state is touched.
        if (!event.getStatus().equals("success") || user.getExtensionsCount() <= 0) {
            logger.info(
                    "processAgentActionEvent: cannot process AgentAction event because event was not successful or its user contains no extensions.");
            return;
        }

        // Actions other than login and logout are ignored.
        if (event.getAction().equals(AgentActionEvent.LOGIN_ACTION)) {
            handleAgentLoggedIn(user);
        } else if (event.getAction().equals(AgentActionEvent.LOGOUT_ACTION)) {
            handleAgentLoggedOff(user);
        }
    }

    private void handleAgentLoggedIn(Ccm.User user) {
        logger.info("Started handling agentLoggedIn event.");

        String agentId = user.getUsername();
        String extension = getExtension(user);

        ExtensionEntity extensionEntity = new ExtensionEntity(extension, agentId);
        LinkedList<ExtensionEntity> extensionEntities = new LinkedList<>();
        extensionEntities.add(extensionEntity);

        if (mappingHolder == null) {
            logger.error("handleAgentLoggedIn: cannot handle agent logged in event because mappingHolder is null.");
            return;
        }

        // When the cache has no user for this extension, the incoming user is written into the
        // cache and read back. IVR data therefore comes from the cached copy in both cases.
        Ccm.User userFromCache = mappingHolder.getUserByExtension(extension);
        if (userFromCache == null) {
            updateAgentExtensionMapping(extension, user);
            userFromCache = mappingHolder.getUserByExtension(extension);
        }
        IvrData ivrData = IvrData.getIvrDataFromUser(userFromCache);

        AgentEntity agentInDb = new AgentEntity(agentId, extensionEntities, ivrData);
        agentInDb.setIsLoggedIn(true);

        try {
            stateDb.handleAgentLoggedInInDb(databaseUpdater, agentInDb, false);
        } catch (Exception e) {
            logger.error("Exception occurred in handleAgentLoggedInInDb");
        }

        logger.info("Finished handling agentLoggedIn event for user with agentId: {} and extension: {}", agentId,
                extension);
    }

    private void handleAgentLoggedOff(Ccm.User user) {
        logger.info("Started handling agentLoggedOff event.");

        String agentId = user.getUsername();
        String extension = getExtension(user);

        // Fallback for when the first extension yields no number: search the agent map by agent
        // ID. Any exception from the search is logged and leaves extension null.
        if (extension == null) {
            try {
                logger.info("handleAgentLoggedOff: trying to find agent in extensionAgentMap");
                extension = getExtensionForAgentId(agentId);
                logger.info("extension found in the extensionAgentMap: {}", extension);
            } catch (Exception exception) {
                logger.error("Exception occurred in handleAgentLoggedOff", exception);
            }
        }

        // Logout proceeds only with a resolved extension, even though only the agent ID is passed
        // to the database; the extension itself feeds the log line.
        if (extension == null) {
            logger.info("handleAgentLoggedOff: Extension is null, so cannot perform any further operations.");
            return;
        }

        try {
            stateDb.handleAgentLoggedOffInDb(databaseUpdater, agentId, false);
        } catch (Exception e) {
            logger.error("Exception occurred in handleAgentLoggedOffInDb", e);
        }

        logger.info("Finished handling agentLoggedOff event for user with agentId: {} and extension: {}", agentId,
                extension);
    }

    private String getExtensionForAgentId(String agentId) {

        if (extensionAgentMap == null) {
            return null;
        }

        // Linear scan that returns the key of the first entry whose agent ID matches, skipping
        // null agents. With several matches, the key returned depends on the map's iteration
        // order. No match gives null.
        return extensionAgentMap.entrySet().stream().filter(entry -> {
            AvayaAgent agent = entry.getValue();
            if (agent == null) {
                return false;
            }
            return agent.getAgentID().equals(agentId);
        }).findFirst().map(Map.Entry::getKey).orElse(null);
    }

    private String getExtension(Ccm.User user) {
        // Only the first extension counts, and an empty list gives null. Example: extensions
        // [1001, 1002] yield "1001".
        return user.getExtensionsList().stream().findFirst().map(Ccm.Extension::getNumber).orElse(null);
    }

    private void updateAgentExtensionMapping(String extension, Ccm.User user) {
        // Stores the user's IVR data in the cache, then raises the username-to-extension mapping
        // event. handleAgentLoggedIn rereads the cache by extension right after this call.
        mappingHolder.updateUserCacheWithIvrData(user);
        mappingHolder.handleCacheEvent(new UsernameExtensionCacheEvent(user.getUsername(), extension));
    }
}
