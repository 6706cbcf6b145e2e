package com.evbenex.tcc.phonesystem.common.command;

import com.evbenex.tcc.config.ConfigurationHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The login policy of the config it is built from, applied to the login and logout commands:
 * "phonesystem.login.allowed.users" lists the users who may log in and out through TCC (any user when
 * empty), "phonesystem.login.restricted.users" the users who may not; a user on both lists is
 * restricted. Each list is comma separated; an entry is a username or a regular expression the whole
 * username must match.
 */
public class LoginPolicyChecker {

    private static final Logger logger = LoggerFactory.getLogger(LoginPolicyChecker.class);

    static final String ALLOWED_USERS_KEY = "phonesystem.login.allowed.users";
    static final String RESTRICTED_USERS_KEY = "phonesystem.login.restricted.users";

    private final List<Pattern> allowedUsers;
    private final List<Pattern> restrictedUsers;

    public LoginPolicyChecker(ConfigurationHolder config) {
        this.allowedUsers = readPatterns(config, ALLOWED_USERS_KEY);
        this.restrictedUsers = readPatterns(config, RESTRICTED_USERS_KEY);
    }

    public PolicyCheckResult checkPolicy(CommandHolder commandHolder) {
        String username = commandHolder.getUser().getUsername();

        if (matchesAny(restrictedUsers, username)
                || (!allowedUsers.isEmpty() && !matchesAny(allowedUsers, username))) {
            String reason = String.format("User %s is not permitted to use %s by the login policy",
                    username, commandHolder.getCommand().getCommand());
            logger.info(reason);
            return new PolicyCheckResult(PolicyCheckResult.Result.COMMAND_RESTRICTED, reason);
        }

        return new PolicyCheckResult(PolicyCheckResult.Result.COMMAND_PERMITTED);
    }

    private static boolean matchesAny(List<Pattern> patterns, String username) {
        return patterns.stream().anyMatch(pattern -> pattern.matcher(username).matches());
    }

    private static List<Pattern> readPatterns(ConfigurationHolder config, String key) {
        List<Pattern> patterns = new ArrayList<>();
        for (String entry : config.getString(key, "").split(",")) {
            if (StringUtils.isBlank(entry)) {
                continue;
            }
            try {
                patterns.add(Pattern.compile(entry.trim()));
            } catch (PatternSyntaxException e) {
                logger.warn("{} entry {} is not a regular expression, matching it as text", key, entry);
                patterns.add(Pattern.compile(Pattern.quote(entry.trim())));
            }
        }
        return patterns;
    }
}
