/*
 * Decides whether an agent may log in or out by comparing the agent's skill ID with the configured
 * allow-list. Skill IDs are read from a caller-owned map keyed by username. refreshSkillIdCache
 * fills that map by fetching the user from Finesse with the admin user, while checkPsPolicy only
 * reads it, so the refresh must come first for a given agent.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

import com.evbenex.tcc.phonesystem.ciscofinesse.utils.RestClientProvider;
import com.evbenex.tcc.phonesystem.common.command.CommandHolder;
import com.evbenex.tcc.phonesystem.common.command.PolicyCheckResult;
import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.Ccm.User;

import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class FinessePsPolicyChecker {

    private static final Logger logger = LoggerFactory.getLogger(FinessePsPolicyChecker.class);

    private final CiscoFinesseConfig config;
    private final User adminUser;
    private final RestClientProvider restClientProvider;

    public FinessePsPolicyChecker(CiscoFinesseConfig config, User adminUser) {
        this.config = config;
        this.adminUser = adminUser;
        this.restClientProvider = new RestClientProvider();
    }

    /**
     * Returns the base result unchanged when it already restricts the command, and returns null
     * for any command other than UserLogin or UserLogout, so callers must handle a null result.
     */
    public PolicyCheckResult checkPsPolicy(CommandHolder commandHolder, PolicyCheckResult basePolicyResult, Map<String, String> skillIdCache) {
        if (basePolicyResult.getResult() == PolicyCheckResult.Result.COMMAND_RESTRICTED) {
            return basePolicyResult;
        }

        Ccm.Command.Type command = commandHolder.getCommand().getCommand();
        if (!command.equals(Ccm.Command.Type.UserLogin) && !command.equals(Ccm.Command.Type.UserLogout)) {
            return null;
        }

        User user = commandHolder.getUser();

        boolean agentHasAllowedSkill;
        try {
            agentHasAllowedSkill = agentHasAllowedSkill(user, skillIdCache);
        } catch (ParserConfigurationException | IOException | SAXException e) {
            logger.warn("Could not get skill ID of agent: {}. The command: {} will not be executed: ",
                    user.getId(), command, e);
            return new PolicyCheckResult(false);
        }

        if (agentHasAllowedSkill) {
            logger.debug("Command permitted for {}", user.getId());
        } else {
            logger.info("Command restricted for {}", user.getId());
        }

        return new PolicyCheckResult(agentHasAllowedSkill);
    }

    protected boolean agentHasAllowedSkill(
            User agent, Map<String, String> skillIdCache)
            throws ParserConfigurationException, IOException, SAXException {
        // An empty allow-list permits every agent without consulting the cache.
        if (config.getAllowedAgentsSkillIds().isEmpty()) {
            return true;
        }

        String agentsSkillId = skillIdCache.get(agent.getUsername());
        return config.getAllowedAgentsSkillIds().contains(agentsSkillId);
    }

    public Map<String, String> refreshSkillIdCache(Map<String, String> skillIdCache, User agent) {
        String agentUserName = agent.getUsername();

        // Only usernames not yet present are fetched; once an entry is stored, even one with a
        // null skill ID, it is not fetched again. On a parse or I/O failure nothing is stored, so
        // the next call retries. The given map is changed in place and returned.
        if (!skillIdCache.containsKey(agentUserName)) {
            try {
                String agentsSkillId = restClientProvider.getRestClient(config.getCurrentHost(), null)
                        .getUser(agent, adminUser)
                        .getUserDetailMapMap()
                        .get("skillid");
                skillIdCache.put(agentUserName, agentsSkillId);
            } catch (ParserConfigurationException | SAXException | IOException e) {
                logger.warn("Could not refresh agent-skillId cache: ", e);
            }
        }

        return skillIdCache;
    }
}
