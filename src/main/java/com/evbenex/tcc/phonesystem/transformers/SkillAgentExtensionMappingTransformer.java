/*
 * Saves an agent's skill from SkillAgentExtensionMappingEvent to the database through
 * DatabaseUpdater. Every event is returned unchanged, and nothing is written when no updater is
 * configured.
 */
package com.evbenex.tcc.phonesystem.transformers;

import com.evbenex.tcc.manager.psevents.SkillAgentExtensionMappingEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.stateDb.DatabaseUpdater;
import com.evbenex.tcc.phonesystem.stateDb.model.AgentEntity;

public class SkillAgentExtensionMappingTransformer implements EventTransformer {

	private final DatabaseUpdater databaseUpdater;

	public SkillAgentExtensionMappingTransformer(DatabaseUpdater databaseUpdater) {
		this.databaseUpdater = databaseUpdater;
	}

	@Override
	public PSEvent transformEvent(PSEvent psEvent) {
		if (databaseUpdater == null) {
			return psEvent;
		}

		if (psEvent instanceof SkillAgentExtensionMappingEvent) {
			SkillAgentExtensionMappingEvent skillAgentExtensionMappingEvent = (SkillAgentExtensionMappingEvent) psEvent;
			processSkillAgentExtensionMappingEvent(skillAgentExtensionMappingEvent);
		}

		return psEvent;
	}

	private void processSkillAgentExtensionMappingEvent(SkillAgentExtensionMappingEvent event) {
		// The entity carries only the agent ID and skill, so saveAgentChanges receives no
		// extensions, login state or IVR data for this agent.
		AgentEntity agentEntity = new AgentEntity(event.getAgentId());
		agentEntity.setSkill(event.getSkill());
		databaseUpdater.saveAgentChanges(agentEntity, false, false);
	}
}
