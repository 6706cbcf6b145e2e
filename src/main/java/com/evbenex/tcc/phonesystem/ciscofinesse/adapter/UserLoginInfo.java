/*
 * Carries one agent's login credentials, user ID and extension, and can report whether all four
 * are filled in.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.adapter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserLoginInfo {

    private static final Logger logger = LoggerFactory.getLogger(UserLoginInfo.class);

    private final String username;
    private final String password;
    private final String userId;
    private final String extensionNr;

    public UserLoginInfo(String username, String password, String userId, String extensionNr) {
        this.username = username;
        this.password = password;
        this.userId = userId;
        this.extensionNr = extensionNr;
    }

    /**
     * Returns true only when all four fields are non-null and non-empty. For example, a null
     * userId gives false even when the rest are set, while a whitespace-only username such as " "
     * counts as present for StringUtils.isNotEmpty. The log line records the result with user ID,
     * username and extension, but not the password.
     */
    boolean isValid() {
        boolean isValid = StringUtils.isNotEmpty(username)
                && StringUtils.isNotEmpty(password)
                && StringUtils.isNotEmpty(userId)
                && StringUtils.isNotEmpty(extensionNr);
        logger.info("Checking if user login info is valid for user: [user ID: {}, username: {}, extension number: {}] - {}",
                    userId, username, extensionNr, isValid);
        return isValid;
    }
}
