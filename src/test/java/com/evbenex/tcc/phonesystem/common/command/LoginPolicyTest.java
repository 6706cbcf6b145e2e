/*
 * Exercises the login policy in two ways: through DemoPhoneSystem.checkPsPolicy, with the
 * restricted users placed in MainVerticle.appConfig before the phone system is built, and through
 * a LoginPolicyChecker given its own ConfigurationHolder. The command helper wraps a Ccm.Command
 * of the given type and username in a CommandHolder, and check only ever sends UserLogin.
 */
package com.evbenex.tcc.phonesystem.common.command;

import static org.assertj.core.api.Assertions.assertThat;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.phonesystem.demopbx.DemoPhoneSystem;
import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.Test;

class LoginPolicyTest {

    private static CommandHolder command(Ccm.Command.Type type, String username) {
        return new CommandHolder(Ccm.Command.newBuilder().setCommand(type)
                .setUser(Ccm.User.newBuilder().setUsername(username)).build());
    }

    private static PolicyCheckResult.Result check(LoginPolicyChecker checker, String username) {
        return checker.checkPolicy(command(Ccm.Command.Type.UserLogin, username)).getResult();
    }

    @Test
    void phoneSystemAppliesTheLoginPolicyToLoginAndLogoutOnly() {
        // Assigned before the DemoPhoneSystem is constructed, so the phone system is built while
        // this restricted list is in place.
        MainVerticle.appConfig = new ConfigurationHolder(new JsonObject()
                .put("phonesystem.login.restricted.users", "mallory"));
        DemoPhoneSystem phoneSystem = new DemoPhoneSystem();

        PolicyCheckResult login = phoneSystem.checkPsPolicy(command(Ccm.Command.Type.UserLogin, "mallory"));
        assertThat(login.getResult()).isEqualTo(PolicyCheckResult.Result.COMMAND_RESTRICTED);
        // The refusal reason names the refused user.
        assertThat(login.getReason()).contains("mallory");
        assertThat(phoneSystem.checkPsPolicy(command(Ccm.Command.Type.UserLogout, "mallory")).getResult())
                .isEqualTo(PolicyCheckResult.Result.COMMAND_RESTRICTED);
        // Answering a call is neither login nor logout, so the same restricted user is permitted.
        assertThat(phoneSystem.checkPsPolicy(command(Ccm.Command.Type.UserCallAnswer, "mallory")).getResult())
                .isEqualTo(PolicyCheckResult.Result.COMMAND_PERMITTED);
        assertThat(phoneSystem.checkPsPolicy(command(Ccm.Command.Type.UserLogin, "alice")).getResult())
                .isEqualTo(PolicyCheckResult.Result.COMMAND_PERMITTED);
    }

    @Test
    void allowListLimitsUsersAndRestrictionWins() {
        // Allowed entries are comma separated with spaces around them, and each entry is a regular
        // expression: agent12 fits agent\d+, while xagent1 is refused, so a pattern is not
        // searched for anywhere inside a username.
        LoginPolicyChecker checker = new LoginPolicyChecker(new ConfigurationHolder(new JsonObject()
                .put("phonesystem.login.allowed.users", "agent\\d+, boss")
                .put("phonesystem.login.restricted.users", "agent7")));

        assertThat(check(checker, "agent12")).isEqualTo(PolicyCheckResult.Result.COMMAND_PERMITTED);
        assertThat(check(checker, "boss")).isEqualTo(PolicyCheckResult.Result.COMMAND_PERMITTED);
        // agent7 fits the allow pattern but is also restricted, and the restriction wins.
        assertThat(check(checker, "agent7")).isEqualTo(PolicyCheckResult.Result.COMMAND_RESTRICTED);
        assertThat(check(checker, "xagent1")).isEqualTo(PolicyCheckResult.Result.COMMAND_RESTRICTED);
        // With neither key set, any username is permitted.
        assertThat(check(new LoginPolicyChecker(new ConfigurationHolder(new JsonObject())), "anyone"))
                .isEqualTo(PolicyCheckResult.Result.COMMAND_PERMITTED);
    }
}
