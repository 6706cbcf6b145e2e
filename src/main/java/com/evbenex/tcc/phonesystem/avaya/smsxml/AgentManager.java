/*
 * Decides whether a CM agent has at least one skill configured for TCC by matching the agent's SN
 * values against the configured skills' group numbers. Agent records fetched through SmsXmlClient
 * are cached by agent id. A cache miss fetches synchronously. A hit answers from the cached record
 * and refreshes it on a single background thread, so a result can lag one lookup behind CM. The
 * constructor only warns about configured skills that have no group number.
 */
package com.evbenex.tcc.phonesystem.avaya.smsxml;

import com.evbenex.tcc.phonesystem.avaya.AvayaSkillInfo;
import com.evbenex.tcc.phonesystem.avaya.smsxml.model.AgentType;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentManager {

    private static final Logger logger = LoggerFactory.getLogger(AgentManager.class);

    private final SmsXmlClient smsXmlClient;
    private final List<AvayaSkillInfo> skillExtensions;
    /**
     * Plain HashMap, so every read and write locks on the map itself; it is shared by caller
     * threads and the refresh thread.
     */
    private final HashMap<String, AgentType> agentCache = new HashMap<>();
    /**
     * One worker thread, so background refreshes run one at a time in submission order.
     */
    private final ExecutorService cacheUpdateExecutor = Executors.newSingleThreadScheduledExecutor();

    public AgentManager(SmsXmlClient smsXmlClient, List<AvayaSkillInfo> skillExtensions) {
        this.smsXmlClient = smsXmlClient;
        this.skillExtensions = skillExtensions;
        checkSkills();
    }

    /**
     * Check if groupnumber in TCC configuration for all skills is set and warn if not
     */
    private void checkSkills() {
        // Only warns; a skill without a group number can never match any agent in
        // checkIfAgentHasAllowedSkill.
        skillExtensions.forEach(configSkill -> {
            String groupNr = configSkill.getGroupnumber();
            if (Objects.isNull(groupNr)) {
                logger.warn("Skill: {} has groupNumber field not filled in! It is needed for TCC to work correctly.", configSkill.getName());
            }
        });
    }

    /**
     * Check if any of the CM agent skills match the skills in the config
     * @param agentId the numeric id of the agent
     * @return true if there is at least one match
     */
    public boolean checkIfAgentHasAllowedSkill(String agentId) {
        // Null, empty or non-digit ids such as "12a" are rejected before any cache or CM lookup.
        if (!StringUtils.isNumeric(agentId)) {
            logger.info("Agent: {} is not a number", agentId);
            return false;
        }

        AgentType agent;
        synchronized (agentCache) {
            agent = agentCache.get(agentId);
        }

        //If there is no such agent in cache, fetch it from CM and wait for the result
        if (agent ==  null) {
            logger.debug("Updating agent cache with agentId: {}", agentId);
            agent = updateCache(agentId);
            if (agent ==  null) {
                return false;
            }
        }
        //If it is in cache, execute the update in the background and return whatever was previously in cache
        else {
            // The refresh result is ignored here; if CM no longer finds the agent, the old cache
            // entry stays and later calls keep answering from it.
            cacheUpdateExecutor.submit(() -> updateCache(agentId));
        }

        boolean checkResult =  checkIfAgentHasAllowedSkill(agent);

        if (!checkResult) {
            logger.info("None of the agent skills in CM matched the skills in TCC config for agent {}, verify if groupnumber is set for all skills in TCC config", agentId);
        }

        return checkResult;
    }

    private AgentType updateCache(String agentId) {
        logger.debug("Calling getAgentById from smsXmlClient for {}", agentId);
        AgentType agent = smsXmlClient.getAgentById(agentId);
        // Misses are not cached, so each call for an unknown agent queries CM again.
        if (agent == null) {
            logger.warn("Agent {} was not found in CM", agentId);
            return null;
        }
        synchronized (agentCache) {
            agentCache.put(agentId, agent);
        }
        return agent;
    }

    /**
     * True when any SN value equals a non-null group number, e.g. SN values "12" and "15" with a
     * configured group number "15"; an agent with no SN entries gives false.
     */
    public boolean checkIfAgentHasAllowedSkill(AgentType agent) {
        return agent.getSN().stream()
                .anyMatch(sn -> skillExtensions.stream().anyMatch(configSkill -> {
                    String groupNr = configSkill.getGroupnumber();
                    return groupNr != null && groupNr.equals(sn.getValue());
                }));
    }
}
