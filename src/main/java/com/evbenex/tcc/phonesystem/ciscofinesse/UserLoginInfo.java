/*
 * Holds one agent's username, password, user id and extension number, and checks that all four are
 * present.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserLoginInfo {

    private final static Logger logger = LoggerFactory.getLogger(UserLoginInfo.class);

    String username;
    String password;
    String userId;
    String extensionNr;

    public UserLoginInfo(String username, String password, String userId, String extensionNr) {
        this.username = username;
        this.password = password;
        this.userId = userId;
        this.extensionNr = extensionNr;
    }

    /**
     * True only if none of the four values is null or empty; a value made only of spaces still
     * counts as present. The first log line prints a fixed placeholder in place of the password.
     */
    boolean isValid() {
        logger.info("UserLoginInfo: isValid() has been called with parameters: username: {}, password: [hidden], userId: {}, extensionNr: {}",
                username, userId, extensionNr);
        boolean isValid = StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password) &&
                StringUtils.isNotEmpty(userId) && StringUtils.isNotEmpty(extensionNr);
        logger.info("UserLoginInfo: isValid() returning {}", isValid);
        return isValid;
    }
}
