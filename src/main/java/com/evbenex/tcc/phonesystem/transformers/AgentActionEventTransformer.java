/*
 * Records successful agent login and logout actions in the state database as a side effect, and
 * hands every event back unchanged. transformEvent passes only AgentActionEvent instances on, and
 * only when both database collaborators exist. A login stores the user's first extension and the
 * IVR data read from the PSCache entry for that extension, adding the user to the cache first if
 * it is missing. A logout falls back to a reverse lookup in extensionAgentMap when the user has no
 * extension. Database exceptions are logged and not propagated.
 */
package com.evbenex.tcc.phonesystem.transformers;

import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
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
	private final Map<String, AvayaAgent> extensionAgentMap;

	public AgentActionEventTransformer(
			StateDb stateDb, DatabaseUpdater databaseUpdater, PSCache mappingHolder, Map<String, AvayaAgent> extensionAgentMap
	) {
		this.stateDb = stateDb;
		this.databaseUpdater = databaseUpdater;
		this.mappingHolder = mappingHolder;
		this.extensionAgentMap = extensionAgentMap;
	}

	@Override
	public PSEvent transformEvent(PSEvent psEvent) {
		// Without either database dependency the transformer only passes events through and writes
		// nothing.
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
		// The extension count check means the login path always has a first extension for
		// getExtension to read. Failed events are dropped here before any cache or database work.
		if (!event.getStatus().equals("success") || user.getExtensionsCount() <= 0) {
			logger.info(
					"processAgentActionEvent: cannot process AgentAction event because event was not successful or its user contains no extensions."
			);
			return;
		}

		// Actions other than login and logout fall through and are ignored.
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
		// Only the first extension is recorded, wrapped in a one-element list, because AgentEntity
		// takes a list.
		ExtensionEntity extensionEntity = new ExtensionEntity(extension, agentId);
		LinkedList<ExtensionEntity> extensionEntities = new LinkedList<>();
		extensionEntities.add(extensionEntity);
		// This check comes after the entity setup but before any cache or database call, so a
		// missing cache means nothing is persisted.
		if (mappingHolder == null) {
			logger.error("handleAgentLoggedIn: cannot handle agent logged in event because mappingHolder is null.");
			return;
		}
		Ccm.User userFromCache = mappingHolder.getUserByExtension(extension);
		// On a cache miss the event's user is written into the cache and then read back, so the
		// IVR data below always comes from the cached copy.
		if (userFromCache == null) {
			updateAgentExtensionMapping(extension, user);
			userFromCache = mappingHolder.getUserByExtension(extension);
		}

		IvrData ivrData = IvrData.getIvrDataFromUser(userFromCache);
		AgentEntity agentInDb = new AgentEntity(agentId, extensionEntities, ivrData);
		agentInDb.setIsLoggedIn(true);
		try {
			// A failed write is only logged, so the closing log line below still runs.
			stateDb.handleAgentLoggedInInDb(databaseUpdater, agentInDb, false);
		} catch (Exception e) {
			logger.error("Exception occurred in handleAgentLoggedInInDb", e);
		}
		logger.info("Finished handling agentLoggedIn event for user with agentId: {} and extension: {}", agentId, extension);
	}

	private void handleAgentLoggedOff(Ccm.User user) {
		logger.info("Started handling agentLoggedOff event.");
		String agentId = user.getUsername();
		String extension = getExtension(user);

		// Users whose extension list is empty have no number, so the extension is looked up by
		// agent ID instead.
		if (extension == null) {
			try {
				logger.info("handleAgentLoggedOff: trying to find agent in extensionAgentMap");
				extension = getExtensionForAgentId(agentId);
				logger.info("extension found in the extensionAgentMap: {}", extension);
			} catch (Exception exception) {
				logger.error("Exception occurred in handleAgentLoggedOff", exception);
			}

		}
		// The extension only decides whether to continue; the logoff itself is keyed by agent ID
		// alone.
		if (extension == null) {
			logger.info("handleAgentLoggedOff: Extension is null, so cannot perform any further operations.");
			return;
		}

		try {
			stateDb.handleAgentLoggedOffInDb(databaseUpdater, agentId, false);
		} catch (Exception e) {
			logger.error("Exception occurred in handleAgentLoggedOffInDb", e);
		}
		logger.info("Finished handling agentLoggedOff event for user with agentId: {} and extension: {}", agentId, extension);
	}

	/**
	 * Scans every entry in turn, skips null agents and returns the key of the first agent whose ID
	 * matches. If an agent appears under several extensions, the map's iteration order decides
	 * which extension is returned. Returns null when nothing matches or the map is absent.
	 */
	private String getExtensionForAgentId(String agentId) {
		if (extensionAgentMap == null) {
			return null;
		}

		return extensionAgentMap.entrySet()
		                        .stream()
		                        .filter(entry -> {
			                        AvayaAgent agent = entry.getValue();

			                        if (agent == null) {
				                        return false;
			                        }

			                        return agent.getAgentID().equals(agentId);
		                        })
		                        .findFirst()
		                        .map(Map.Entry::getKey)
		                        .orElse(null);
	}

	/**
	 * Returns the first extension's number, or null when the user has none.
	 */
	private String getExtension(Ccm.User user) {
		return user.getExtensionsList()
		           .stream()
		           .findFirst()
		           .map(Ccm.Extension::getNumber)
		           .orElse(null);
	}

	/**
	 * The IVR data is updated before the username-to-extension event, and handleAgentLoggedIn
	 * reads the cache again only after both calls.
	 */
	private void updateAgentExtensionMapping(String extension, Ccm.User user) {
		mappingHolder.updateUserCacheWithIvrData(user);
		mappingHolder.handleCacheEvent(new UsernameExtensionCacheEvent(user.getUsername(), extension));
	}
}
