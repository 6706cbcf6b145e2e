/*
 * Builds a FinessePsPolicyChecker from a minimal property set and drives checkPsPolicy with login,
 * logout and status commands, showing how the allowed skill-id list gates agents. Only the allowed
 * list varies per case. Each command names the user, and a fixed username-to-skill-id map is
 * passed with it. The checker answers with a PolicyCheckResult, or null when it leaves the command
 * alone.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

import static org.assertj.core.api.Assertions.assertThat;

import com.evbenex.tcc.phonesystem.common.command.CommandHolder;
import com.evbenex.tcc.phonesystem.common.command.PolicyCheckResult;
import com.evbenex.tcc.phonesystem.common.command.PolicyCheckResult.Result;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** ciscofinesse.allowed.agents.skill.ids lets only agents with one of those skill ids log in or out. */
class FinessePsPolicyCheckerTest {

    /**
     * agent1 holds 7001, which the lists below allow. agent3 holds 7003, which they never list.
     */
    private static final Map<String, String> SKILL_IDS = Map.of("agent1", "7001", "agent3", "7003");

    private static PolicyCheckResult check(String allowed, Ccm.Command.Type type, String username) {
        Properties properties = new Properties();
        properties.setProperty("ciscofinesse.server.host", "http://127.0.0.1:18083");
        properties.setProperty("ciscofinesse.admin.username", "finadmin");
        properties.setProperty("ciscofinesse.admin.password", "adminsecret");
        // The only property that changes between cases. The host and admin credentials are fixed
        // values that go in alongside it.
        properties.setProperty("ciscofinesse.allowed.agents.skill.ids", allowed);
        FinessePsPolicyChecker checker = new FinessePsPolicyChecker(
                new CiscoFinesseConfig(properties, new CiscoFinesseConfigValidator()), Ccm.User.getDefaultInstance());
        Ccm.Command command = Ccm.Command.newBuilder().setCommand(type)
                .setUser(Ccm.User.newBuilder().setUsername(username)).build();
        // The skill map is handed in on each call together with the command rather than read from
        // the configuration.
        return checker.checkPsPolicy(new CommandHolder(command), new PolicyCheckResult(true), SKILL_IDS);
    }

    @Test
    void onlyAgentsWithAnAllowedSkillMayLogInOrOut() {
        assertThat(check("7001,7002", Ccm.Command.Type.UserLogin, "agent1").getResult()).isEqualTo(Result.COMMAND_PERMITTED);
        assertThat(check("7001,7002", Ccm.Command.Type.UserLogout, "agent3").getResult()).isEqualTo(Result.COMMAND_RESTRICTED);
        // An empty allowed list lets agent3 log in, although the same agent was restricted when
        // the list was 7001,7002.
        assertThat(check("", Ccm.Command.Type.UserLogin, "agent3").getResult()).isEqualTo(Result.COMMAND_PERMITTED);
        // Other commands are left to the base policy.
        assertThat(check("7001", Ccm.Command.Type.UserSetStatus, "agent3")).isNull();
    }
}
