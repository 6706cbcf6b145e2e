/*
 * An immutable event linking a skill to an agent id, with an optional extension. The two-argument
 * form stores an empty string in place of the extension.
 */
package com.evbenex.tcc.manager.psevents;

import com.evbenex.tcc.phonesystem.PSEvent;

public class SkillAgentExtensionMappingEvent extends PSEvent {

    private final String skill;
    private final String extension;
    private final String agentId;

    public SkillAgentExtensionMappingEvent(String skill, String extension, String agentId) {
        this.skill = skill;
        this.extension = extension;
        this.agentId = agentId;
    }

    /**
     * The extension becomes an empty string rather than null, so getExtension never returns null
     * for events built this way.
     */
    public SkillAgentExtensionMappingEvent(String skill, String agentId) {
        this(skill, "", agentId);
    }

    public String getSkill() {
        return skill;
    }

    public String getExtension() {
        return extension;
    }

    public String getAgentId() {
        return agentId;
    }
}
